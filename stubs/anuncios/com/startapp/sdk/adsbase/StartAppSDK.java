// Stand-in for the StartApp ad SDK, which is not available here: it keeps only the members
// that MainActivity calls and shows no ads.
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppSDK {
    public static void init(Context context, String appId, boolean returnAds) {
    }

    /**
     * Consent is discarded here, unlike StartApp, which records it.
     */
    public static void setUserConsent(Context context, String consentType, long timestamp, boolean enabled) {
    }
}
