// Stand-in for Google Play services' GooglePlayServicesUtil.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    public static String getOpenSourceSoftwareLicenseInfo(Context context) {
        // This is fixed text, where the real method returns null when Play services is not
        // available.
        return "Google Play services is not installed on this device, so it has no open-source licence information to show.";
    }
}
