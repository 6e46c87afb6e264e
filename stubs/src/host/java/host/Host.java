// The host side: sets up the device's stand-ins before the app starts (as the device has them),
// then launches MainActivity. The session (the start command) and the tests both start here.
package host;

import android.content.Intent;

import com.qi.qi_qwx_client.MainActivity;

import org.robolectric.Robolectric;

public final class Host {
    private Host() {
    }

    /** Lines the session prints at start: where each stand-in listens and keeps its files. */
    public static final java.util.List<String> notes = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Puts every stand-in in place; safe to call more than once. */
    public static void up() {
        AppSigning.install();
        CloudServer.start();
        PackageInstaller.register();
    }

    /** Sets up the stand-ins, then launches MainActivity with the given intent (null: none). */
    public static MainActivity launch(Intent intent) {
        up();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }
}
