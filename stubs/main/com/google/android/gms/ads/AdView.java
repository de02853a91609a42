// Stand-in for the ad service's banner view: an empty view that takes ad requests and serves none.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdRequest request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        this.request = request;
    }

    // No ad ever arrives here, so a requested ad stays loading.
    public boolean isLoading() {
        return request != null;
    }
}
