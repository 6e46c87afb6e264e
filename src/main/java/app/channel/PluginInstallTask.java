/*
 * Installs a QI-Agent plugin or runs the periodic tick of every enabled plugin, chosen by the kind
 * set in the constructor and carried out when invoke is called, with UI work posted back through
 * runOnUiThread. Installing takes either a non-blank JSON manifest, saved as a .qip file in the
 * plugins directory, or, when the string is blank, an APK read from a content provider, checked,
 * copied into the plugins directory and loaded. Both paths record each plugin file's enabled flag
 * in qi_qwx_prefs under "plugin-enabled:" plus its absolute path. The tick path reads those flags
 * to decide which APKs to run.
 */
package app.channel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.qi.qi_qwx_client.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

import files.FileUtilsKt;

import kotlin.Unit;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

/**
 * Runs as a Kotlin Function0, so callers can hand it to any API that takes a no-argument lambda;
 * invoke does all the work and returns Unit.
 */
public final class PluginInstallTask implements Function0<Unit> {
    /**
     * 0 selects installation and any other value selects the tick run; the two constructors set it
     * to 0 or 1.
     */
    public final int kind;
    /**
     * Holds the manifest String when kind is 0 and the MethodChannel.Result to answer when kind is
     * 1; invoke casts it to match, so a mismatched pair would fail with ClassCastException.
     */
    public final Object argument;
    /**
     * Supplies the plugins directory, preferences, loaded-plugin map and UI thread used by both
     * branches.
     */
    public final MainActivity activity;

    /**
     * Builds a tick task whose collected reply messages, or error, are delivered to the given
     * result.
     */
    public PluginInstallTask(MainActivity mainActivity, MethodChannel.Result result) {
        this.kind = 1;
        this.activity = mainActivity;
        this.argument = result;
    }

