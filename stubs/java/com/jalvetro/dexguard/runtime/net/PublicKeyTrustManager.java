// Stand-in for the DexGuard runtime's pinning trust manager: it trusts a server only when the
// public key of its certificate has one of the given hashes. A String hash is the hex SHA-256 of
// the key's encoded form; an int hash is Arrays.hashCode of that encoded form.
package com.jalvetro.dexguard.runtime.net;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509TrustManager;

public class PublicKeyTrustManager implements X509TrustManager {
    private final String[] publicKeyHashes;
    private final int[] publicKeyHashCodes;

    public PublicKeyTrustManager(String[] publicKeyHashes) {
        this.publicKeyHashes = publicKeyHashes;
        this.publicKeyHashCodes = new int[0];
    }

    public PublicKeyTrustManager(int[] publicKeyHashCodes) {
        this.publicKeyHashes = new String[0];
        this.publicKeyHashCodes = publicKeyHashCodes;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Client certificates are not trusted");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("No server certificate");
        }
        byte[] key = chain[0].getPublicKey().getEncoded();
        for (int pinned : publicKeyHashCodes) {
            if (pinned == Arrays.hashCode(key)) {
                return;
            }
        }
        String hash = sha256Hex(key);
        for (String pinned : publicKeyHashes) {
            if (hash.equalsIgnoreCase(pinned)) {
                return;
            }
        }
        throw new CertificateException("Public key not pinned: " + hash);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    private static String sha256Hex(byte[] data) throws CertificateException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        }
    }
}
