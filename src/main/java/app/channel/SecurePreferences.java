/*
 * Stores a fixed set of sensitive preference values encrypted with AES-GCM under a key kept in the
 * Android Keystore, while every other key stays in plain text. An encrypted value is "enc:v1:"
 * followed by Base64 of the IV and then the ciphertext with its tag. Readers go through getString,
 * which first upgrades any plaintext sensitive values left in qi_qwx_prefs and then decrypts;
 * writers pass an editor to putEncrypted. The prefix lets encrypt and decrypt recognise values
 * already in either form.
 */
package app.channel;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

public final class SecurePreferences {
    public static final SecurePreferences INSTANCE = new SecurePreferences();

    /**
     * Only values stored under these keys are encrypted by putEncrypted, decrypted by getString
     * and upgraded by migration.
     */
    public static final Set SENSITIVE_KEYS = ArraysKt.toSet(new String[]{"syncToken", "qiSessionToken", "localApiToken", "modelApiKey",
            "marketToken"});

    /**
     * Returns input without the prefix unchanged, and an empty string when the payload is too
     * short or decryption fails, for example with a different key or altered data; such errors are
     * only logged.
     */
    public static String decrypt(String str) {
        String plaintext = "";
        if (!StringsKt.startsWith(str, "enc:v1:", false)) {
            return str;
        }
        try {
            if (StringsKt.startsWith(str, "enc:v1:", false)) {
                // Drops the seven characters of "enc:v1:".
                str = str.substring(7);
                checks.Checks.checkNotNullExpressionValue("substring(...)", str);
            }
            byte[] payload = Base64.decode(str, Base64.NO_WRAP);
            // The first 12 bytes are taken as the IV, so a payload of 12 bytes or fewer holds no
            // ciphertext.
            if (payload.length <= 12) {
                return "";
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV must be the one stored with the value, and the tag length must match
            // encryption's default of 128 bits.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, ArraysKt.copyOfRange(payload, 0, 12)));
            byte[] plainBytes = cipher.doFinal(ArraysKt.copyOfRange(payload, 12, payload.length));
            checks.Checks.checkNotNullExpressionValue("doFinal(...)", plainBytes);
            plaintext = new String(plainBytes, kotlin.text.Charsets.UTF_8);
        } catch (Exception e) {
            Log.e("SecurePreferences", "Unable to decrypt preference", e);
        }
        return plaintext;
    }

    /**
     * Empty and already prefixed input is returned unchanged, so encrypting twice is harmless.
     * With a 12-byte IV, "abc" gives a payload of 12 + 3 + 16 = 31 bytes: IV, three cipher bytes
     * and the tag.
     */
    public static String encrypt(String str) {
        if (str.length() == 0 || StringsKt.startsWith(str, "enc:v1:", false)) {
            return str;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the provider generates a fresh one, which is read back after
            // doFinal.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            byte[] bytes = str.getBytes(kotlin.text.Charsets.UTF_8);
            checks.Checks.checkNotNullExpressionValue("getBytes(...)", bytes);
            byte[] cipherText = cipher.doFinal(bytes);
            byte[] iv = cipher.getIV();
            checks.Checks.checkNotNullExpressionValue("getIV(...)", iv);
            checks.Checks.checkNotNull(cipherText);
            byte[] payload = Arrays.copyOf(iv, iv.length + cipherText.length);
            System.arraycopy(cipherText, 0, payload, iv.length, cipherText.length);
            checks.Checks.checkNotNull(payload);
            return "enc:v1:" + Base64.encodeToString(payload, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("SecurePreferences", "Unable to encrypt preference", e);
            // Unlike decrypt, a failure here throws, so putEncrypted never writes a sensitive
            // value in plain text.
            throw new IllegalStateException("安全存储不可用", e);
        }
    }

    /**
     * Encrypts only for sensitive keys; the caller must still apply or commit the editor.
     */
    public static void putEncrypted(SharedPreferences.Editor editor, String str, String str2) {
        checks.Checks.checkNotNullParameter("key", str);
        checks.Checks.checkNotNullParameter("value", str2);
        Set set = SENSITIVE_KEYS;
        if (set.contains(str)) {
            str2 = encrypt(str2);
        }
        editor.putString(str, str2);
    }

    /**
     * The keystore must be loaded with null before reading; the key is created once under its
     * alias and then reused, so stored values stay readable as long as the keystore keeps that
     * key.
     */
    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Key key = keyStore.getKey("qi_qwx_preferences_v1", null);
        SecretKey secretKey = key instanceof SecretKey ? (SecretKey) key : null;
        if (secretKey != null) {
            return secretKey;
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // The key serves both encryption and decryption with GCM and no padding, matching the
        // cipher transformation above.
        keyGenerator.init(new KeyGenParameterSpec.Builder("qi_qwx_preferences_v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());
        SecretKey secretKeyGenerateKey = keyGenerator.generateKey();
        checks.Checks.checkNotNullExpressionValue("generateKey(...)", secretKeyGenerateKey);
        return secretKeyGenerateKey;
    }

    /**
     * Migration runs on every call, so plaintext left by earlier writes is encrypted before it is
     * read; a non-sensitive key returns its stored value as is.
     */
    public static String getString(Context context, String str, String str2) {
        checks.Checks.checkNotNullParameter("fallback", str2);
        migrateLegacyValues(context);
        String string = context.getSharedPreferences("qi_qwx_prefs", Context.MODE_PRIVATE).getString(str, str2);
        if (string == null) {
            string = str2;
        }
        Set set = SENSITIVE_KEYS;
        return set.contains(str) ? decrypt(string) : string;
    }

    /**
     * Synchronized so only one migration runs at a time. It rewrites each non-empty sensitive
     * value that lacks the prefix and applies the editor only when something changed; an
     * encryption failure propagates as IllegalStateException, including out of getString.
     */
    public static synchronized void migrateLegacyValues(Context context) {
        checks.Checks.checkNotNullParameter("context", context);
        SharedPreferences sharedPreferences = context.getSharedPreferences("qi_qwx_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorEdit = sharedPreferences.edit();
        Iterator it = SENSITIVE_KEYS.iterator();
        boolean z = false;
        while (it.hasNext()) {
            String str = (String) it.next();
            String string = sharedPreferences.getString(str, "");
            if (string == null) {
                string = "";
            }
            if (string.length() > 0 && !StringsKt.startsWith(string, "enc:v1:", false)) {
                editorEdit.putString(str, encrypt(string));
                z = true;
            }
        }
        if (z) {
            editorEdit.apply();
        }
    }
}
