// Stand-in for Facebook Audience Network's NativeAd: loads a plain placeholder ad (title, call to action, no cover URL).
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class NativeAd implements Ad {
    public static class Image {
        /**
         * The URL is always null here, where the Audience Network gives the loaded ad's cover
         * image address.
         */
        public String getUrl() {
            return null;
        }
    }

    private AdListener adListener;
    private String adTitle;
    private String adCallToAction;

    /**
     * Context and placementId are ignored, and loadAd never reports an error.
     */
    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        adTitle = "Placeholder ad";
        adCallToAction = "Learn more";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (adListener != null)
                    adListener.onAdLoaded(NativeAd.this);
            }
        });
    }

    public String getAdTitle() {
        return adTitle;
    }

    public String getAdCallToAction() {
        return adCallToAction;
    }

    public Image getAdCoverImage() {
        return new Image();
    }

    public void registerViewForInteraction(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (adListener != null)
                    adListener.onAdClicked(NativeAd.this);
            }
        });
    }
}
