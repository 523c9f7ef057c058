package com.solsanor.gopro.explore;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.solsanor.gopro.GPActivity;
import com.solsanor.gopro.R;

/**
 * Shows one category's videos in an ExploreCategoryFragment. Reads the category title from the
 * "CATEGORY_TITLE_EXTRA" extra put by CategoryRecyclerViewAdapter.
 */
public class ExploreCategoryActivity extends GPActivity {
    private ExploreCategoryFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        String categoryTitle = getIntent().getStringExtra("CATEGORY_TITLE_EXTRA");
        setTitle(categoryTitle);

        // A recreated activity gets its fragment back from the fragment manager. The title is set
        // again either way, because the fragment reads it only when its view is created.
        if (savedInstanceState == null) {
            mFragment = new ExploreCategoryFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, mFragment).commit();
        } else {
            mFragment = (ExploreCategoryFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
        mFragment.categoryTitle = categoryTitle;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_category, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_order:
                mFragment.displaySortOptions();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
