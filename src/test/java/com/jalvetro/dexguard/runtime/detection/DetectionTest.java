/*
 * Checks how DetectionMask folds its enabled flag and probe kinds into an int, and that closing
 * the main screen leaves the process alive.
 */
package com.jalvetro.dexguard.runtime.detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Process;

import jaltetix.com.tw.health_consultant.AppTestBase;
import jaltetix.com.tw.health_consultant.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

public class DetectionTest extends AppTestBase {

    @Test
    public void computeMaskSetsTheFlagBitsAndOneBitPerProbeKind() {
        DetectionMask mask = new DetectionMask();
        // With enabled false and no entries, the argument comes back unchanged.
        assertEquals(5, mask.computeMask(5));
        mask.enabled = true;
        assertEquals(0x40000000 | 5, mask.computeMask(5));
        mask.entries.add(ProbeKind.DEBUGGER);
        mask.entries.add(ProbeKind.ROOT);
        mask.entries.add(ProbeKind.CERTIFICATE);
        // The three kinds set bits 29, 27 and 24, and with entries present bit 31 joins bit 30
        // from enabled; the 5 stays in the low bits.
        assertEquals(0x80000000 | 0x40000000 | 1 << 29 | 1 << 27 | 1 << 24 | 5, mask.computeMask(5));
    }

    @Test
    public void closingTheMainScreenChecksTheApkAndTheAppGoesOn() throws Exception {
        startLoggedIn(CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        main.pause().stop().destroy();
        settle();
        // ShadowProcess records kill calls, so this fails if closing the activity killed the
        // process.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }
}
