// Stand-in for an outside ad service that AdFallbackManager holds: it shows and sends nothing; its lifecycle calls do nothing.
package com.brilezo.guitarinstrumental.audio;

import android.app.Activity;

class AdNetworkSix {
    void onCreate(Activity activity) {
    }

    void onStart(Activity activity) {
    }

    void onResume(Activity activity) {
    }
}
