/*
 * Hosts the Flutter UI and acts as the native side of the "qi_qwx/native" method channel: a
 * PluginMethodHandler takes channel calls and calls back into the public methods here, while named
 * background threads restore plugins, sync and auto-install. Plugins come in two forms. APK files
 * under filesDir/plugins are checked against the host's signing certificates, loaded from memory
 * through InMemoryDexClassLoader and driven by reflection. JSON .qip projects instead have their
 * trigger/reply features matched against message text. Loaded APK plugins are kept in
 * loadedPlugins keyed by absolute path, and every plugin's enabled flag is stored in shared
 * preferences under "plugin-enabled:" plus that path. Picker results go back to Dart through
 * pending Result fields, and cloud requests and update installs use a TLS context that combines a
 * bundled CA with the system roots, plus signature checks.
 */
package com.qi.qi_qwx_client

import app.channel.CombinedTrustManager
import app.channel.DownloadProgressTask
import app.channel.PluginHandle as LoadedPlugin
import app.channel.PluginDescriptor
import app.channel.PluginInstallTask
import app.channel.PluginMethodHandler
import app.channel.PluginToggleTask
import app.channel.PluginUpgradeTask
import app.channel.SecurePreferences
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Base64
import android.util.Log
import androidx.core.content.FileProvider
import dalvik.system.InMemoryDexClassLoader
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.IOException
import java.lang.reflect.Method
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import java.util.zip.ZipFile
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : FlutterActivity() {
    /**
     * Stays null until configureFlutterEngine runs, so nothing can send on the channel before the
     * engine is configured.
     */
    @JvmField var channel: MethodChannel? = null
    /**
     * Concurrent because plugins load and unload on background threads; loadPlugin also
     * synchronizes on this map so its look-up-then-insert cannot run twice for the same path.
     */
    @JvmField val loadedPlugins = ConcurrentHashMap<String, LoadedPlugin>()
    /**
     * Keyed by absolute plugin path like loadedPlugins; loadPlugin removes the entry once that
     * file has loaded successfully.
     */
    @JvmField val pendingPlugins = ConcurrentHashMap<String, Any>()
    /**
     * Holds at most 300 messages; every access in addLog synchronizes on the list itself.
     */
    @JvmField val recentLogs = ArrayList<String>()
    /**
     * Each request code routes its picker result in onActivityResult to its own pending Result
     * field below.
     */
    @JvmField val imagePickRequestCode = 3001
    @JvmField val lexiconPickRequestCode = 3002
    @JvmField val marketPickRequestCode = 3003
    /**
     * Kept until onActivityResult answers it, and set to null before answering so a Result is
     * never replied to twice.
     */
    @JvmField var pendingImageResult: MethodChannel.Result? = null
    @JvmField var pendingLexiconResult: MethodChannel.Result? = null
    @JvmField var pendingMarketResult: MethodChannel.Result? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The channel name must be identical on the Dart side, or calls from either side go
        // nowhere.
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "qi_qwx/native")
        channel?.setMethodCallHandler(PluginMethodHandler(this))
        // Started after the handler is registered, so the restore task runs with a live channel
        // while the UI thread stays free.
        thread(name = "qi-plugin-restore", block = PluginUpgradeTask(this, 0))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Migration runs before storeSyncIntentExtras writes fresh encrypted values, so those new
        // values are not handled as legacy values.
        SecurePreferences.migrateLegacyValues(this)
        storeSyncIntentExtras(intent)
        // Read here because handleAutoInstallIntent removes this extra from the intent on the next
        // line.
        val launchedQipInstaller =
            intent?.getBooleanExtra("qi_agent_auto_install", false) == true
        handleAutoInstallIntent(intent)
        if (!launchedQipInstaller) {
            // Sync is skipped on a launch that exists to auto-install a project.
            thread(name = "qi-agent-sync", block = PluginUpgradeTask(this, 1))
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the activity's intent makes later getIntent calls see this one rather than the
        // launch intent.
        setIntent(intent)
        storeSyncIntentExtras(intent)
        handleAutoInstallIntent(intent)
    }

    // Only debuggable builds accept sync and account settings from launch extras.
    fun storeSyncIntentExtras(intent: Intent?) {
        if (intent == null) return
        // FLAG_DEBUGGABLE is a bit flag, so a zero AND means a release build and nothing is
        // stored.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) return
        val values = linkedMapOf<String, String>()
        // Collects only extras that are present; keys that are absent leave the values already
        // stored untouched.
        fun put(key: String) {
            intent.getStringExtra(key)?.let { values[key] = it }
        }
        put("syncUrl")
        put("syncRoom")
        put("syncToken")
        put("accountBaseUrl")
        put("accountUsername")
        put("qiSessionToken")
        put("qiUser")
        // With no matching extras, no editor is opened and nothing is written.
        if (values.isEmpty()) return
        val editor = getSharedPreferences("qi_qwx_prefs", Context.MODE_PRIVATE).edit()
        values.forEach { (key, value) ->
            SecurePreferences.putEncrypted(editor, key, value)
        }
        // apply writes to disk asynchronously, so a read right after still sees the new values in
        // memory.
        editor.apply()
    }

    fun handleAutoInstallIntent(intent: Intent?) {
        // Comparing with != true also covers a null intent and a missing extra, both of which give
        // no install.
        if (intent?.getBooleanExtra("qi_agent_auto_install", false) != true) return
        // A missing project extra becomes an empty string, which PluginInstallTask receives as it
        // is.
        val project = intent.getStringExtra("qi_agent_qip_project").orEmpty()
        // Both extras are removed before the thread starts, so a redelivered or re-read intent
        // cannot start a second install.
        intent.removeExtra("qi_agent_auto_install")
        intent.removeExtra("qi_agent_qip_project")
        thread(name = "qi-agent-auto-install", block = PluginInstallTask(project, this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == lexiconPickRequestCode) {
            // Read and cleared before any early return, so every path below answers Dart at most
            // once.
            val pending = pendingLexiconResult
            pendingLexiconResult = null
            // Cancelling or returning no URI gives Dart a null success, not an error.
            if (resultCode != Activity.RESULT_OK || data?.data == null) {
                pending?.success(null)
                return
            }
            try {
                val uri = data.data!!
                // The whole file is read into memory; a null stream becomes an IOException that
                // the catch reports as TEXT_READ.
                val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw IOException("无法读取词库文件")
                // Checked after the read; the limit is 2 * 1024 * 1024 = 2,097,152 bytes, so a
                // file one byte larger is rejected.
                if (bytes.size > 2 * 1024 * 1024) throw IOException("词库超过 2 MiB")
                pending?.success(
                    mapOf(
                        "name" to (uri.lastPathSegment ?: "lexicon.txt"),
                        "path" to uri.toString(),
                        "content" to decodeText(bytes)
                    )
                )
            } catch (error: Exception) {
                pending?.error("TEXT_READ", error.message, null)
            }
            return
        }
        if (requestCode == marketPickRequestCode) {
            val pending = pendingMarketResult
            pendingMarketResult = null
            if (resultCode != Activity.RESULT_OK || data?.data == null) {
                pending?.success(null)
                return
            }
            val uri = data.data!!
            // The path segment is only a fallback, because a content URI's last segment may be an
            // opaque id; the display name from the query replaces it when available.
            var name = uri.lastPathSegment ?: "market-item.bin"
            // Remains 0 when the provider reports no size or a null size.
            var size = 0L
            // Unlike the other two pickers, this branch reads no content; it returns only the URI,
            // name and size for later use.
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (nameColumn >= 0) name = cursor.getString(nameColumn) ?: name
                    if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) size = cursor.getLong(sizeColumn)
                }
            }
            pending?.success(mapOf("uri" to uri.toString(), "name" to name, "size" to size))
            return
        }
        // Any other request code is ignored once the superclass has seen it.
        if (requestCode != imagePickRequestCode) return
        val pending = pendingImageResult
        pendingImageResult = null
        if (resultCode != Activity.RESULT_OK || data?.data == null) {
            pending?.success(null)
            return
        }
        try {
            val uri = data.data!!
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IOException("无法读取图片")
            pending?.success(
                mapOf(
                    "name" to (uri.lastPathSegment ?: "android-image.jpg"),
                    "base64" to Base64.encodeToString(bytes, Base64.NO_WRAP)
                )
            )
        } catch (error: Exception) {
            pending?.error("IMAGE_READ", error.message, null)
        }
    }

    /**
     * Once the 301st message is added, the oldest entry at index 0 is dropped, which keeps the
     * newest 300.
     */
    fun addLog(message: String) {
        synchronized(recentLogs) {
            recentLogs.add(message)
            while (recentLogs.size > 300) {
                recentLogs.removeAt(0)
            }
        }
    }

    /**
     * Calls mkdirs every time and returns the File whether or not creation succeeded.
     */
    fun getPluginsDir(): File {
        val dir = File(filesDir, "plugins")
        dir.mkdirs()
        return dir
    }

    /**
     * Canonical paths resolve ".." and symlinks. The added separator means neither a sibling such
     * as "plugins-old/x" nor the plugins directory itself counts as inside; an IOException gives
     * false.
     */
    fun isInsidePluginsDir(file: File): Boolean =
        try {
            file.canonicalPath.startsWith(getPluginsDir().canonicalPath + File.separator)
        } catch (_: IOException) {
            false
        }

    /**
     * Returns "[]" when the provider is missing, the call throws, or the bundle has no "json"
     * string.
     */
    fun queryAgentDefinitions(): String {
        var json = "[]"
        val uri = Uri.parse("content://com.qi.qi_agent.plugins/definitions")
        try {
            contentResolver.call(uri, "definitions", null, null)?.getString("json")?.let { json = it }
        } catch (_: Exception) {
        }
        return json
    }

    // Trusts both the system roots and the bundled cloud CA.
    fun createCloudSslContext(): SSLContext {
        // Initialising with a null KeyStore loads the platform's default trusted roots.
        val systemFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        systemFactory.init(null as KeyStore?)
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        // Loading with null creates an empty in-memory store that holds only the bundled
        // certificates.
        keyStore.load(null, null)
        assets.open("flutter_assets/assets/qi-qwx-cloud-ca.pem").use { stream ->
            CertificateFactory.getInstance("X.509").generateCertificates(stream).forEachIndexed { index, certificate ->
                keyStore.setCertificateEntry("qi-cloud-$index", certificate)
            }
        }
        val cloudFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        cloudFactory.init(keyStore)
        // first() throws NoSuchElementException if a factory has no X509TrustManager.
        val systemManager = systemFactory.trustManagers.filterIsInstance<X509TrustManager>().first()
        val cloudManager = cloudFactory.trustManagers.filterIsInstance<X509TrustManager>().first()
        val trustManagers = arrayOf<TrustManager>(CombinedTrustManager(systemManager, cloudManager))
        // A new context is built on every call, and openCloudConnection makes one for each
        // connection it opens.
        val context = SSLContext.getInstance("TLS")
        context.init(null, trustManagers, null)
        return context
    }

    /**
     * Returns an unconnected, configured connection; the caller writes the body and reads the
     * response.
     */
    fun openCloudConnection(
        address: String,
        method: String,
        token: String,
        platform: String,
        version: String,
        build: Int,
        readTimeout: Int
    ): HttpsURLConnection {
        val url = URL(address)
        // The scheme is checked before the cast below, so a plain HTTP URL fails with a clear
        // IOException rather than a ClassCastException.
        if (url.protocol.lowercase(Locale.ROOT) != "https") {
            throw IOException("云端请求必须使用 HTTPS")
        }
        val connection = url.openConnection() as HttpsURLConnection
        connection.requestMethod = method
        // A 3xx response is returned to the caller as it is, not followed to another host.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15000
        connection.readTimeout = readTimeout
        connection.sslSocketFactory = createCloudSslContext().socketFactory
        connection.setRequestProperty("X-QI-Platform", platform)
        connection.setRequestProperty("X-QI-Version", version)
        connection.setRequestProperty("X-QI-Build", build.toString())
        // Asks the server for an uncompressed body.
        connection.setRequestProperty("Accept-Encoding", "identity")
        // With an empty token, no Authorization header is sent.
        if (token.isNotEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token)
        }
        return connection
    }

    /**
     * Returns normally only if every check passes; each failure throws an IOException, and the
     * checks run in order: package name, signing lineage, version code, then version name.
     */
    fun verifyUpdatePackage(apkFile: File, expectedVersionName: String) {
        val updatePackage = packageManager.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: throw IOException("无法解析更新安装包")
        if (updatePackage.packageName != packageName) {
            throw IOException("更新包应用标识不匹配")
        }
        val hostPackage = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        val hostHistory = signingHistoryHashes(hostPackage)
        val updateHistory = signingHistoryHashes(updatePackage)
        // The update's signing history must contain every hash in the host's history, so an update
        // signed after key rotation is accepted; an empty host history always fails.
        if (hostHistory.isEmpty() || !updateHistory.containsAll(hostHistory)) {
            throw IOException("更新包签名与原应用不一致")
        }
        // The version code must be strictly greater; an equal code is rejected.
        if (updatePackage.longVersionCode <= hostPackage.longVersionCode) {
            throw IOException("更新包版本未高于当前版本")
        }
        // An empty expected name skips this check; a null versionName is compared as "".
        if (expectedVersionName.isNotEmpty() && (updatePackage.versionName ?: "") != expectedVersionName) {
            throw IOException("更新包版本号与发布信息不一致")
        }
    }

    /**
     * Verifies an RSA-SHA256 signature over a fixed prefix plus the lowercased digest, so "AB12"
     * and "ab12" verify the same message.
     */
    fun verifyReleaseSignature(sha256: String, signature: String) {
        val pem = assets.open("flutter_assets/assets/qi-qwx-update-public.pem")
            .bufferedReader(Charsets.US_ASCII)
            .use { it.readText() }
        // Removing the PEM armor and all whitespace leaves the base64 of the X.509
        // SubjectPublicKeyInfo that X509EncodedKeySpec expects.
        val encoded = pem
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace(Regex("\\s+"), "")
        val publicKey = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.decode(encoded, Base64.DEFAULT)))
        val verifier = java.security.Signature.getInstance("SHA256withRSA")
        verifier.initVerify(publicKey)
        verifier.update(("QI-QWX-ARTIFACT-SHA256:" + sha256.lowercase(Locale.ROOT)).toByteArray(Charsets.UTF_8))
        // Base64.decode throws IllegalArgumentException on malformed input, which escapes as that
        // type rather than as an IOException.
        if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
            throw IOException("更新发布签名校验失败")
        }
    }

    fun launchInstaller(result: MethodChannel.Result, apkFile: File) {
        // Without permission to install unknown apps, the user is sent to that settings screen and
        // Dart is told the status; nothing here retries afterwards.
        if (!packageManager.canRequestPackageInstalls()) {
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + packageName)))
            result.success(mapOf("status" to "install_permission_required"))
            return
        }
        // getUriForFile throws IllegalArgumentException if no FileProvider has this authority or
        // if the file is outside its configured paths.
        val uri = FileProvider.getUriForFile(this, packageName + ".updates", apkFile)
        val installIntent = Intent(Intent.ACTION_VIEW)
        installIntent.setDataAndType(uri, "application/vnd.android.package-archive")
        // The installer can read the content URI only through this temporary grant.
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Checked before startActivity, which would otherwise throw ActivityNotFoundException.
        if (installIntent.resolveActivity(packageManager) == null) {
            throw IOException("系统没有可用的 APK 安装器")
        }
        startActivity(installIntent)
        result.success(mapOf("status" to "installer_started"))
    }

    // Replaces older copies of the same plugin package and carries over their enabled state.
    fun installPluginFile(pluginFile: File) {
        // Parsing happens before anything is deleted, so an unreadable download leaves existing
        // plugins alone.
        val pluginPackage = packageManager.getPackageArchiveInfo(pluginFile.absolutePath, PackageManager.GET_META_DATA)
            ?: throw IOException("无法解析下载的插件")
        val pluginPackageName = pluginPackage.packageName ?: ""
        if (pluginPackageName.isEmpty()) throw IOException("插件缺少包名")
        val preferences = getSharedPreferences("qi_qwx_prefs", Context.MODE_PRIVATE)
        val files = getPluginsDir().listFiles()
        // Defaults to enabled; a stored flag from an older copy of the same package overrides it.
        var enabled = true
        if (files != null) {
            val others = files.filter {
                // Skips the new file itself and considers only .apk files.
                it.isFile && it.absolutePath != pluginFile.absolutePath &&
                    it.name.lowercase(Locale.ROOT).endsWith(".apk")
            }
            for (other in others) {
                val otherPackage = packageManager.getPackageArchiveInfo(other.absolutePath, PackageManager.GET_META_DATA)
                // An older APK that fails to parse and whose name begins with 12 or more digits
                // and a hyphen is unloaded, has its flag removed and is deleted.
                if (otherPackage == null && Regex("^\\d{12,}-").containsMatchIn(other.name)) {
                    val key = "plugin-enabled:" + other.absolutePath
                    unloadPlugin(other)
                    preferences.edit().remove(key).apply()
                    other.delete()
                    continue
                }
                if (otherPackage?.packageName == pluginPackageName) {
                    val key = "plugin-enabled:" + other.absolutePath
                    // contains is checked first, so an older copy that has no flag stored does not
                    // reset enabled.
                    if (preferences.contains(key)) {
                        enabled = preferences.getBoolean(key, true)
                    }
                    // Unloaded before deletion so the plugin's onUnload runs and its map entry
                    // goes away.
                    unloadPlugin(other)
                    preferences.edit().remove(key).apply()
                    other.delete()
                }
            }
        }
        val key = "plugin-enabled:" + pluginFile.absolutePath
        // The flag is saved even when disabled. An exception thrown by loadPlugin propagates after
        // the flag has already been written.
        preferences.edit().putBoolean(key, enabled).apply()
        if (enabled) {
            loadPlugin(pluginFile)
        }
    }

    /**
     * .qip projects are handled synchronously on the calling thread; APK plugins are toggled on a
     * background thread by PluginToggleTask, which answers result.
     */
    fun setPluginEnabled(pluginFile: File, enabled: Boolean, result: MethodChannel.Result) {
        if (pluginFile.name.lowercase(Locale.ROOT).endsWith(".qip")) {
            try {
                if (enabled) {
                    // Validation runs only when enabling, so a malformed project can still be
                    // disabled.
                    validateQipFeatures(JSONObject(pluginFile.readText(Charsets.UTF_8)))
                }
                getSharedPreferences("qi_qwx_prefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("plugin-enabled:" + pluginFile.absolutePath, enabled)
                    .apply()
                result.success(mapOf("ok" to true, "loaded" to enabled))
            } catch (error: Exception) {
                // Failures reach Dart as a success map with ok false, not as a channel error.
                result.success(mapOf("ok" to false, "error" to error.message))
            }
            return
        }
        thread(name = "qi-plugin-toggle", block = PluginToggleTask(enabled, this, pluginFile, result))
    }

    /**
     * Does nothing for a plugin that isn't loaded. The entry is removed before onUnload, so it
     * leaves the map even if the callback throws; such errors are logged, not rethrown.
     */
    fun unloadPlugin(pluginFile: File) {
        val plugin = loadedPlugins.remove(pluginFile.absolutePath) ?: return
        val instance = plugin.instance
        try {
            invokePluginMethod(findMethod(instance.javaClass, "onUnload"), instance, emptyMap<String, Any>())
        } catch (error: Exception) {
            addLog(plugin.name + " 卸载回调失败：" + error.message)
        }
    }

    /**
     * Returns the cached plugin when this path is already loaded. Otherwise it verifies, reads the
     * manifest, loads the dex, instantiates the main class and calls onLoad, all inside the lock;
     * any exception leaves loadedPlugins unchanged.
     */
    fun loadPlugin(pluginFile: File): LoadedPlugin {
        synchronized(loadedPlugins) {
            loadedPlugins[pluginFile.absolutePath]?.let { return it }
            val packageInfo = readPluginPackage(pluginFile)
            // The host check here compares base64 certificates, and readPluginManifest then also
            // compares SHA-256 hashes, so both checks must pass.
            verifyHostSignature(packageInfo, pluginFile)
            val descriptor = readPluginManifest(pluginFile)
            val classLoader = createDexClassLoader(pluginFile)
            val pluginClass = classLoader.loadClass(descriptor.mainClass)
            // Needs a no-argument constructor that is accessible from here; otherwise reflection
            // throws and the load fails.
            val instance = pluginClass.getDeclaredConstructor().newInstance()
            // Only onMessage is required; a missing onLoad or onUnload makes invokePluginMethod
            // return null.
            val onMessage = findMethod(pluginClass, "onMessage") ?: throw IOException("插件缺少 onMessage")
            val loadedPackageInfo = packageManager.getPackageArchiveInfo(pluginFile.absolutePath, PackageManager.GET_META_DATA)
            // Label fallback order: non-localized label, then package name, then the file name
            // without its extension.
            val displayName = loadedPackageInfo?.applicationInfo?.nonLocalizedLabel?.toString()
                ?: loadedPackageInfo?.packageName
                ?: pluginFile.nameWithoutExtension
            // onLoad runs before the plugin is recorded, so if it throws, the plugin never appears
            // as loaded.
            invokePluginMethod(
                findMethod(pluginClass, "onLoad"),
                instance,
                mapOf(
                    "apiVersion" to descriptor.apiVersion,
                    "pluginPath" to pluginFile.absolutePath,
                    "platform" to "QI-QWX"
                )
            )
            val plugin = LoadedPlugin(pluginFile, displayName, descriptor.mainClass, instance, onMessage)
            loadedPlugins[pluginFile.absolutePath] = plugin
            pendingPlugins.remove(pluginFile.absolutePath)
            addLog("$displayName 已加载")
            return plugin
        }
    }

    /**
     * Requests both signing certificates and metadata in one parse; failure throws an IOException.
     */
    fun readPluginPackage(pluginFile: File): PackageInfo =
        packageManager.getPackageArchiveInfo(
            pluginFile.absolutePath,
            PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_META_DATA
        ) ?: throw IOException("无法解析插件 APK")

    /**
     * Collects every top-level classes.dex, classes2.dex and so on into direct buffers in zip
     * entry order. The whole-name match excludes dex files inside directories.
     */
    fun createDexClassLoader(pluginFile: File): InMemoryDexClassLoader {
        val buffers = mutableListOf<ByteBuffer>()
        ZipFile(pluginFile).use { apk ->
            val entries = apk.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                if (!entry.isDirectory && entry.name.matches(Regex("classes(\\d*)\\.dex"))) {
                    val bytes = apk.getInputStream(entry).use { it.readBytes() }
                    buffers += ByteBuffer.allocateDirect(bytes.size).apply {
                        put(bytes)
                        // Resetting the position to 0 after put lets the loader read each buffer
                        // from its start.
                        position(0)
                    }
                }
            }
        }
        if (buffers.isEmpty()) throw IOException("插件 APK 没有 DEX")
        // The parent is the activity's class loader, so plugin classes can resolve the host's
        // classes.
        return InMemoryDexClassLoader(buffers.toTypedArray(), classLoader)
    }

    fun readPluginManifest(pluginFile: File): PluginDescriptor {
        verifyPluginSignature(pluginFile)
        val packageInfo = packageManager.getPackageArchiveInfo(pluginFile.absolutePath, PackageManager.GET_META_DATA)
            ?: throw IOException("无法解析 APK")
        val metadata = packageInfo.applicationInfo?.metaData ?: throw IOException("插件缺少应用清单")
        // The dotted key takes precedence; the underscore key is used only when the dotted one is
        // missing.
        val mainClass = (metadata.getString("qi.qwx.plugin.mainClass") ?: metadata.getString("qi_qwx_plugin_main") ?: "").trim()
        if (mainClass.isEmpty()) throw IOException("插件缺少入口类")
        var apiVersion = metadata.getInt("qi.qwx.plugin.api", 1)
        // Values below 1 are raised to 1, and anything above 1 is rejected; for example, 0 becomes
        // 1, while 2 throws.
        if (apiVersion < 1) apiVersion = 1
        if (apiVersion != 1) throw IOException("不支持的插件 API $apiVersion")
        return PluginDescriptor(mainClass, apiVersion)
    }

    fun verifyPluginSignature(pluginFile: File) {
        val pluginPackage = packageManager.getPackageArchiveInfo(pluginFile.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: throw IOException("无法解析插件 APK")
        val hostPackage = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        val pluginSignatures = apkSignatureHashes(pluginPackage)
        val hostSignatures = apkSignatureHashes(hostPackage)
        // Requires exactly the same set of current signers, not just an overlap; an empty set on
        // either side fails.
        if (pluginSignatures.isEmpty() || hostSignatures.isEmpty() || pluginSignatures != hostSignatures) {
            throw IOException("插件必须使用与 QI-QWX 相同的正式签名")
        }
    }

    fun verifyHostSignature(packageInfo: PackageInfo, pluginFile: File) {
        val hostPackage = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        val hostSignatures = apkSignatures(hostPackage)
        val pluginSignatures = apkSignatures(packageInfo)
        // Compares base64 of the full certificate encodings and throws SecurityException, adding
        // the file name after a full-width colon when the name is not blank.
        if (hostSignatures.isEmpty() || pluginSignatures.isEmpty() || hostSignatures != pluginSignatures) {
            val fileName = if (pluginFile.name.isBlank()) "" else "：" + pluginFile.name
            throw SecurityException("插件必须使用 QI 正式证书签名$fileName")
        }
    }

    // Passes the application context and the given map to whichever parameters accept them.
    fun invokePluginMethod(method: Method?, instance: Any, properties: Map<*, *>): Any? {
        if (method == null) return null
        // The Context check runs first, so a parameter typed as Object receives
        // applicationContext; Map-typed parameters receive properties, and every other parameter
        // receives null.
        return method.invoke(instance, *Array(method.parameterCount) { index ->
            val type = method.parameterTypes[index]
            if (type.isAssignableFrom(Context::class.java)) applicationContext
            else if (Map::class.java.isAssignableFrom(type)) properties
            else null
        })
    }

    companion object {
        @JvmField
        val DEFAULT_INDEX = 0

        @JvmStatic
        fun apkSignatureHashes(packageInfo: PackageInfo): Set<String> {
            val signingInfo = packageInfo.signingInfo ?: throw IOException("APK 未签名")
            return (signingInfo.apkContentsSigners ?: emptyArray())
                .map { sha256Hex(it.toByteArray()) }
                .toSet()
        }

        @JvmStatic
        fun signingHistoryHashes(packageInfo: PackageInfo): Set<String> {
            val signingInfo = packageInfo.signingInfo ?: throw IOException("APK 未签名")
            return (signingInfo.signingCertificateHistory ?: emptyArray())
                .map { sha256Hex(it.toByteArray()) }
                .toSet()
        }

        @JvmStatic
        fun apkSignatures(packageInfo: PackageInfo): LinkedHashSet<String> {
            val signingInfo = packageInfo.signingInfo
            val signatures = signingInfo?.apkContentsSigners ?: emptyArray()
            return signatures
                .map { Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP) }
                .toCollection(LinkedHashSet())
        }

        @JvmStatic
        fun validateQipFeatures(project: JSONObject): JSONArray {
            if (project.length() == 0) throw IOException("QIP 插件为空")
            if (project.optString("kind") != "plugin") {
                throw IOException("只有插件项目可以安装为独立插件")
            }
            val features = project.optJSONArray("features")
                ?: throw IOException("QIP 插件缺少功能列表")
            // Between 1 and 200 features inclusive; an empty array or 201 features is rejected.
            if (features.length() < 1 || features.length() > 200) throw IOException("QIP 插件功能数量无效")
            for (index in 0 until features.length()) {
                val feature = features.optJSONObject(index) ?: throw IOException("QIP 功能格式无效")
                val trigger = feature.optString("trigger").trim()
                val reply = feature.optString("reply").trim()
                // Lengths are measured after trimming: a trigger must be 1 to 120 characters and a
                // reply 1 to 8000.
                if (trigger.isEmpty() || trigger.length > 120) throw IOException("QIP 触发词无效")
                if (reply.isEmpty() || reply.length > 8000) throw IOException("QIP 回复内容无效")
                // A missing match key counts as "exact"; any value outside the four listed modes
                // rejects the whole project.
                if (feature.optString("match", "exact") !in
                    listOf("exact", "prefix", "contains", "regex")) {
                    throw IOException("QIP 匹配模式无效")
                }
            }
            return features
        }

        // Honours UTF-8 and UTF-16LE byte order marks, then strict UTF-8, then GB18030.
        @JvmStatic
        fun decodeText(bytes: ByteArray): String =
            when {
                bytes.size >= 3 && bytes[0] == 0xEF.toByte() &&
                    bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte() ->
                    String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
                bytes.size >= 2 && bytes[0] == 0xFF.toByte() &&
                    bytes[1] == 0xFE.toByte() ->
                    String(bytes, 2, bytes.size - 2, Charset.forName("UTF-16LE"))
                else -> try {
                    Charsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes)).toString()
                } catch (_: Exception) {
                    String(bytes, charset("GB18030"))
                }
            }

        @JvmStatic
        fun toReplyMessages(plugin: LoadedPlugin, result: Any?): List<Map<String, String>> {
            if (result is List<*>) return result.mapNotNull { toReplyMessage(plugin, it) }
            if (result is Map<*, *> && result["actions"] is List<*>) {
                return (result["actions"] as List<*>).mapNotNull { toReplyMessage(plugin, it) }
            }
            return listOfNotNull(toReplyMessage(plugin, result))
        }

        @JvmStatic
        fun toReplyMessage(plugin: LoadedPlugin, result: Any?): Map<String, String>? {
            if (result is String) {
                val text = result.trim()
                if (text.isEmpty()) return null
                return linkedMapOf("plugin" to plugin.name, "text" to text)
            }
            if (result !is Map<*, *>) return null
            // "text" wins over "reply" whenever it is non-null, even if it is blank.
            val text = (result["text"] ?: result["reply"] ?: "").toString().trim()
            // A modelRequest counts only when it is a JSONObject; any other type is ignored.
            val modelRequest = result["modelRequest"] as? JSONObject
            if (modelRequest != null) {
                Log.i("qi_qwx_plugin", "plugin ${plugin.name} requested QI-Agent model")
            }
            // A map with neither text nor a model request gives no message.
            if (text.isEmpty() && modelRequest == null) return null
            val reply = linkedMapOf("plugin" to plugin.name, "text" to text)
            if (modelRequest != null) reply["modelRequest"] = modelRequest.toString()
            // Alias precedence: group before group_id, friendUin before friend_uin before uin;
            // empty values are left out.
            val group = result["group"] ?: result["group_id"]
            if (group != null && group.toString().isNotEmpty()) reply["group"] = group.toString()
            val friendUin = result["friendUin"] ?: result["friend_uin"] ?: result["uin"]
            if (friendUin != null && friendUin.toString().isNotEmpty()) reply["friendUin"] = friendUin.toString()
            val friendUid = result["friendUid"] ?: result["friend_uid"] ?: result["uid"]
            if (friendUid != null && friendUid.toString().isNotEmpty()) reply["friendUid"] = friendUid.toString()
            return reply
        }

        @JvmStatic
        fun findMethod(pluginClass: Class<*>, name: String): Method? =
            pluginClass.methods.firstOrNull { method ->
                method.name == name && method.parameterTypes.size <= 2
            }

        @JvmStatic
        fun matchQipReply(source: File, message: Map<*, *>): List<Map<String, String>> {
            val project = JSONObject(source.readText(Charsets.UTF_8))
            val features = validateQipFeatures(project)
            val text = (message["text"]?.toString() ?: "").trim()
            // Blank message text never matches any feature.
            if (text.isEmpty()) return emptyList()
            for (index in 0 until features.length()) {
                val feature = features.getJSONObject(index)
                // A feature with no "enabled" key counts as enabled.
                if (!feature.optBoolean("enabled", true)) continue
                val trigger = feature.optString("trigger")
                val match = feature.optString("match", "exact")
                val matches = when (match) {
                    "contains" -> text.contains(trigger)
                    "prefix" -> text.startsWith(trigger)
                    "regex" -> runCatching { Pattern.compile(trigger).matcher(text).find() }.getOrDefault(false)
                    else -> text == trigger
                }
                if (!matches) continue
                // For example, with trigger "weather" and text "weather: Paris", the remainder ":
                // Paris" loses its leading spaces, colons and commas, full-width ones included,
                // which gives "Paris".
                val argument = if (match == "prefix" && text.length > trigger.length) {
                    text.substring(trigger.length).replaceFirst("^[ ：:，,]+".toRegex(), "")
                } else {
                    ""
                }
                // Falls back to the file name without its extension when the project has no name.
                val pluginName = project.optString("name", source.nameWithoutExtension)
                var reply = feature.optString("reply")
                // A single Date is used so the time and date placeholders come from the same
                // moment.
                val now = Date()
                val sharedValues = linkedMapOf(
                    "%昵称%" to (message["senderName"]?.toString() ?: message["memberName"]?.toString() ?: "你"),
                    "%发送者%" to (message["senderName"]?.toString() ?: message["senderUin"]?.toString() ?: "用户"),
                    "%群号%" to (message["group"]?.toString() ?: ""),
                    "%群名%" to (message["groupName"]?.toString() ?: ""),
                    "%发送文本%" to (message["text"]?.toString() ?: ""),
                    "%参数%" to argument,
                    "%时间%" to SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(now),
                    "%日期%" to SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(now),
                    "{user}" to (message["senderName"]?.toString() ?: message["memberName"]?.toString() ?: "你"),
                    "{group}" to (message["groupName"]?.toString() ?: ""),
                    "{arg}" to argument
                )
                // Replacements are literal and run in the map's insertion order, so a substituted
                // value that contains a later placeholder is replaced again.
                sharedValues.forEach { (key, value) -> reply = reply.replace(key, value) }
                return listOf(linkedMapOf("plugin" to pluginName, "text" to reply))
            }
            return emptyList()
        }

        @JvmStatic
        fun postDownloadProgress(activity: MainActivity, jobId: String, stage: String, received: Long, total: Long) {
            // An empty jobId posts nothing; otherwise DownloadProgressTask runs on the UI thread.
            if (jobId.isNotEmpty()) {
                activity.runOnUiThread(DownloadProgressTask(activity, jobId, stage, received, total, ""))
            }
        }

        @JvmStatic
        fun sha256Hex(input: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(input)
                .joinToString("") { "%02x".format(it) }
    }
}
