/*
 * Runs one of two plugin jobs chosen by kind and always replies to the Flutter result on the UI
 * thread. Kind 0 validates a plugin file already on disk. It locks the file read-only, reads its
 * package info, verifies the signature, and reads its manifest. It then scans the dex entries,
 * counting them and checking whether the manifest's main class is present, and passes the results
 * to ApkValidationReplyTask. Any other kind imports an .apk or .qip file from a content Uri into
 * the plugins directory. The file gets a sanitized, timestamped name and is locked read-only; a
 * .qip is also validated as JSON. The path, original name and size are then sent back through
 * UiTask. Failures become PLUGIN_VALIDATE or PLUGIN_IMPORT errors.
 */
package app.channel;

import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import com.qi.qi_qwx_client.MainActivity;

import dalvik.system.DexFile;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

import files.FileUtilsKt;

import kotlin.Unit;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class PluginScanner implements Function0<Unit> {
	public final int kind;
    /**
     * Must be a File for kind 0 and a Uri for any other kind. The branches cast it without
     * checking.
     */
    public final Comparable input;
	public final MainActivity activity;
    public final MethodChannel.Result result;

	public PluginScanner(Comparable input, MainActivity mainActivity, MethodChannel.Result result, int kind) {
        this.kind = kind;
        this.input = input;
		this.activity = mainActivity;
        this.result = result;
    }

	@Override
	public final Unit invoke() {
		Comparable target = this.input;
		MainActivity activity = this.activity;
        Unit unit = Unit.INSTANCE;
        MethodChannel.Result result = this.result;
        switch (this.kind) {
            case 0: {
				File file = (File) target;
				try {
					// The lock is attempted only when the file is writable, so an already
					// read-only file passes. A failed setReadOnly aborts validation.
					if (file.canWrite() && !file.setReadOnly()) {
						throw new IOException("无法锁定插件文件");
					}
					// Each of these calls can throw, and the failure ends in the PLUGIN_VALIDATE
					// reply. The dex file is opened only after all three succeed.
					PackageInfo packageInfo = activity.readPluginPackage(file);
					activity.verifyHostSignature(packageInfo, file);
					PluginDescriptor descriptor = activity.readPluginManifest(file);
					// Mutable holders, because the counter and the flag are updated in the loop
					// and then handed to the reply task.
					Ref.IntRef entryCount = new Ref.IntRef();
					Ref.BooleanRef mainClassFound = new Ref.BooleanRef();
					DexFile dexFile = new DexFile(file.getAbsolutePath());
					try {
						Enumeration<String> entries = dexFile.entries();

						while (entries.hasMoreElements()) {
							String next = entries.nextElement();

							String entryName = next.toString();
							String mainClassName = descriptor.mainClass;
							// Dex entry names use dots, so the manifest's slash form is converted
							// first. For example, "com/x/Main" becomes "com.x.Main" before the
							// comparison.
							String strReplace = mainClassName.replace('/', '.');
							if (entryName.equals(strReplace)) {
								mainClassFound.element = true;
							}
							// Counts every entry, whether or not it matches the main class.
							entryCount.element++;
						}
					} finally {
						// Closed in finally so the dex file is released even if enumeration
						// throws.
						dexFile.close();
					}
					activity.runOnUiThread(new ApkValidationReplyTask(result, packageInfo, entryCount, descriptor, mainClassFound, 2));
				} catch (Exception e) {
                    Exception exception = e;
                    // Kind 5 maps to the "PLUGIN_VALIDATE" error code.
                    activity.runOnUiThread(new ErrorReporter(result, exception, 5));
                }
                return unit;
            }
            default: {
				Uri uri = (Uri) target;
				try {
					Ref.ObjectRef name = new Ref.ObjectRef();
					String lastPathSegment = uri.getLastPathSegment();
					// The name starts as the Uri's last path segment, or "plugin.apk" when there
					// is none. A non-null display name from the content resolver then replaces it.
					name.element = lastPathSegment == null ? "plugin.apk" : lastPathSegment;
					Cursor cursorQuery = activity.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
					if (cursorQuery != null) {
						try {
							// An empty cursor or a missing display-name column keeps the fallback
							// name.
							if (cursorQuery.moveToFirst()) {
								int columnIndex = cursorQuery.getColumnIndex("_display_name");
								if (columnIndex >= 0) {
									String string = cursorQuery.getString(columnIndex);
									name.element = string == null ? (String) name.element : string;
								}
							}
						} catch (Throwable th) {
							try {
								throw th;
							} finally {
								CloseableKt.closeFinally(cursorQuery, th);
							}
						}
						CloseableKt.closeFinally(cursorQuery, null);
					}
					String str2 = (String) name.element;
					Locale locale = Locale.ROOT;
					String lowerCase = str2.toLowerCase(locale);
					// Only the unsanitized name decides acceptance, ignoring case: "X.QIP" passes
					// and "x.zip" falls through to the rejection below.
					if (lowerCase.endsWith(".apk") || lowerCase.endsWith(".qip")) {
						String fileName = (String) name.element;
						Pattern pattern = Pattern.compile("[^A-Za-z0-9._-]");
						// Same sanitizing as the downloader. An unsafe name such as "my
						// plugin.apk" becomes "my_plugin.apk", cut to 120 characters, and an empty
						// result becomes "plugin.apk".
						String safeName = pattern.matcher(fileName).replaceAll("_");
						String truncatedName = StringsKt.take(safeName, 120);

						String name2 = truncatedName.length() == 0 ? "plugin.apk" : truncatedName;

						// The millisecond prefix keeps repeated imports of the same name from
						// overwriting each other.
						File pluginFile = new File(activity.getPluginsDir(), System.currentTimeMillis() + "-" + name2);
						InputStream input = activity.getContentResolver().openInputStream(uri);
						// openInputStream can return null for a provider that has no data, which
						// is reported as a read failure.
						if (input == null) {
							throw new IOException("无法读取插件文件");
						}

						try {
							FileOutputStream output = new FileOutputStream(pluginFile);
							try {
								// Copies with a 128 KiB buffer. Output is closed first, then
								// input.
								ByteStreamsKt.copyTo(input, output, 131072);
							} catch (Throwable th2) {
								try {
									throw th2;
								} finally {
									CloseableKt.closeFinally(output, th2);
								}
							}
							CloseableKt.closeFinally(output, null);
						} catch (Throwable th3) {
							try {
								throw th3;
							} finally {
								CloseableKt.closeFinally(input, th3);
							}
						}
						CloseableKt.closeFinally(input, null);
						// The copy is locked read-only before any further checks.
						if (!pluginFile.setReadOnly()) {
							throw new IOException("无法锁定插件文件");
						}

						String lowerCase2 = ((String) name.element).toLowerCase(locale);
						// Only .qip files are parsed, as UTF-8 JSON. A parse error or a rejection
						// by validateQipFeatures ends in the PLUGIN_IMPORT reply.
						if (lowerCase2.endsWith(".qip")) {
							MainActivity.validateQipFeatures(new JSONObject(FileUtilsKt.readText(pluginFile, kotlin.text.Charsets.UTF_8)));
						}

						// The reply carries the original display name, not the sanitized file
						// name, together with the stored file.
						activity.runOnUiThread(new UiTask(result, pluginFile, name));
						return unit;
					}
					throw new IOException("插件必须为 APK 或 QIP");
				} catch (Exception e3) {
                    Exception exception2 = e3;
                    // Kind 3 maps to the "PLUGIN_IMPORT" error code.
                    activity.runOnUiThread(new ErrorReporter(result, exception2, 3));
					return unit;
                }
            }
        }
	}
}
