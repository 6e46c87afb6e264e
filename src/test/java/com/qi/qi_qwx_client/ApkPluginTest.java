/*
 * Robolectric tests that call MainActivity's plugin-APK channel methods through the host.Dart
 * helper, as the Dart side would. An echo plugin is compiled from the ECHO source and signed with
 * the app key, then reused. It records its lifecycle callbacks in its own SharedPreferences file,
 * which notes() reads back to show which callbacks ran. The tests cover import, validation,
 * enabling and disabling, dispatch, deletion, restore at launch and market saves. They also cover
 * refusing a foreign signature, a missing entry class and an unsupported API level, and replacing
 * an older version of the same package.
 */
package com.qi.qi_qwx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import host.AppSigning;
import host.Dart;
import host.Host;
import host.PluginBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkPluginTest {
    /**
     * The plugin source exercises each callback the host invokes. onLoad keeps the context and
     * notes the apiVersion it was given. onMessage notes the qiAgentDefinitions value and echoes
     * the text. onTick answers tick and onUnload notes unloaded. Each note is written with commit,
     * so notes() sees it as soon as the callback returns.
     */
    private static final String ECHO = """
            package com.example.echo;

            import android.content.Context;
            import java.util.Map;

            public class Echo {
                private Context context;

                public void onLoad(Context context, Map<String, Object> info) {
                    this.context = context;
                    note("state", "loaded api " + info.get("apiVersion"));
                }

                public String onMessage(Map<String, Object> message) {
                    note("definitions", String.valueOf(message.get("qiAgentDefinitions")));
                    return "echo:" + message.get("text");
                }

                public String onTick(Context context) {
                    return "tick";
                }

                public void onUnload(Context context) {
                    note("state", "unloaded");
                }

                private void note(String key, String value) {
                    context.getSharedPreferences("echo-plugin", 0).edit().putString(key, value).commit();
                }
            }
            """;
    /**
     * Maps a path in the source tree to its text; every build in this class compiles this same
     * Echo class.
     */
    private static final Map<String, String> SOURCES = Map.of("com/example/echo/Echo.java", ECHO);
    private static File echo;

    /** The echo plugin, version 1.0.0 signed with the app's key; built once per test class. */
    private static File echo() throws Exception {
        if (echo == null) echo = build("echo", "com.example.echo.Echo", 1, 1, AppSigning.KEY, AppSigning.CERTIFICATE);
        return echo;
    }

    /**
     * Writes to a fresh temp file that is deleted when the JVM exits. The package name stays
     * com.example.echo for every build, so builds differ only in entry class, API level, version
     * and signing key. The version code also forms the version name, so 2 gives 2.0.0.
     */
    private static File build(String name, String mainClass, int api, int version, PrivateKey key, X509Certificate cert) throws Exception {
        File out = File.createTempFile(name, ".apk");
        out.deleteOnExit();
        return PluginBuilder.build("com.example.echo", version, version + ".0.0", "Echo", mainClass, api, SOURCES, key, cert, out);
    }

    /**
     * Opens, from the application context, the same preferences file the echo plugin writes, so
     * its committed notes are visible here.
     */
    private static SharedPreferences notes() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("echo-plugin", Context.MODE_PRIVATE);
    }

    /**
     * Puts an APK straight into the activity's plugins directory without going through import, so
     * the later checks run on a file the app has not vetted. Files.copy throws if that name
     * already exists.
     */
    private static File copyIn(MainActivity activity, File apk, String name) throws Exception {
        File file = new File(activity.getPluginsDir(), name);
        Files.copy(apk.toPath(), file.toPath());
        return file;
    }

    /** No write bit (File.canWrite is true for root whatever the mode). */
    private static boolean readOnly(File file) throws Exception {
        return !Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OWNER_WRITE);
    }

    /**
     * The cast relies on listPluginApks replying with a list of maps, one per stored plugin.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Dart dart) {
        return (List<Map<String, Object>>) dart.call("listPluginApks", null).value;
    }

    @Test
    public void apkPluginLifecycleThroughTheChannel() throws Exception {
        MainActivity activity = Host.launch(null);
        Dart dart = new Dart(activity);
        // Registers the built APK as the content behind a picker URI, so importPluginApk can open
        // it through the content resolver.
        Uri picked = Uri.parse("content://picker/document/echo.apk");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new FileInputStream(echo()));

        // Import keeps the display name echo.apk but stores the file under a prefixed name ending
        // in -echo.apk, with the owner write bit removed.
        Dart.Reply imported = dart.call("importPluginApk", Map.of("uri", picked.toString()));
        assertEquals("ok", imported.kind);
        Map<?, ?> importedFile = (Map<?, ?>) imported.value;
        assertEquals("echo.apk", importedFile.get("name"));
        String path = (String) importedFile.get("path");
        assertTrue(path.endsWith("-echo.apk"));
        assertTrue(readOnly(new File(path)));

        // Validation counts one class in the APK and finds the declared entry class.
        Map<?, ?> valid = (Map<?, ?>) dart.call("validatePluginApk", Map.of("path", path)).value;
        assertEquals(true, valid.get("valid"));
        assertEquals(1, valid.get("classes"));
        assertEquals(true, valid.get("mainClassPresent"));

        // Enabling loads the plugin immediately, and the note proves onLoad received API version
        // 1.
        assertEquals(Map.of("ok", true, "loaded", true), dart.call("setPluginEnabled", Map.of("path", path, "enabled", true)).value);
        assertEquals("loaded api 1", notes().getString("state", null));
        // testPluginApk, dispatchPluginTicks and dispatchPlugins each reply with a list of plugin
        // and text maps, here one entry from Echo.
        assertEquals(List.of(Map.of("plugin", "Echo", "text", "echo:hi")),
                dart.call("testPluginApk", Map.of("path", path, "message", Map.of("text", "hi"))).value);
        assertEquals(List.of(Map.of("plugin", "Echo", "text", "tick")), dart.call("dispatchPluginTicks", null).value);
        assertEquals(List.of(Map.of("plugin", "Echo", "text", "echo:yo")),
                dart.call("dispatchPlugins", Map.of("message", Map.of("text", "yo"))).value);
        // The dispatched message carried an empty qiAgentDefinitions list, which the plugin noted
        // as [].
        assertEquals("[]", notes().getString("definitions", null));

        // The list entry combines the manifest's label, version, entry class and API version with
        // the loaded and enabled flags.
        Map<String, Object> entry = list(dart).get(0);
        assertEquals(List.of("Echo", "1.0.0", "com.example.echo.Echo", 1, true, true),
                List.of(entry.get("label"), entry.get("versionName"), entry.get("mainClass"), entry.get("apiVersion"),
                        entry.get("loaded"), entry.get("enabled")));

        // Disabling unloads the plugin, so onUnload runs and the list then reports loaded false.
        assertEquals(Map.of("ok", true, "loaded", false), dart.call("setPluginEnabled", Map.of("path", path, "enabled", false)).value);
        assertEquals("unloaded", notes().getString("state", null));
        assertEquals(false, list(dart).get(0).get("loaded"));

        // Deleting removes both the file and its entry; the list afterwards is empty rather than
        // null.
        assertEquals(true, dart.call("deletePluginApk", Map.of("path", path)).value);
        assertFalse(new File(path).exists());
        assertEquals(List.of(), list(dart));
    }

    @Test
    public void enabledApkPluginRestoredAtStart() throws Exception {
        // Places the APK in files/plugins and sets its plugin-enabled flag, keyed by absolute path
        // in qi_qwx_prefs, before launch, so the app must restore it on its own.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plugins");
        dir.mkdirs();
        File plugin = new File(dir, "echo.apk");
        Files.copy(echo().toPath(), plugin.toPath());
        RuntimeEnvironment.getApplication().getSharedPreferences("qi_qwx_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("plugin-enabled:" + plugin.getAbsolutePath(), true).commit();

        MainActivity activity = Host.launch(null);
        // Restore runs on a thread named qi-plugin-restore. Joining it makes the asserts wait for
        // the load; if that thread has already ended, the loop joins nothing.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("qi-plugin-restore")) thread.join();
        }
        assertTrue(activity.loadedPlugins.containsKey(plugin.getAbsolutePath()));
        assertEquals("loaded api 1", notes().getString("state", null));
        assertEquals(true, list(new Dart(activity)).get(0).get("loaded"));
    }

    @Test
    public void marketDownloadOfAPluginIsVerifiedAndSavedReadOnly() throws Exception {
        MainActivity activity = Host.launch(null);
        Dart dart = new Dart(activity);
        // The bytes are the app-signed echo APK; the destination is plugin and the jobId is empty.
        Map<String, Object> download = Map.of("bytes", Files.readAllBytes(echo().toPath()), "name", "echo",
                "destination", "plugin", "jobId", "");
        // A saved plugin lands in the plugins directory, named with a -echo.apk ending. The reply
        // reports the destination and the byte size, and the file is left read-only.
        Map<?, ?> saved = (Map<?, ?>) dart.call("saveMarketDownload", download).value;
        File file = new File((String) saved.get("path"));
        assertEquals("plugin", saved.get("destination"));
        assertEquals(activity.getPluginsDir(), file.getParentFile());
        assertTrue(file.getName().endsWith("-echo.apk"));
        assertEquals(echo().length(), saved.get("size"));
        assertTrue(readOnly(file));
    }

    @Test
    public void pluginRulesSignatureManifestAndReplacement() throws Exception {
        MainActivity activity = Host.launch(null);
        Dart dart = new Dart(activity);

        // Generates a second RSA key pair into a PKCS12 store with the JDK's keytool, so the
        // foreign plugin is signed by a key other than the app's. An exit code of 0 confirms the
        // key was made.
        File store = new File(RuntimeEnvironment.getApplication().getCacheDir(), "other.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                store.getPath(), "-storetype", "PKCS12", "-storepass", "other-key", "-alias", "other", "-keyalg", "RSA",
                "-dname", "CN=Other").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            // For a PKCS12 store made this way the key password equals the store password, so
            // other-key opens both.
            keys.load(in, "other-key".toCharArray());
        }
        File foreign = copyIn(activity, build("foreign", "com.example.echo.Echo", 1, 1,
                (PrivateKey) keys.getKey("other", "other-key".toCharArray()), (X509Certificate) keys.getCertificate("other")), "foreign.apk");
        // The foreign signature fails validation with code PLUGIN_VALIDATE and the expected
        // signature text. Enabling it answers ok false rather than an error. A market save of the
        // same bytes fails with DOWNLOAD and writes nothing, leaving only foreign.apk in the
        // directory.
        Dart.Reply refused = dart.call("validatePluginApk", Map.of("path", foreign.getAbsolutePath()));
        assertEquals("PLUGIN_VALIDATE", refused.code);
        assertTrue(refused.message, refused.message.contains("签名"));
        assertEquals(false, ((Map<?, ?>) dart.call("setPluginEnabled", Map.of("path", foreign.getAbsolutePath(), "enabled", true)).value).get("ok"));
        Dart.Reply download = dart.call("saveMarketDownload", Map.of("bytes", Files.readAllBytes(foreign.toPath()), "name", "x",
                "destination", "plugin", "jobId", ""));
        assertEquals("DOWNLOAD", download.code);
        assertEquals(1, activity.getPluginsDir().list().length);
        // Each rejected file is removed, so the later list holds only what the replacement check
        // adds.
        assertTrue(foreign.delete());

        // A build with a null entry class and one declaring API 2 each fail validation with their
        // own message.
        File noMain = copyIn(activity, build("nomain", null, 1, 1, AppSigning.KEY, AppSigning.CERTIFICATE), "nomain.apk");
        assertEquals("插件缺少入口类", dart.call("validatePluginApk", Map.of("path", noMain.getAbsolutePath())).message);
        assertTrue(noMain.delete());
        File api2 = copyIn(activity, build("api2", "com.example.echo.Echo", 2, 1, AppSigning.KEY, AppSigning.CERTIFICATE), "api2.apk");
        assertEquals("不支持的插件 API 2", dart.call("validatePluginApk", Map.of("path", api2.getAbsolutePath())).message);
        assertTrue(api2.delete());

        // A newer copy of the same package replaces the older one and keeps its (disabled) flag.
        File older = copyIn(activity, echo(), "1-echo.apk");
        // Stores an explicit disabled flag for the older file's path, which the newer file must
        // inherit.
        dart.call("setPluginEnabled", Map.of("path", older.getAbsolutePath(), "enabled", false));
        File newer = copyIn(activity, build("echo2", "com.example.echo.Echo", 1, 2, AppSigning.KEY, AppSigning.CERTIFICATE), "2-echo.apk");
        // installPluginFile is called directly on a file already in the plugins directory, which
        // tests replacement without going through import.
        activity.installPluginFile(newer);
        // Exactly one entry remains, for the newer path with version 2.0.0 and enabled false, and
        // the older file has been deleted.
        List<Map<String, Object>> plugins = list(dart);
        assertEquals(1, plugins.size());
        assertEquals(List.of(newer.getAbsolutePath(), "2.0.0", false),
                List.of(plugins.get(0).get("path"), plugins.get(0).get("versionName"), plugins.get(0).get("enabled")));
        assertFalse(older.exists());
    }
}
