// Stand-in for the DexGuard runtime's tamper detection, which can't be had: it inspects nothing
// and always reports an untampered package.
package com.jalvetro.dexguard.runtime.detection;

import android.content.Context;

public class TamperDetector {

    /** 0 means the package was not tampered with. */
    public static int checkApk(Context context) {
        return 0;
    }
}
