// Stand-in for the device's SigningInfo (android.content.pm.SigningInfo): Robolectric's shadow
// answers only what was set on it (the installed app's record, AppSigning); a SigningInfo that the
// package parser made from an APK's signing block answers its real signers.
package host;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(SigningInfo.class)
public class ShadowArchiveSigningInfo extends ShadowSigningInfo {
    @RealObject private SigningInfo realObject;

    @Implementation
    @Override
    protected Signature[] getApkContentsSigners() {
        Signature[] set = super.getApkContentsSigners();
        return set != null ? set : reflector(Real.class, realObject).getApkContentsSigners();
    }

    @Implementation
    @Override
    protected Signature[] getSigningCertificateHistory() {
        Signature[] set = super.getSigningCertificateHistory();
        return set != null ? set : reflector(Real.class, realObject).getSigningCertificateHistory();
    }

    @ForType(SigningInfo.class)
    interface Real {
        @Direct
        Signature[] getApkContentsSigners();

        @Direct
        Signature[] getSigningCertificateHistory();
    }
}
