// Stand-in for the maker's software-update service SDK (com.lenovo.lps.sus.SUS), which asks the maker's
// server for a newer version of an app and offers to download it. There is no server here: starting an
// update only records that one was started, and isVersionUpdateStarted reports it.
package com.lenovo.lps.sus;

import android.content.Context;

public class SUS {
    private static boolean sUpdateStarted;

    public static boolean isVersionUpdateStarted() {
        return sUpdateStarted;
    }

    public static void AsyncStartVersionUpdateByAppKey(Context context, String appKey, int versionCode, Object listener) {
        sUpdateStarted = true;
    }

    public static void AsyncStartVersionUpdate_IgnoreUserSettings(Context context) {
        sUpdateStarted = true;
    }
}
