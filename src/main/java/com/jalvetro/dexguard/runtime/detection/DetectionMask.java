package com.jalvetro.dexguard.runtime.detection;

import java.util.HashSet;
import java.util.Iterator;

final class DetectionMask {
    boolean enabled = false;
    public HashSet entries = new HashSet();

    public DetectionMask() {
    }

    /**
     * Calculates the detection mask given a number of {@link ProbeKind} elements.
     *
     * @param mask initial mask to extend
     * @return detection mask for the given probe kinds
     */
    public final int computeMask(int mask) {
        // Highest bit marks that at least one probe kind is present.
        if (!this.entries.isEmpty()) {
            mask |= 0x80000000;
        }
        if (this.enabled) {
            // Bit 30 records the enabled flag.
            mask |= 0x40000000;
        }
        Iterator iterator = this.entries.iterator();
        while (iterator.hasNext()) {
            int ordinal = ((ProbeKind) iterator.next()).ordinal();
            // Ordinal 0 sets bit 29 and ordinal 29 sets bit 0, so kinds with ordinals up to 29
            // stay clear of the two flag bits.
            mask |= 1 << (29 - ordinal);
        }
        return mask;
    }
}
