// Stand-in for the Facebook SDK's ShareDialog: logs what would be posted and does nothing else.
package com.facebook.share.widget;

import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public ShareDialog(Fragment fragment) {
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public void show(ShareLinkContent content) {
        Log.i("ShareDialog", "Would post to Facebook: " + content.getContentTitle() + " | "
                + content.getContentDescription() + " | " + content.getContentUrl());
    }
}
