package com.lannebex.tunnel.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

/**
 * A certificate verifier for the {@link SSLTunnelClient}.
 */
public interface SSLCertificateVerifier {

    /**
     * Verify the certificate for the given host.
     * 
     * @param host
     *            The host.
     * @param certificate
     *            The certificate.
     * @throws SSLException
     *             If verification fails.
     */
    void verify(String host, X509Certificate certificate)
            throws SSLException;

}
