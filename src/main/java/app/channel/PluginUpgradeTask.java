/*
 * Performs one of three jobs chosen by mode on the given activity: mode 0 reloads stored plugins
 * that were enabled, mode 1 pulls a newer build of the agent package from its content provider and
 * installs it as a stored plugin, and any other mode reports the activity as fully drawn. Modes 0
 * and 1 need a MainActivity and report load or upgrade failures through addLog; the default case
 * returns null rather than Unit.
 */
package app.channel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.fragment.app.G_2;

import com.qi.qi_qwx_client.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import checks.Checks;
import files.FileUtilsKt;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class PluginUpgradeTask implements Function0<Unit> {
    public final int mode;
    public final Activity activity;

    public PluginUpgradeTask(Activity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public final Unit invoke() {
        switch (this.mode) {
            case 0: {
                // Loads again every plugin APK that is marked as enabled.
                int index = MainActivity.DEFAULT_INDEX;
                MainActivity mainActivity = (MainActivity) this.activity;
                SharedPreferences preferences = mainActivity.getSharedPreferences("qi_qwx_prefs", Context.MODE_PRIVATE);
                // listFiles returns null when the directory is missing or unreadable, which skips
                // the restore.
                File[] files = mainActivity.getPluginsDir().listFiles();
                if (files != null) {
                    ArrayList<File> apkFiles = new ArrayList<>();
                    for (File file : files) {
                        // The .apk test ignores case through Locale.ROOT, so a name like Tool.APK
                        // is included.
                        if (file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(".apk")) {
                            apkFiles.add(file);
                        }
                    }
                    for (File file : apkFiles) {
                        // Files with no stored flag count as disabled.
                        if (preferences.getBoolean("plugin-enabled:" + file.getAbsolutePath(), false)) {
                            try {
                                mainActivity.loadPlugin(file);
                            } catch (Exception e) {
                                String message = e.getMessage();
                                if (message == null) {
                                    message = e.getClass().getSimpleName();
                                }
                                // A plugin that fails to load is remembered with its error and has
                                // its flag turned off, so later restores skip it until it is
                                // enabled again.
                                mainActivity.pendingPlugins.put(file.getAbsolutePath(), message);
                                preferences.edit()
                                        .putBoolean("plugin-enabled:" + file.getAbsolutePath(), false).apply();
                                mainActivity.addLog(file.getName() + " 恢复失败：" + message);
                            }
                        }
                    }
                }
                return Unit.INSTANCE;
            }
            case 1: {
                // Replaces the stored QI-Agent plugin when the installed QI-Agent app has a newer version code.
                int index = MainActivity.DEFAULT_INDEX;
                MainActivity mainActivity = (MainActivity) this.activity;
                try {
                    Object packageInfo;
                    try {
                        // getPackageInfo throws when the package is not installed; the failure is
                        // wrapped and turned into null, which ends the task quietly.
                        packageInfo = mainActivity.getPackageManager().getPackageInfo("com.qi.qi_agent", PackageManager.GET_META_DATA);
                    } catch (Throwable t) {
                        packageInfo = ResultKt.createFailure(t);
                    }
                    PackageInfo installedInfo = (PackageInfo) (packageInfo instanceof Result.Failure ? null : packageInfo);
                    if (installedInfo == null) {
                        return Unit.INSTANCE;
                    }
                    long installedVersion = installedInfo.getLongVersionCode();

                    // Newest stored QI-Agent plugin by modification time.
                    File latest = null;
                    File[] files = mainActivity.getPluginsDir().listFiles();
                    if (files != null) {
                        ArrayList<File> agentFiles = new ArrayList<>();
                        for (File candidate : files) {
                            // Unlike mode 0, this match is case-sensitive on both the prefix and
                            // the .apk suffix.
                            if (candidate.isFile() && StringsKt.startsWith(candidate.getName(), "QI-Agent-", false)
                                    && candidate.getName().endsWith(".apk")) {
                                agentFiles.add(candidate);
                            }
                        }
                        long latestModified = 0L;
                        for (File candidate : agentFiles) {
                            long modified = candidate.lastModified();
                            // The strict comparison keeps the first file found when two share a
                            // modification time.
                            if (latest == null || latestModified < modified) {
                                latest = candidate;
                                latestModified = modified;
                            }
                        }
                    }
                    // Stays 0 when no stored copy exists or its archive cannot be parsed, so any
                    // installed version above 0 triggers an upgrade.
                    long storedVersion = 0L;
                    if (latest != null) {
                        PackageInfo storedInfo = mainActivity.getPackageManager()
                                .getPackageArchiveInfo(latest.getAbsolutePath(), PackageManager.GET_META_DATA);
                        if (storedInfo != null) {
                            storedVersion = storedInfo.getLongVersionCode();
                        }
                    }
                    // Example: installed 12 and stored 12 stop here; installed 13 and stored 12 go
                    // on to fetch the new build.
                    if (installedVersion <= storedVersion) {
                        return Unit.INSTANCE;
                    }

                    SharedPreferences preferences = mainActivity.getSharedPreferences("qi_qwx_prefs", Context.MODE_PRIVATE);
                    boolean enabled;
                    if (latest != null) {
                        // The new copy inherits the enabled flag of the newest stored copy,
                        // defaulting to enabled when that file has no flag or nothing is stored.
                        enabled = preferences.getBoolean("plugin-enabled:" + latest.getAbsolutePath(), true);
                    } else {
                        enabled = true;
                    }
                    Uri uri = Uri.parse("content://com.qi.qi_agent.artifact/apk");
                    // The download goes to a temporary file in the cache directory first, so the
                    // plugins directory is only written after all checks pass.
                    File tempFile = File.createTempFile("qi-agent-sync-", ".apk", mainActivity.getCacheDir());
                    try {
                        InputStream input = mainActivity.getContentResolver().openInputStream(uri);
                        if (input == null) {
                            throw new IOException("QI-Agent 未提供插件 APK");
                        }
                        try {
                            FileOutputStream output = new FileOutputStream(tempFile);
                            try {
                                // Copies the provider's stream with an 8192-byte buffer.
                                ByteStreamsKt.copyTo(input, output, 8192);
                            } catch (Throwable t) {
                                // closeFinally closes the stream and, if closing also fails, keeps
                                // t as the main error.
                                CloseableKt.closeFinally(output, t);
                                throw t;
                            }
                            CloseableKt.closeFinally(output, null);
                        } catch (Throwable t) {
                            CloseableKt.closeFinally(input, t);
                            throw t;
                        }
                        CloseableKt.closeFinally(input, null);

                        // Accepts only sizes from 1 byte up to 62914560 bytes (60 MiB); an empty
                        // download fails here.
                        if (tempFile.length() <= 0L || tempFile.length() > 62914560L) {
                            throw new IOException("QI-Agent 插件大小无效");
                        }
                        // The signature is checked before the archive is parsed, and the package
                        // name and host signature are checked after, so a file failing any check
                        // never reaches the plugins directory.
                        mainActivity.verifyPluginSignature(tempFile);
                        PackageInfo archiveInfo = mainActivity.getPackageManager()
                                .getPackageArchiveInfo(tempFile.getAbsolutePath(), PackageManager.GET_META_DATA);
                        if (archiveInfo == null) {
                            throw new IOException("无法解析 QI-Agent 插件");
                        }
                        if (!Checks.areEqual(archiveInfo.packageName, "com.qi.qi_agent")) {
                            throw new IOException("插件包名不是 QI-Agent");
                        }
                        mainActivity.verifyHostSignature(mainActivity.readPluginPackage(tempFile), tempFile);
                        String versionName = archiveInfo.versionName;
                        if (versionName == null) {
                            versionName = "unknown";
                        }
                        File pluginsDir = mainActivity.getPluginsDir();
                        // Any character outside letters, digits, dot, underscore and hyphen
                        // becomes an underscore, e.g. 2.1 beta/3 becomes 2.1_beta_3, which keeps
                        // the name inside pluginsDir.
                        String safeVersion = Pattern.compile("[^0-9A-Za-z._-]").matcher(versionName).replaceAll("_");
                        File target = new File(pluginsDir, "QI-Agent-" + safeVersion + ".apk");

                        // Unloads and removes every other stored QI-Agent plugin.
                        File[] oldFiles = mainActivity.getPluginsDir().listFiles();
                        if (oldFiles != null) {
                            for (File oldFile : oldFiles) {
                                // This match does not require the .apk suffix, so any file with
                                // the prefix is unloaded and deleted; the target path itself is
                                // skipped and written by the copy below.
                                if (oldFile.isFile() && StringsKt.startsWith(oldFile.getName(), "QI-Agent-", false)
                                        && !Checks.areEqual(oldFile.getAbsolutePath(), target.getAbsolutePath())) {
                                    mainActivity.unloadPlugin(oldFile);
                                    oldFile.delete();
                                }
                            }
                        }
                        FileUtilsKt.copyFile(tempFile, target);
                        // The flag is stored under the new path, because flags are keyed by
                        // absolute path and the old files are gone.
                        preferences.edit().putBoolean("plugin-enabled:" + target.getAbsolutePath(), enabled).apply();
                        if (enabled) {
                            mainActivity.loadPlugin(target);
                        }
                        mainActivity.addLog("QI-Agent 已自动升级到 " + versionName);
                    } catch (Throwable t) {
                        // On any failure after the temp file exists, it is deleted and the error
                        // is rethrown to the outer catch, which logs exceptions.
                        tempFile.delete();
                        throw t;
                    }
                    tempFile.delete();
                    return Unit.INSTANCE;
                } catch (Exception e) {
                    String message = e.getMessage();
                    if (message == null) {
                        message = e.getClass().getSimpleName();
                    }
                    mainActivity.addLog("QI-Agent 自动升级失败：".concat(message));
                    return Unit.INSTANCE;
                }
            }
            // This case casts activity to G_2, so another activity type throws ClassCastException.
            default:
                ((G_2) this.activity).reportFullyDrawn();
                return null;
        }
    }
}
