// Stand-in for pers.medusa.circleindicator's CircleIndicator, which is not served: it hands on to
// me.relex:circleindicator 1.2.2, a row of dots for the pages of a ViewPager.
package pers.medusa.circleindicator.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The relex indicator, which also follows later changes to the pager adapter's page count.
 */
public class CircleIndicator extends me.relex.circleindicator.CircleIndicator {

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Draws one dot per page of the pager's adapter, and redraws them when the adapter's data
     * changes.
     */
    @Override
    public void setViewPager(ViewPager viewPager) {
        super.setViewPager(viewPager);
        if (viewPager.getAdapter() != null) {
            viewPager.getAdapter().registerDataSetObserver(getDataSetObserver());
        }
    }
}
