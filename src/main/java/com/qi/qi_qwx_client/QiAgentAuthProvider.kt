/*
 * Exposes an Android ContentProvider whose call() first admits only this app's own uid or a
 * same-signature package named com.qi.qi_agent, then dispatches on the method name. "actions" and
 * "invoke" are relayed to a loopback HTTP API through sendLocalRequest, which sends a stored
 * bearer token. Any other method returns stored session values, and the cursor and row hooks do
 * nothing.
 */
package com.qi.qi_qwx_client

import app.channel.SecurePreferences

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Process

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

class QiAgentAuthProvider : ContentProvider() {
  override fun onCreate(): Boolean = true

  override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
    val context = context ?: throw SecurityException("QI-Agent 授权仅允许同签名应用读取")
    // Only this app or a same-signature com.qi.qi_agent may call in
    val uid = Binder.getCallingUid()
    // && binds tighter than ||, so this app's own uid passes with no package or signature check,
    // while any other uid needs both the package name and a signature match.
    val trusted = uid == Process.myUid() || context.packageManager.getPackagesForUid(uid)
      ?.contains("com.qi.qi_agent") == true &&
      context.packageManager.checkSignatures(Process.myUid(), uid) == PackageManager.SIGNATURE_MATCH
    if (!trusted) throw SecurityException("QI-Agent 授权仅允许同签名应用读取")

    if (method == "actions") {
      return Bundle().apply { putString("json", sendLocalRequest("GET", "/actions", "")) }
    }
    if (method == "invoke") {
      // A null extras bundle fails both tests, so it is rejected here.
      val allowWrite = extras?.getBoolean("allowWrite", false) == true || extras?.getString("mode") == "read"
      if (!allowWrite) throw SecurityException("QI-Agent 尚未获得协议写入授权")
      val action = extras?.getString("action").orEmpty().trim()
      if (action.isEmpty()) throw IllegalArgumentException("缺少协议动作")
      val tenant = extras?.getString("tenant").orEmpty().trim()
      // A blank tenant adds no query string; otherwise it is URL-encoded, so "a b" becomes
      // ?tenant=a+b.
      val query = if (tenant.isEmpty()) "" else "?tenant=" + URLEncoder.encode(tenant, "UTF-8")
      // Missing or blank params become an empty JSON object; invalid JSON is rethrown with the
      // parse error as its cause.
      val paramsText = extras?.getString("params").orEmpty().ifBlank { "{}" }
      val body = JSONObject()
        .put("action", action)
        .put("params", runCatching { JSONObject(paramsText) }.getOrElse { throw IllegalArgumentException("协议参数不是有效的 JSON", it) })
        .toString()
      return Bundle().apply {
        putString("json", sendLocalRequest("POST", "/action$query", body))
      }
    }
    // Every method name other than "actions" or "invoke" falls through to here.
    return Bundle().apply {
      putString("sessionToken", SecurePreferences.getString(context, "qiSessionToken", ""))
      putString("accountBaseUrl", SecurePreferences.getString(context, "accountBaseUrl", "https://203.0.113.24:8787"))
      putString("user", SecurePreferences.getString(context, "qiUser", "{}"))
    }
  }

  fun sendLocalRequest(method: String, path: String, body: String): String {
    val context = context ?: throw IllegalStateException("应用未初始化")
    val token = SecurePreferences.getString(context, "localApiToken", "")
    // Only exactly 64 lowercase hex characters pass, and the check runs before any network call.
    if (!Regex("""^[a-f0-9]{64}$""").matches(token)) throw IllegalStateException("本地协议 API 尚未授权")
    var lastError: Exception? = null
    // Try each local port in turn, remembering the last failure
    for (port in intArrayOf(18968, 18967)) {
      // Any exception on a port, including the non-2xx one thrown below, is caught so the next
      // port is tried. Only after both ports fail is the last error rethrown.
      try {
        val connection = (URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection).apply {
          requestMethod = method
          connectTimeout = 8_000
          readTimeout = 90_000
          doOutput = body.isNotEmpty()
          setRequestProperty("Authorization", "Bearer $token")
          if (body.isNotEmpty()) setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
          if (body.isNotEmpty()) {
            val bytes = body.toByteArray(Charsets.UTF_8)
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
          }
          val status = connection.responseCode
          // A failed response is read from errorStream, which may be null, so raw falls back to an
          // empty string. Only its first 200 characters go into the message.
          val raw = (if (status in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            .orEmpty()
          if (status !in 200..299) throw IllegalStateException("协议动作 HTTP $status ${raw.take(200)}")
          return raw
        } finally {
          connection.disconnect()
        }
      } catch (exc: Exception) {
        lastError = exc
      }
    }
    throw lastError ?: IllegalStateException("协议动作调用失败")
  }

  /**
   * This provider serves nothing through cursors: queries return null and row changes report zero
   * rows.
   */
  override fun query(
    uri: Uri,
    projection: Array<out String>?,
    selection: String?,
    selectionArgs: Array<out String>?,
    sortOrder: String?
  ): Cursor? = null

  override fun getType(uri: Uri): String? = null
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
