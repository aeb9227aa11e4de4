// Stand-in for the maker's device-feature library (com.lenovo.appfeature.LenovoAppFeature), which tells
// the app which product it runs on. Here mProject is the host's own product name (android.os.Build.PRODUCT),
// so none of the maker's product checks ("a2_pad", "Angola", "a500") match and the default paths are taken.
package com.lenovo.appfeature;

import android.os.Build;

public class LenovoAppFeature {
    public static String mProject = String.valueOf(Build.PRODUCT);
}
