/*
 * Robolectric tests that drive plugin management through the Dart channel of a freshly launched
 * MainActivity. Each plugin file is imported in two steps: a pickMarketFile request is left
 * pending, Picker answers it with a temp file, and the URI in that reply is passed to
 * importPluginApk. The stored path that comes back is the key for the later list, validate,
 * enable, test, dispatch and delete calls. Further tests check that paths outside the plugins
 * folder are refused, and that a project sent as launch or new-intent extras is installed on a
 * background thread.
 */
package com.qi.qi_qwx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import host.Dart;
import host.Host;
import host.Picker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QipPluginTest {
    /**
     * A one-feature prefix plugin: %参数% in the reply takes the text after the trigger, so the
     * message "天气 北京" gets the reply "北京天气晴".
     */
    static final String WEATHER = "{\"kind\":\"plugin\",\"name\":\"天气插件\",\"features\":[{\"trigger\":\"天气\",\"match\":\"prefix\",\"reply\":\"%参数%天气晴\"}]}";

    MainActivity activity;
    Dart dart;

    @Before
    public void launch() {
        // No launch intent here, so no auto-install runs; the tests that need extras launch again.
        activity = Host.launch(null);
        dart = new Dart(activity);
    }

    /** Picks the text as a file of that name and imports it from the picked URI. */
    Dart.Reply pickAndImport(String name, String text) throws Exception {
        File file = new File(Files.createTempDirectory("pick").toFile(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // send rather than call: the pick stays pending until Picker.answer supplies the file, and
        // only then does pick.reply hold the URI.
        Dart.Pending pick = dart.send("pickMarketFile", null);
        // Fails if no pick was waiting for an answer.
        assertTrue(Picker.answer(activity, file));
        String uri = (String) ((Map<?, ?>) pick.reply.value).get("uri");
        return dart.call("importPluginApk", Map.of("uri", uri));
    }

    /**
     * Imports WEATHER as weather.qip, requires an ok reply and returns the stored path.
     */
    String importWeather() throws Exception {
        Dart.Reply imported = pickAndImport("weather.qip", WEATHER);
        assertEquals("ok", imported.kind);
        return (String) ((Map<?, ?>) imported.value).get("path");
    }

    @Test
    public void importListAndValidate() throws Exception {
        String path = importWeather();
        // The imported copy is expected to be stored without owner write permission.
        assertFalse(Files.getPosixFilePermissions(new File(path).toPath()).contains(java.nio.file.attribute.PosixFilePermission.OWNER_WRITE));
        // Only one plugin was imported, so index 0 is the weather plugin; testTrigger is its first
        // feature's trigger, and a new import starts disabled.
        List<?> plugins = (List<?>) dart.call("listPluginApks", null).value;
        Map<?, ?> plugin = (Map<?, ?>) plugins.get(0);
        assertEquals(path, plugin.get("path"));
        assertEquals("天气插件", plugin.get("label"));
        assertEquals("qip", plugin.get("format"));
        assertEquals("天气", plugin.get("testTrigger"));
        assertEquals(false, plugin.get("enabled"));
        Map<?, ?> valid = (Map<?, ?>) dart.call("validatePluginApk", Map.of("path", path)).value;
        assertEquals(true, valid.get("valid"));
        assertEquals(1, valid.get("features"));

        // A file without the .qip name and a project with no name and no features are both refused
        // with code PLUGIN_IMPORT.
        Dart.Reply other = pickAndImport("notes.txt", "x");
        assertEquals("PLUGIN_IMPORT", other.code);
        Dart.Reply broken = pickAndImport("broken.qip", "{\"kind\":\"plugin\",\"features\":[]}");
        assertEquals("PLUGIN_IMPORT", broken.code);
    }

    @Test
    public void enableTestAndDispatch() throws Exception {
        String path = importWeather();
        Map<String, Object> message = Map.of("text", "天气 北京");
        // Nothing replies yet, because the imported plugin is still disabled.
        assertEquals(List.of(), dart.call("dispatchPlugins", Map.of("message", message)).value);
        assertEquals(Map.of("ok", true, "loaded", true), dart.call("setPluginEnabled", Map.of("path", path, "enabled", true)).value);
        List<?> expected = List.of(Map.of("plugin", "天气插件", "text", "北京天气晴"));
        // testPluginApk runs just this plugin, and dispatchPlugins runs every enabled one; with
        // only this plugin enabled, both give the same single reply.
        assertEquals(expected, dart.call("testPluginApk", Map.of("path", path, "message", message)).value);
        assertEquals(expected, dart.call("dispatchPlugins", Map.of("message", message)).value);
        // Text that does not start with the trigger still yields an entry from testPluginApk; only
        // its plugin field is checked.
        Map<?, ?> noMatch = (Map<?, ?>) ((List<?>) dart.call("testPluginApk", Map.of("path", path, "message", Map.of("text", "你好"))).value).get(0);
        assertEquals("天气插件", noMatch.get("plugin"));

        dart.call("setPluginEnabled", Map.of("path", path, "enabled", false));
        // Disabling takes the plugin out of dispatch again.
        assertEquals(List.of(), dart.call("dispatchPlugins", Map.of("message", message)).value);
    }

    @Test
    public void deleteAndLogs() throws Exception {
        String path = importWeather();
        // Delete must remove both the file and its list entry.
        assertEquals(true, dart.call("deletePluginApk", Map.of("path", path)).value);
        assertFalse(new File(path).exists());
        assertEquals(List.of(), dart.call("listPluginApks", null).value);
        assertTrue(dart.call("getPluginLogs", null).value instanceof List);
    }

    @Test
    public void pluginPathOutsideThePluginsFolderIsRefused() throws Exception {
        // A file beside the plugins folder, reached once by an absolute path and once by climbing
        // out of the plugins folder with "..".
        File sibling = new File(activity.getFilesDir(), "plugins-old/weather.qip");
        sibling.getParentFile().mkdirs();
        Files.write(sibling.toPath(), WEATHER.getBytes(StandardCharsets.UTF_8));
        String[] sneaky = {sibling.getPath(), activity.getPluginsDir() + "/../plugins-old/weather.qip"};
        for (String path : sneaky) {
            // Every plugin call must answer code PLUGIN for both spellings.
            assertEquals("PLUGIN", dart.call("setPluginEnabled", Map.of("path", path, "enabled", true)).code);
            assertEquals("PLUGIN", dart.call("testPluginApk", Map.of("path", path)).code);
            assertEquals("PLUGIN", dart.call("validatePluginApk", Map.of("path", path)).code);
            assertEquals("PLUGIN", dart.call("deletePluginApk", Map.of("path", path)).code);
        }
        // The refused delete must leave the file in place.
        assertTrue(sibling.exists());
    }

    @Test
    public void autoInstallFromLaunchAndNewIntent() throws Exception {
        // A project with an id, no match mode and a {user} placeholder.
        String project = "{\"kind\":\"plugin\",\"name\":\"问候\",\"id\":\"hello\",\"features\":[{\"trigger\":\"你好\",\"reply\":\"你好 {user}\"}]}";
        Intent intent = new Intent().putExtra("qi_agent_auto_install", true).putExtra("qi_agent_qip_project", project);
        activity = Host.launch(intent);
        dart = new Dart(activity);
        dart.call("getPluginLogs", null);
        // The install runs on a thread with this name; the test joins it, then runs the main
        // looper so the toast it posts is shown.
        waitForThread("qi-agent-auto-install");
        assertEquals("独立插件已自动安装并启用：问候", ShadowToast.getTextOfLatestToast());
        Map<String, Object> message = Map.of("text", "你好", "senderName", "小明");
        // {user} is filled from senderName, giving "你好 小明".
        assertEquals(List.of(Map.of("plugin", "问候", "text", "你好 小明")), dart.call("dispatchPlugins", Map.of("message", message)).value);

        // A different id and name, so the second project is installed beside the first and the
        // list holds two.
        String project2 = project.replace("hello", "bye").replace("问候", "再见");
        activity.onNewIntent(new Intent().putExtra("qi_agent_auto_install", true).putExtra("qi_agent_qip_project", project2));
        waitForThread("qi-agent-auto-install");
        assertEquals("独立插件已自动安装并启用：再见", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((List<?>) dart.call("listPluginApks", null).value).size());
    }

    /**
     * Joins each live thread with this name for at most 60 seconds; if that thread has already
     * ended, none is found and only the main looper is drained.
     */
    static void waitForThread(String name) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)) thread.join(60_000);
        }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
