// The start command's host: launches MainActivity under Robolectric with every stand-in up, then
// plays a session script, one JSON object a line, from a file (the first argument) or stdin, as
// the Flutter screen, Android, the system picker and QI-Agent would. It holds no app logic.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;

import com.qi.qi_qwx_client.MainActivity;

import io.flutter.plugin.common.MethodCall;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Reads the script one line at a time and, if the first line is not a launch line, launches
 * MainActivity with no extras before playing it. After each line, settle prints only what is new:
 * counters skip Dart calls and toasts already printed, and answered pending calls are removed. The
 * last ok reply of each method is kept so that later arguments can refer to it through toJava.
 */
@RunWith(RobolectricTestRunner.class)
public class Session {
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("session.script", args[0]);
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private MainActivity activity;
    private Dart dart;
    private final List<Dart.Pending> pending = new ArrayList<>();
    /** The last ok reply of each method, for "${method.key}" in later arguments. */
    private final Map<String, Object> replies = new LinkedHashMap<>();
    private int toastsShown;
    private int dartCallsShown;

    @Test
    public void play() throws Exception {
        String script = System.getProperty("session.script", "");
        BufferedReader reader = new BufferedReader(script.isEmpty()
                ? new InputStreamReader(System.in) : new FileReader(script));
        Host.up();
        Host.notes.forEach(System.out::println);
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().isEmpty()) continue;
            JSONObject command = new JSONObject(line);
            if (activity == null && !command.has("launch")) launch(new JSONObject());
            try {
                play(command);
            } catch (RuntimeException e) {
                System.out.println("exception: " + e);
            }
            settle();
        }
        if (activity == null) launch(new JSONObject());
        settle();
    }

    @SuppressWarnings("unchecked")
    private void play(JSONObject command) throws Exception {
        if (command.has("launch")) {
            launch(command.getJSONObject("launch"));
        } else if (command.has("call")) {
            pending.add(dart.send(command.getString("call"), toJava(command.opt("args"), replies)));
        } else if (command.has("pick")) {
            JSONObject pick = command.optJSONObject("pick");
            if (!Picker.answer(activity, pick == null ? null : new File(pick.getString("path")))) {
                System.out.println("pick: no picker is open");
            }
        } else if (command.has("allowInstalls")) {
            if (command.optBoolean("allowInstalls")) PackageInstaller.allowInstalls();
        } else if (command.has("qiAgent")) {
            JSONObject call = command.getJSONObject("qiAgent");
            try {
                Bundle bundle = QiAgent.callApp(call.getString("method"), (Map<String, ?>) toJava(call.optJSONObject("extras"), replies));
                Map<String, Object> values = new LinkedHashMap<>();
                for (String key : bundle.keySet()) values.put(key, bundle.get(key));
                System.out.println("qiAgent " + call.getString("method") + " -> " + json(values));
            } catch (Exception e) { // the app's provider may throw a checked exception, e.g. ConnectException
                System.out.println("qiAgent " + call.getString("method") + " -> " + e);
            }
        } else if (command.has("newIntent")) {
            Intent intent = intent(command.getJSONObject("newIntent"));
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onNewIntent",
                    ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        } else {
            System.out.println("unknown line: " + command);
        }
    }

    private void launch(JSONObject launch) {
        Host.setDebuggable(launch.optBoolean("debuggable"));
        activity = Host.launch(intent(launch));
        dart = new Dart(activity);
    }

    private static Intent intent(JSONObject spec) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(
                new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class));
        JSONObject extras = spec.optJSONObject("extras");
        if (extras == null) return intent;
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.opt(key);
            if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
            else if (value instanceof Integer) intent.putExtra(key, (Integer) value);
            else if (value instanceof Long) intent.putExtra(key, (Long) value);
            else intent.putExtra(key, String.valueOf(value));
        }
        return intent;
    }

    /**
     * Waits for the app's background threads, running the main looper, then prints what came:
     * what the app sent to Dart, replies (a picker's reply comes once the pick line has played),
     * toasts and the activities it started.
     */
    private void settle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 180_000;
        while (appThreadRunning() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (dart != null) {
            List<MethodCall> received = dart.received;
            for (; dartCallsShown < received.size(); dartCallsShown++) {
                MethodCall call = received.get(dartCallsShown);
                System.out.println("dart <- " + call.method + " " + json(call.arguments));
            }
        }
        for (Iterator<Dart.Pending> calls = pending.iterator(); calls.hasNext(); ) {
            Dart.Pending call = calls.next();
            Dart.Reply reply = call.reply;
            if (reply == null) continue;
            calls.remove();
            if (reply.kind.equals("ok")) replies.put(call.method, reply.value);
            if (reply.kind.equals("ok")) System.out.println(call.method + " -> ok " + json(reply.value));
            else if (reply.kind.equals("error")) System.out.println(call.method + " -> error " + reply.code + ": " + reply.message);
            else System.out.println(call.method + " -> notImplemented");
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            Object shadow = Shadow.extract(toasts.get(toastsShown));
            System.out.println("toast: " + ReflectionHelpers.getField(shadow, "text"));
        }
        Intent started;
        while (activity != null && (started = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("started: " + started.getAction() + " " + started.getData());
        }
    }

    private static boolean appThreadRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getName().startsWith("qi-")) return true;
        }
        return false;
    }

    /**
     * JSON values as Flutter's standard codec hands them to Java; {"$base64": ...} is byte[], and
     * a string "${method.key}" is the key's value in that method's last reply (a list's first).
     */
    static Object toJava(Object value, Map<String, Object> replies) {
        if (value == null || value == JSONObject.NULL) return null;
        Matcher reference = REFERENCE.matcher(value.toString());
        if (value instanceof String && reference.matches()) {
            Object reply = replies.get(reference.group(1));
            if (reply instanceof List && !((List<?>) reply).isEmpty()) reply = ((List<?>) reply).get(0);
            return reply instanceof Map ? ((Map<?, ?>) reply).get(reference.group(2)) : null;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (object.length() == 1 && object.has("$base64")) {
                return Base64.getDecoder().decode(object.optString("$base64"));
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.opt(key), replies));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(toJava(array.opt(i), replies));
            return list;
        }
        return value;
    }

    private static final Pattern REFERENCE = Pattern.compile("\\$\\{(\\w+)\\.(\\w+)}");

    static String json(Object value) {
        if (value instanceof byte[]) return "{\"$base64\":" + JSONObject.quote(Base64.getEncoder().encodeToString((byte[]) value)) + "}";
        Object wrapped = JSONObject.wrap(value);
        if (wrapped == null) return "null";
        if (wrapped instanceof String) return JSONObject.quote((String) wrapped).replace("\\/", "/");
        return String.valueOf(wrapped).replace("\\/", "/");
    }
}
