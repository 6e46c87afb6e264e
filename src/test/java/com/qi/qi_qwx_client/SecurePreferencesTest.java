/*
 * Tests that five sensitive preference keys are stored encrypted with an "enc:v1:" prefix in the
 * qi_qwx_prefs file while other keys stay plain, and that getPreferences hands them back
 * decrypted. Further tests cover launch extras, which are stored only when Host marks the build
 * debuggable, and plaintext left from before, which is encrypted at launch. They also check that
 * the auth ContentProvider returns the decrypted session and how SecurePreferences encrypt and
 * decrypt treat plain, already-encrypted and damaged values.
 */
package com.qi.qi_qwx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import app.channel.SecurePreferences;
import host.Dart;
import host.Host;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurePreferencesTest {
    /**
     * The keys that must be encrypted at rest.
     */
    private static final String[] SENSITIVE = {"syncToken", "qiSessionToken", "localApiToken", "modelApiKey", "marketToken"};

    /**
     * Reads the raw preferences file directly, so the tests see the stored form rather than the
     * decrypted one.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("qi_qwx_prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void preferencesKeepSensitiveKeysEncrypted() {
        Dart dart = new Dart(Host.launch(null));
        Map<String, Object> values = new HashMap<>();
        for (String key : SENSITIVE) {
            values.put(key, key + "-secret");
        }
        values.put("syncUrl", "https://example.invalid/sync");
        // A null value, which getPreferences is expected to return as "" (see the update before
        // the round-trip check).
        values.put("syncRoom", null);
        assertEquals(Boolean.TRUE, dart.call("setPreferences", values).value);

        for (String key : SENSITIVE) {
            assertTrue(key, prefs().getString(key, "").startsWith("enc:v1:"));
        }
        assertEquals("https://example.invalid/sync", prefs().getString("syncUrl", null));
        values.put("syncRoom", "");
        // The round trip returns every value as sent, apart from null becoming "".
        assertEquals(values, dart.call("getPreferences", null).value);
    }

    @Test
    public void launchExtrasStoredInDebuggableBuildOnly() {
        Intent intent = new Intent()
                .putExtra("syncToken", "abc")
                .putExtra("syncUrl", "https://example.invalid/sync")
                .putExtra("qiUser", "{\"name\":\"u\"}");
        Host.setDebuggable(false);
        Host.launch(intent);
        // With a non-debuggable build, neither extra reaches the preferences.
        assertFalse(prefs().contains("syncToken") || prefs().contains("syncUrl"));

        Host.setDebuggable(true);
        Dart dart = new Dart(Host.launch(intent));
        // With a debuggable build, the token extra is stored encrypted, while the qiUser JSON is
        // read back unchanged.
        assertTrue(prefs().getString("syncToken", "").startsWith("enc:v1:"));
        Map<?, ?> read = (Map<?, ?>) dart.call("getPreferences", null).value;
        assertEquals("abc", read.get("syncToken"));
        assertEquals("https://example.invalid/sync", read.get("syncUrl"));
        assertEquals("{\"name\":\"u\"}", read.get("qiUser"));
    }

    @Test
    public void legacyPlaintextEncryptedAtStart() {
        Host.up();
        // Written in plain form before launch, so it is the launch that must encrypt modelApiKey;
        // the non-sensitive syncUrl must stay as written.
        prefs().edit().putString("modelApiKey", "legacy-key").putString("syncUrl", "u").commit();
        Host.launch(null);
        String stored = prefs().getString("modelApiKey", "");
        assertTrue(stored.startsWith("enc:v1:"));
        assertEquals("legacy-key", SecurePreferences.decrypt(stored));
        assertEquals("u", prefs().getString("syncUrl", null));
    }

    @Test
    public void authProviderGivesDecryptedSession() {
        Dart dart = new Dart(Host.launch(null));
        Map<String, Object> values = new HashMap<>();
        values.put("qiSessionToken", "session-1");
        values.put("accountBaseUrl", "https://127.0.0.1:8787");
        values.put("qiUser", "{\"id\":7}");
        dart.call("setPreferences", values);

        String authority = "com.qi.qi_qwx_client.qi_agent_auth";
        // Registers the provider under its authority so that ContentResolver.call reaches it. Its
        // "session" method maps qiSessionToken to sessionToken and qiUser to user.
        Robolectric.setupContentProvider(QiAgentAuthProvider.class, authority);
        Bundle bundle = RuntimeEnvironment.getApplication().getContentResolver()
                .call(Uri.parse("content://" + authority), "session", null, null);
        assertEquals("session-1", bundle.getString("sessionToken"));
        assertEquals("https://127.0.0.1:8787", bundle.getString("accountBaseUrl"));
        assertEquals("{\"id\":7}", bundle.getString("user"));
    }

    @Test
    public void decryptAndEncryptRules() {
        Host.up();
        // Text without the prefix decrypts to itself, and encrypting text that is already
        // encrypted leaves it unchanged, so values are never encrypted twice.
        assertEquals("plain", SecurePreferences.decrypt("plain"));
        String once = SecurePreferences.encrypt("abc");
        assertEquals(once, SecurePreferences.encrypt(once));
        // A fresh IV each time: the same text never encrypts to the same value.
        assertNotEquals(once, SecurePreferences.encrypt("abc"));
        assertEquals("abc", SecurePreferences.decrypt(once));

        // Swaps the character at index 30, which lies in the payload after the 7-character
        // "enc:v1:" prefix. It always changes the character, because an 'A' becomes 'B' and
        // anything else becomes 'A'.
        char last = once.charAt(30);
        String damaged = once.substring(0, 30) + (last == 'A' ? 'B' : 'A') + once.substring(31);
        // A damaged, too-short or non-Base64 payload must decrypt to "" instead of throwing.
        assertEquals("", SecurePreferences.decrypt(damaged));
        assertEquals("", SecurePreferences.decrypt("enc:v1:AAAA"));
        assertEquals("", SecurePreferences.decrypt("enc:v1:%%%"));
    }
}
