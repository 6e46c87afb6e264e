// Stand-in for the QI-Agent app (package com.qi.qi_agent) on the device (setting qi.agent.installed,
// default true; false in the tests' JVM, where a test installs it): installed with the
// version of its APK (a plugin APK built once with the plugin builder from
// stubs/src/host/resources/host/qi-agent, signed with the app's key), and its content providers:
// com.qi.qi_agent.plugins ("definitions": the JSON array in the file the setting
// qi.agent.definitions names, default host/qi-agent-definitions.json), com.qi.qi_agent.ai
// ("record": stores a conversation record) and content://com.qi.qi_agent.artifact/apk (its APK).
// callApp() is QI-Agent calling the app's QiAgentAuthProvider from its own uid.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import static org.robolectric.Shadows.shadowOf;

public final class QiAgent {
    public static final String PACKAGE = "com.qi.qi_agent";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "2.0.0";
    /** The uid QI-Agent's process runs as. */
    public static final int UID = 10_200;
    /** What the AI provider stored: conversation, userText, reply, message. */
    public static final List<Bundle> records = new CopyOnWriteArrayList<>();
    private static File apk;

    private QiAgent() {
    }

    /** QI-Agent's APK at the installed version, built on first use. */
    public static synchronized File apk() throws Exception {
        if (apk == null) {
            File out = File.createTempFile("qi-agent-", ".apk");
            out.deleteOnExit();
            apk = buildApk(VERSION_CODE, VERSION_NAME, out);
        }
        return apk;
    }

    /** Builds QI-Agent's plugin APK at the given version, signed with the app's key. */
    public static File buildApk(int versionCode, String versionName, File out) throws Exception {
        String source = "com/qi/qi_agent/AgentPlugin.java";
        try (InputStream in = QiAgent.class.getResourceAsStream("qi-agent/" + source)) {
            return PluginBuilder.build(PACKAGE, versionCode, versionName, "QI-Agent", "com.qi.qi_agent.AgentPlugin",
                    Map.of(source, new String(in.readAllBytes(), StandardCharsets.UTF_8)), out);
        }
    }

    /**
     * Installs QI-Agent on the device: its package (with its APK's version) and its providers;
     * nothing when the setting qi.agent.installed is false.
     */
    public static void install() {
        if (!Boolean.parseBoolean(System.getProperty("qi.agent.installed", "true"))) return;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info;
        try {
            info = pm.getPackageArchiveInfo(apk().getPath(), 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        info.applicationInfo.uid = UID;
        shadowOf(pm).installPackage(info);
        shadowOf(pm).setPackagesForUid(UID, PACKAGE);
        Robolectric.setupContentProvider(Plugins.class, PACKAGE + ".plugins");
        Robolectric.setupContentProvider(Ai.class, PACKAGE + ".ai");
        // Its APK to openInputStream, through Robolectric's content resolver (which can't close a
        // provider's file descriptors here).
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
                Uri.parse("content://" + PACKAGE + ".artifact/apk"), () -> {
                    try {
                        return new FileInputStream(apk());
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                });
    }

    /**
     * QI-Agent calls the app's auth provider (content://com.qi.qi_qwx_client.qi_agent_auth) with a
     * method and extras (a Boolean as such; a Map as JSON text; anything else as its string).
     */
    public static Bundle callApp(String method, Map<String, ?> extras) {
        Bundle bundle = new Bundle();
        if (extras != null) {
            for (Map.Entry<String, ?> entry : extras.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Boolean) bundle.putBoolean(entry.getKey(), (Boolean) value);
                else if (value instanceof Map) bundle.putString(entry.getKey(), new JSONObject((Map<?, ?>) value).toString());
                else if (value != null) bundle.putString(entry.getKey(), value.toString());
            }
        }
        String authority = RuntimeEnvironment.getApplication().getPackageName() + ".qi_agent_auth";
        ShadowBinder.CallingIdentity app = ShadowBinder.setCallingIdentityForCurrentThread(
                ShadowBinder.CallingIdentity.newBuilder().setUid(UID).build());
        try {
            return RuntimeEnvironment.getApplication().getContentResolver()
                    .call(Uri.parse("content://" + authority), method, null, bundle);
        } finally {
            ShadowBinder.setCallingIdentityForCurrentThread(app);
        }
    }

    /** What the two providers share: they answer call() only. */
    /** A provider that answers only what it overrides (the picker's too). */
    public abstract static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** content://com.qi.qi_agent.plugins: "definitions" answers {"json": the definitions it holds}. */
    public static final class Plugins extends Provider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if (!method.equals("definitions")) throw new IllegalArgumentException("unknown method " + method);
            try {
                String path = System.getProperty("qi.agent.definitions");
                String text;
                if (path != null) {
                    text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
                } else {
                    try (InputStream in = QiAgent.class.getResourceAsStream("qi-agent-definitions.json")) {
                        text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
                Bundle answer = new Bundle();
                answer.putString("json", new JSONArray(text).toString());
                return answer;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * content://com.qi.qi_agent.ai: "record" stores the record and answers {"json": its id, the
     * conversation's record count and the text lengths}, or {"error": ...} when it is empty.
     */
    public static final class Ai extends Provider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if (!method.equals("record")) throw new IllegalArgumentException("unknown method " + method);
            Bundle answer = new Bundle();
            String conversation = extras.getString("conversation", "");
            String userText = extras.getString("userText", "");
            String reply = extras.getString("reply", "");
            String message = extras.getString("message", "");
            if (userText.isEmpty() && reply.isEmpty() && message.isEmpty()) {
                answer.putString("error", "AI 记录为空");
                return answer;
            }
            records.add(new Bundle(extras));
            int count = 0;
            for (Bundle record : records) {
                if (conversation.equals(record.getString("conversation", ""))) count++;
            }
            try {
                answer.putString("json", new JSONObject().put("id", records.size()).put("conversation", conversation)
                        .put("count", count).put("userTextLength", userText.length())
                        .put("replyLength", reply.length()).put("messageLength", message.length()).toString());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return answer;
        }
    }
}
