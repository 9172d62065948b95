// Stand-in for the ads SDK's AdView: a plain banner that shows "Ad" once it gets a request; no ad
// service is reached.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * This stub extends TextView so tests can read its text, whereas the SDK's AdView is a ViewGroup
 * and has no text.
 */
public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        setText("Ad");
    }
}
