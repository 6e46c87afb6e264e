// Stand-in for the app's release signing identity and the device's record of it: one RSA key and
// its certificate (keystore stubs/src/host/resources/host/app-signing.p12, made with keytool).
// Plugin APKs are signed with this key; install() records the installed app as signed with it,
// as the device's package manager does for an installed package.
package host;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

import static org.robolectric.Shadows.shadowOf;

public final class AppSigning {
    /** The keystore's one entry: the app's private key and its X.509 certificate. */
    public static final PrivateKey KEY;
    public static final X509Certificate CERTIFICATE;

    static {
        char[] password = "qi-qwx-app".toCharArray();
        try (InputStream in = AppSigning.class.getResourceAsStream("app-signing.p12")) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            KEY = (PrivateKey) store.getKey("app", password);
            CERTIFICATE = (X509Certificate) store.getCertificate("app");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private AppSigning() {
    }

    /** Records the installed app as signed with the app's certificate. */
    public static void install() {
        Signature[] signatures;
        try {
            signatures = new Signature[] {new Signature(CERTIFICATE.getEncoded())};
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        SigningInfo signingInfo = new SigningInfo();
        ShadowSigningInfo shadow = Shadow.extract(signingInfo);
        shadow.setSignatures(signatures);
        shadow.setPastSigningCertificates(signatures);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(pm).getInternalMutablePackageInfo(pkg).signingInfo = signingInfo;
    }
}
