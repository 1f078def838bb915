// Stand-in for Facebook Audience Network's AdView: a plain bar with the word "Ad".
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        setHeight((int) (adSize.getHeight() * context.getResources().getDisplayMetrics().density));
        setGravity(Gravity.CENTER);
    }

    public void loadAd() {
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
        setText("Ad");
    }

    public void destroy() {
        setText("");
    }
}
