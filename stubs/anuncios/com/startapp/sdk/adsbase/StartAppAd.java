// Stand-in for the StartApp ad SDK, which is not available here: it keeps only the members
// that MainActivity calls and shows no ads.
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppAd {
    public static void onBackPressed(Context context) {
    }
}
