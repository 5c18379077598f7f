// Stand-in for the DexGuard runtime's kinds of detection probe: DetectionMask turns each kind's
// ordinal into one bit, so there are at most 30 of them.
package com.jalvetro.dexguard.runtime.detection;

public enum ProbeKind {
    DEBUGGER,
    EMULATOR,
    ROOT,
    HOOK,
    TAMPER,
    CERTIFICATE
}
