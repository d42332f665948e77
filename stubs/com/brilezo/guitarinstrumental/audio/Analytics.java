// Stand-in for an outside analytics service: it is never enabled and records and sends nothing.
package com.brilezo.guitarinstrumental.audio;

final class Analytics {
    static boolean isEnabled() {
        return false;
    }
}
