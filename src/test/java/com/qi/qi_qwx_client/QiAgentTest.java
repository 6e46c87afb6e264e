/*
 * Robolectric tests for the agent plugin that the app installs and keeps current by itself. The
 * qi.agent.installed system property is set true before each test. After each test it is set
 * false, once the qi-agent-sync thread has been joined, so a sync from one launch cannot run into
 * the next test. The tests cover auto-install from a launch intent, injection of agent definitions
 * into dispatch, replacing an older stored copy, the local protocol API bridge and recordAgentAi.
 */
package com.qi.qi_qwx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import app.channel.SecurePreferences;

import host.Dart;
import host.Host;
import host.ProtocolApi;
import host.QiAgent;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QiAgentTest {
    @Before
    public void installQiAgent() {
        System.setProperty("qi.agent.installed", "true");
    }

    @After
    public void removeQiAgent() throws InterruptedException {
        join("qi-agent-sync");
        System.setProperty("qi.agent.installed", "false");
    }

    /** Joins the app's thread of that name, if it is still running. */
    static void join(String name) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Waits at most 120 seconds per matching thread; if no thread has that name, nothing
            // is joined.
            if (thread.getName().equals(name)) thread.join(120_000);
        }
        // Runs the main-looper tasks the joined thread posted, such as the toast checked after
        // auto-install.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity launchAutoInstall() throws InterruptedException {
        // Sets the auto-install extra with an empty project value; the following test expects that
        // to install and enable the agent APK.
        Intent intent = new Intent().putExtra("qi_agent_auto_install", true).putExtra("qi_agent_qip_project", "");
        MainActivity activity = Host.launch(intent);
        join("qi-agent-auto-install");
        return activity;
    }

    @Test
    public void autoInstallWithEmptyProjectInstallsQiAgentApk() throws Exception {
        MainActivity activity = launchAutoInstall();
        assertEquals("QI-Agent 插件已自动安装并启用", ShadowToast.getTextOfLatestToast());
        // The APK is named from QiAgent.VERSION_NAME in the plugins directory, is loaded, and has
        // its plugin-enabled flag set in qi_qwx_prefs.
        File apk = new File(activity.getPluginsDir(), "QI-Agent-" + QiAgent.VERSION_NAME + ".apk");
        assertTrue(activity.loadedPlugins.containsKey(apk.getAbsolutePath()));
        assertTrue(activity.getSharedPreferences("qi_qwx_prefs", 0).getBoolean("plugin-enabled:" + apk.getAbsolutePath(), false));
    }

    @Test
    public void dispatchPluginsInjectsQiAgentDefinitions() throws Exception {
        // Points qi.agent.definitions at a JSON file with two ids. The agent's reply gives their
        // count and ids in file order along with the text. The property is cleared in finally so
        // other tests never see it.
        File definitions = File.createTempFile("definitions", ".json");
        Files.writeString(definitions.toPath(), "[{\"id\":\"weather\"},{\"id\":\"news\"}]");
        System.setProperty("qi.agent.definitions", definitions.getPath());
        try {
            Dart.Reply reply = new Dart(launchAutoInstall()).call("dispatchPlugins", Map.of("message", Map.of("text", "hi")));
            assertEquals(List.of(Map.of("plugin", "QI-Agent", "text", "QI-Agent: 2 definitions [weather,news] for hi")),
                    reply.value);
        } finally {
            System.clearProperty("qi.agent.definitions");
        }
    }

    @Test
    public void syncAtStartReplacesAnOlderStoredCopy() throws Exception {
        // An older 1.0.0 build already sits in files/plugins before launch. The sync thread
        // deletes it and loads the current version.
        File plugins = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plugins");
        plugins.mkdirs();
        File old = QiAgent.buildApk(1, "1.0.0", new File(plugins, "QI-Agent-1.0.0.apk"));
        MainActivity activity = Host.launch(null);
        join("qi-agent-sync");
        assertFalse(old.exists());
        File current = new File(plugins, "QI-Agent-" + QiAgent.VERSION_NAME + ".apk");
        assertTrue(activity.loadedPlugins.containsKey(current.getAbsolutePath()));
    }

    @Test
    public void authProviderForwardsActionsAndInvokeToTheProtocolApi() throws Exception {
        Host.launch(null);
        // callApp requires the protocol API token stored encrypted under localApiToken before it
        // forwards anything.
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("qi_qwx_prefs", 0).edit();
        SecurePreferences.putEncrypted(editor, "localApiToken", ProtocolApi.token);
        editor.commit();
        // actions returns the API's action list as JSON, with send_message first.
        JSONObject actions = new JSONObject(QiAgent.callApp("actions", null).getString("json"));
        assertEquals("send_message", actions.getJSONArray("actions").getJSONObject(0).getString("name"));

        Map<String, Object> send = new HashMap<>(Map.of("action", "send_message", "tenant", "t 1",
                "params", "{\"target\":\"g1\",\"text\":\"hi\"}"));
        // A write action without allowWrite raises SecurityException. With allowWrite, the JSON
        // params are merged with the tenant into the sent message, which serialises as tenant,
        // target, text. Params that are not JSON raise IllegalArgumentException.
        assertThrows(SecurityException.class, () -> QiAgent.callApp("invoke", send));
        send.put("allowWrite", true);
        JSONObject sent = new JSONObject(QiAgent.callApp("invoke", send).getString("json"));
        assertEquals("{\"tenant\":\"t 1\",\"target\":\"g1\",\"text\":\"hi\"}", sent.getJSONObject("message").toString());
        send.put("params", "target=g1");
        assertThrows(IllegalArgumentException.class, () -> QiAgent.callApp("invoke", send));

        // A stored token that is not 64 hex characters is never sent.
        SecurePreferences.putEncrypted(editor, "localApiToken", ProtocolApi.token.toUpperCase());
        editor.commit();
        assertEquals("本地协议 API 尚未授权",
                assertThrows(IllegalStateException.class, () -> QiAgent.callApp("actions", null)).getMessage());
    }

    @Test
    public void recordAgentAiAnswersWithTheProvidersJson() {
        Dart dart = new Dart(Host.launch(null));
        // Lengths count chars: the two-character user text gives 2, hello gives 5, and an absent
        // message gives 0.
        Dart.Reply ok = dart.call("recordAgentAi", Map.of("conversation", "c1", "userText", "你好", "reply", "hello"));
        assertEquals("ok", ok.kind);
        Map<?, ?> answer = (Map<?, ?>) ok.value;
        assertEquals("c1", answer.get("conversation"));
        assertEquals(2, answer.get("userTextLength"));
        assertEquals(5, answer.get("replyLength"));
        assertEquals(0, answer.get("messageLength"));

        // A record with only a conversation and no texts fails with AGENT_AI_RECORD.
        Dart.Reply empty = dart.call("recordAgentAi", Map.of("conversation", "c1"));
        assertEquals("AGENT_AI_RECORD", empty.code);
        assertEquals("AI 记录为空", empty.message);
    }
}
