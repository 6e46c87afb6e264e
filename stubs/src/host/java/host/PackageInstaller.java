// Stand-in for the device's package installer and its "install unknown apps" setting: the
// installer's activity (AOSP's com.android.packageinstaller InstallStart) answers ACTION_VIEW of an
// APK, as its intent filter does on a device; allowInstalls() is the user granting this app
// "install unknown apps".
package host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

public final class PackageInstaller {
    private PackageInstaller() {
    }

    /** Makes the installer's activity resolve ACTION_VIEW of application/vnd.android.package-archive. */
    public static void register() {
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        IntentFilter filter = IntentFilter.create(Intent.ACTION_VIEW, "application/vnd.android.package-archive");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataScheme("file");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(installer);
        if (packages.getIntentFiltersForActivity(installer).isEmpty()) {
            packages.addIntentFilterForActivity(installer, filter);
        }
    }

    /** The user lets this app request package installs (canRequestPackageInstalls true). */
    public static void allowInstalls() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    }
}