    @Override
    public final Unit invoke() {
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0: {
                // A blank or whitespace-only string means there is no manifest, which selects the
                // APK path below.
                String json = (String) this.argument;
                int defaultIndex = MainActivity.DEFAULT_INDEX;
                File tempFile = null;
                try {
                    // A JSON manifest is stored as a .qip plugin file
                    if (!StringsKt.isBlank(json)) {
                        JSONObject object = new JSONObject(json);
                        MainActivity.validateQipFeatures(object);
                        String id = object.optString("id");
                        checks.Checks.checkNotNullExpressionValue("optString(...)", id);
                        // Every character outside ASCII letters, digits, dot, underscore and
                        // hyphen becomes an underscore, so the id cannot add path separators; for
                        // example "my plugin/1" becomes "my_plugin_1".
                        Pattern pattern = Pattern.compile("[^A-Za-z0-9._-]");
                        checks.Checks.checkNotNullExpressionValue("compile(...)", pattern);
                        String safeId = pattern.matcher(id).replaceAll("_");
                        checks.Checks.checkNotNullExpressionValue("replaceAll(...)", safeId);
                        // Keeps at most 80 characters; an empty result falls back to the current
                        // time in milliseconds so the file name is never empty.
                        String shortId = StringsKt.take(safeId, 80);
                        String fileId = shortId.length() == 0 ? String.valueOf(System.currentTimeMillis()) : shortId;
                        // The name gets the same sanitising and 80-character cut, with "QI-Agent"
                        // used when the result is empty; name "Demo" with id "my_plugin_1" yields
                        // Demo-my_plugin_1.qip.
                        String name = object.optString("name", "QI-Agent \u63d2\u4ef6");
                        checks.Checks.checkNotNullExpressionValue("optString(...)", name);
                        Pattern namePattern = Pattern.compile("[^A-Za-z0-9._-]");
                        checks.Checks.checkNotNullExpressionValue("compile(...)", namePattern);
                        String safeName = namePattern.matcher(name).replaceAll("_");
                        checks.Checks.checkNotNullExpressionValue("replaceAll(...)", safeName);
                        String shortName = StringsKt.take(safeName, 80);
                        String fileName = shortName.length() == 0 ? "QI-Agent" : shortName;
                        File pluginDirectory = activity.getPluginsDir();
                        String pluginFileName = fileName + "-" + fileId + ".qip";
                        File pluginFile = new File(pluginDirectory, pluginFileName);
                        // Stored as JSON indented by two spaces; an existing file with the same
                        // name is overwritten.
                        String content = object.toString(2);
                        checks.Checks.checkNotNullExpressionValue("toString(...)", content);
                        FilesKt.writeText(pluginFile, content, kotlin.text.Charsets.UTF_8);
                        // A newly saved manifest starts enabled.
                        activity.getSharedPreferences("qi_qwx_prefs", Context.MODE_PRIVATE).edit()
                                .putBoolean("plugin-enabled:" + pluginFile.getAbsolutePath(), true)
                                .apply();
                        // MainThreadTask kind 2 receives the parsed manifest; returning here skips
                        // the APK path, and the finally block runs with tempFile still null.
                        activity.runOnUiThread(new MainThreadTask(activity, 2, object));
                        return unit;
                    }
                    // Otherwise the plugin APK is read from QI-Agent's content provider
                    Uri uri = Uri.parse("content://com.qi.qi_agent.artifact/apk");
                    // Created in the cache directory so the finally block can delete it whether
                    // installation succeeds or fails.
                    tempFile = File.createTempFile("qi-agent-", ".apk", activity.getCacheDir());
                    InputStream stream = activity.getContentResolver().openInputStream(uri);
                    // openInputStream can return null, which is turned into an IOException so it
                    // is reported like any other failure.
                    if (stream == null) {
                        throw new IOException("QI-Agent \u672a\u63d0\u4f9b\u63d2\u4ef6 APK");
                    }
                    try {
                        checks.Checks.checkNotNullExpressionValue("element", tempFile);
                        // The nested try blocks close the output and then the input stream,
                        // handing any copy failure to closeFinally so a close error does not
                        // replace it.
                        FileOutputStream output = new FileOutputStream(tempFile);
                        try {
                            ByteStreamsKt.copyTo(stream, output, 8192);
                        } catch (Throwable e) {
                            CloseableKt.closeFinally(output, e);
                            throw e;
                        }
                        CloseableKt.closeFinally(output, null);
                    } catch (Throwable e) {
                        CloseableKt.closeFinally(stream, e);
                        throw e;
                    }
                    CloseableKt.closeFinally(stream, null);
                    // Rejects an empty copy and anything over 62914560 bytes (60 MiB) before any
                    // parsing.
                    if (tempFile.length() <= 0L || tempFile.length() > 62914560L) {
                        throw new IOException("QI-Agent \u63d2\u4ef6 APK \u5927\u5c0f\u65e0\u6548");
                    }
                    // Checks run in order: plugin signature, archive parse, package name, then
                    // host signature; a failure throws before anything in the plugins directory
                    // has changed.
                    activity.verifyPluginSignature(tempFile);
                    // A null result means the archive could not be parsed as a package.
                    PackageInfo packageArchiveInfo = activity.getPackageManager()
                            .getPackageArchiveInfo(tempFile.getAbsolutePath(), PackageManager.GET_META_DATA);
                    if (packageArchiveInfo == null) {
                        throw new IOException("\u65e0\u6cd5\u89e3\u6790 QI-Agent \u63d2\u4ef6");
                    }
                    if (!checks.Checks.areEqual(packageArchiveInfo.packageName, "com.qi.qi_agent")) {
                        throw new IOException("\u63d2\u4ef6\u5305\u540d\u4e0d\u662f QI-Agent");
                    }
                    activity.verifyHostSignature(activity.readPluginPackage(tempFile), tempFile);
                    String versionName = packageArchiveInfo.versionName;
                    // Uses the archive's version, or "unknown" when absent, sanitised like the
                    // manifest fields but without a length cut; "1.2 beta" gives
                    // QI-Agent-1.2_beta.apk.
                    String version = versionName == null ? "unknown" : versionName;
                    File pluginDirectory = activity.getPluginsDir();
                    Pattern pattern = Pattern.compile("[^0-9A-Za-z._-]");
                    checks.Checks.checkNotNullExpressionValue("compile(...)", pattern);
                    String safeVersion = pattern.matcher(version).replaceAll("_");
                    checks.Checks.checkNotNullExpressionValue("replaceAll(...)", safeVersion);
                    String targetName = "QI-Agent-" + safeVersion + ".apk";
                    File target = new File(pluginDirectory, targetName);
                    SharedPreferences sharedPreferences = activity.getSharedPreferences("qi_qwx_prefs", Context.MODE_PRIVATE);
                    // The newest installed QI-Agent APK decides whether the new one starts enabled
                    File[] files = activity.getPluginsDir().listFiles();
                    File latestApk;
                    if (files != null) {
                        // Candidates are regular files whose names start with QI-Agent- and end in
                        // .apk.
                        ArrayList candidates = new ArrayList<>();
                        for (File file : files) {
                            if (file.isFile()) {
                                String name = file.getName();
                                checks.Checks.checkNotNullExpressionValue("getName(...)", name);
                                if (StringsKt.startsWith(name, "QI-Agent-", false)) {
                                    String name1 = file.getName();
                                    checks.Checks.checkNotNullExpressionValue("getName(...)", name1);
                                    if (name1.endsWith(".apk")) {
                                        candidates.add(file);
                                    }
                                }
                            }
                        }
                        // Picks the candidate with the largest lastModified; on a tie the earlier
                        // one in listing order is kept.
                        Iterator iterator = candidates.iterator();
                        Object newest;
                        if (!iterator.hasNext()) {
                            newest = null;
                        } else {
                            newest = iterator.next();
                            if (iterator.hasNext()) {
                                long newestModified = ((File) newest).lastModified();
                                do {
                                    Object next = iterator.next();
                                    long modified = ((File) next).lastModified();
                                    if (newestModified < modified) {
                                        newest = next;
                                        newestModified = modified;
                                    }
                                } while (iterator.hasNext());
                            }
                        }
                        latestApk = (File) newest;
                    } else {
                        latestApk = null;
                    }
                    // The new APK inherits the newest existing APK's flag, defaulting to true when
                    // no flag is stored or no earlier APK exists, so a disabled QI-Agent stays
                    // disabled across updates.
                    boolean enabled;
                    if (latestApk != null) {
                        enabled = sharedPreferences.getBoolean("plugin-enabled:" + latestApk.getAbsolutePath(), true);
                    } else {
                        enabled = true;
                    }
                    // Older QI-Agent files are unloaded, disabled and removed
                    File[] oldFiles = activity.getPluginsDir().listFiles();
                    if (oldFiles != null) {
                        for (File file : oldFiles) {
                            if (file.isFile()) {
                                String name = file.getName();
                                checks.Checks.checkNotNullExpressionValue("getName(...)", name);
                                // Matches any file with the QI-Agent- prefix whatever its
                                // extension, but spares a file already at the target path, so
                                // reinstalling the same version leaves that file in place.
                                if (StringsKt.startsWith(name, "QI-Agent-", false)
                                        && !checks.Checks.areEqual(file.getAbsolutePath(), target.getAbsolutePath())) {
                                    activity.unloadPlugin(file);
                                    sharedPreferences.edit()
                                            .putBoolean("plugin-enabled:" + file.getAbsolutePath(), false).apply();
                                    file.delete();
                                }
                            }
                        }
                    }
                    // The copy comes after cleanup; the flag is then stored for the new path and
                    // the plugin is loaded only when enabled.
                    FileUtilsKt.copyFile(tempFile, target);
                    sharedPreferences.edit()
                            .putBoolean("plugin-enabled:" + target.getAbsolutePath(), enabled).apply();
                    if (enabled) {
                        activity.loadPlugin(target);
                    }
                    // Refreshes the plugin list on the UI thread once installation has finished.
                    activity.runOnUiThread(new PluginRefreshTask(0, activity));
                } catch (Exception e) {
                    // Any Exception from the steps above is logged and handed to MainThreadTask
                    // kind 3 on the UI thread.
                    Log.e("qi_qwx_plugin", "QI-Agent auto install failed", e);
                    activity.runOnUiThread(new MainThreadTask(activity, 3, e));
                } finally {
                    // Removes the temporary APK on both success and failure; the copy in the
                    // plugins directory is a separate file.
                    if (tempFile != null) {
                        tempFile.delete();
                    }
                }
                return unit;
            }
            default: {
                MethodChannel.Result result = (MethodChannel.Result) this.argument;
                int defaultIndex = MainActivity.DEFAULT_INDEX;
                // Collects reply messages from all plugins into one list that is answered once.
                ArrayList list = new ArrayList<>();
                SharedPreferences sharedPreferences = activity.getSharedPreferences("qi_qwx_prefs", Context.MODE_PRIVATE);
                try {
                    File[] files = activity.getPluginsDir().listFiles();
                    if (files != null) {
                        ArrayList<File> enabledApks = new ArrayList<>();
                        for (File file : files) {
                            if (file.isFile()) {
                                String name = file.getName();
                                checks.Checks.checkNotNullExpressionValue("getName(...)", name);
                                String lowerName = name.toLowerCase(Locale.ROOT);
                                checks.Checks.checkNotNullExpressionValue("toLowerCase(...)", lowerName);
                                // The extension match ignores case, and a file with no stored flag
                                // counts as disabled, unlike installation, which defaults to
                                // enabled.
                                if (lowerName.endsWith(".apk") && sharedPreferences.getBoolean("plugin-enabled:"
                                        + file.getAbsolutePath(), false)) {
                                    enabledApks.add(file);
                                }
                            }
                        }
                        // Runs the onTick method of each enabled plugin
                        for (File file : enabledApks) {
                            try {
                                // Reuses a plugin already loaded under this absolute path and
                                // loads it only on first use.
                                PluginHandle plugin = (PluginHandle) activity.loadedPlugins.get(file.getAbsolutePath());
                                if (plugin == null) {
                                    plugin = activity.loadPlugin(file);
                                }
                                Method method = MainActivity.findMethod(plugin.instance.getClass(), "onTick");
                                // Plugins without an onTick method are skipped without a log
                                // entry.
                                if (method == null) {
                                    continue;
                                }
                                // onTick is called with an empty argument map, and its return
                                // value is converted into reply messages for this plugin.
                                list.addAll(MainActivity.toReplyMessages(plugin,
                                        activity.invokePluginMethod(method, plugin.instance, collections.NoArgs.EMPTY_MAP)));
                            } catch (Exception e) {
                                // One plugin's failure is logged with its file name and the
                                // exception message, or the class name when the message is null,
                                // and the loop continues with the rest.
                                String name = file.getName();
                                String message = e.getMessage();
                                if (message == null) {
                                    message = e.getClass().getSimpleName();
                                }
                                activity.addLog(name + " \u5b9a\u65f6\u4efb\u52a1\u5931\u8d25\uff1a" + message);
                            }
                        }
                    }
                    // Answers the channel on the UI thread with every collected message, which may
                    // be an empty list.
                    activity.runOnUiThread(new ResultReplier(result, list, 1));
                } catch (Exception e) {
                    // A failure outside the per-plugin loop, such as from listing the directory,
                    // answers with an error instead, and messages collected so far are dropped.
                    activity.runOnUiThread(new ErrorReporter(result, e, 4));
                }
                return unit;
            }
        }
    }

    /**
     * Builds an install task; a blank str selects the APK path.
     */
    public PluginInstallTask(String str, MainActivity mainActivity) {
        this.kind = 0;
        this.argument = str;
        this.activity = mainActivity;
    }
}
