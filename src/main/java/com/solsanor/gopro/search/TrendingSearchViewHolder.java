/*
 * Holds one text row of the trending list and, when given a listener, reports taps with the row's
 * current text.
 */
package com.solsanor.gopro.search;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.solsanor.gopro.R;

public class TrendingSearchViewHolder extends RecyclerView.ViewHolder {
    private TextView textView;

    public TrendingSearchViewHolder(View itemView, final TrendingViewHolderClickListener listener) {
        super(itemView);
        this.textView = (TextView)itemView.findViewById(R.id.text);
        if (listener != null) {
            this.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the text at tap time, so it reports whatever setText last bound to
                    // this recycled holder.
                    listener.onTrendingClick(textView.getText().toString());
                }
            });
        } else {
            // Explicitly clears click handling for holders built without a listener, such as the
            // header.
            this.textView.setOnClickListener(null);
        }
    }

    public void setText(String string) {
        this.textView.setText(string);
    }

    public interface TrendingViewHolderClickListener {
        void onTrendingClick(String trending);
    }
}
