// The host side: sets up the device's stand-ins before the app starts (as the device has them),
// then launches MainActivity. The session (the start command) and the tests both start here.
package host;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.qi.qi_qwx_client.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    private Host() {
    }

    /** Lines the session prints at start: where each stand-in listens and keeps its files. */
    public static final java.util.List<String> notes = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Puts every stand-in in place; safe to call more than once. */
    public static void up() {
        Robolectric.setupContentProvider(Picker.class, Picker.AUTHORITY);
        AndroidKeyStore.install();
        AppSigning.install();
        CloudServer.start();
        PackageInstaller.register();
        QiAgent.install();
        ProtocolApi.start();
    }

    /** Installs the app as a debug build (true) or a release build (false), before launch. */
    public static void setDebuggable(boolean debuggable) {
        // The installed package's ApplicationInfo is the one the app's contexts return.
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.flags = debuggable ? info.flags | ApplicationInfo.FLAG_DEBUGGABLE
                : info.flags & ~ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /** Sets up the stand-ins, then launches MainActivity with the given intent (null: none). */
    public static MainActivity launch(Intent intent) {
        up();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }
}
