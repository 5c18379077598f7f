// Stand-in for the DexGuard runtime's listener: told when a server's certificate fails the pin.
package com.jalvetro.dexguard.runtime.net;

public interface WrongSSLCertificateListener {
    void onWrongCertificate();
}
