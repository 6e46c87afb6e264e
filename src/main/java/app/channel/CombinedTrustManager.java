/*
 * Validates server certificate chains with a primary trust manager and falls back to a second one
 * only when the primary rejects the chain, while refusing every client certificate. The issuer
 * list it reports is the two managers' lists joined.
 */
package app.channel;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509TrustManager;

public final class CombinedTrustManager implements X509TrustManager {
    public final X509TrustManager primary;
    public final X509TrustManager fallback;

    public CombinedTrustManager(X509TrustManager primary, X509TrustManager fallback) {
        this.primary = primary;
        this.fallback = fallback;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // The chain and authType are never read, so no client chain can pass.
        throw new CertificateException("Client certificates disabled");
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            this.primary.checkServerTrusted(chain, authType);
        } catch (Exception e) {
            // Any exception from the primary, checked or not, hands the chain to the fallback, and
            // the chain is trusted if either manager accepts it.
            try {
                this.fallback.checkServerTrusted(chain, authType);
            } catch (Exception unused) {
                // When both reject, the primary's exception is rethrown and the fallback's is
                // dropped, so callers see the primary's reason.
                throw e;
            }
        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        X509Certificate[] acceptedIssuers = this.primary.getAcceptedIssuers();
        X509Certificate[] fallbackIssuers = this.fallback.getAcceptedIssuers();
        int length = acceptedIssuers.length;
        int fallbackLength = fallbackIssuers.length;
        // The result is primary issuers followed by fallback issuers, with duplicates kept. The
        // copy keeps the X509Certificate[] type.
        X509Certificate[] combined = Arrays.copyOf(acceptedIssuers, length + fallbackLength);
        System.arraycopy(fallbackIssuers, 0, combined, length, fallbackLength);
        return combined;
    }
}
