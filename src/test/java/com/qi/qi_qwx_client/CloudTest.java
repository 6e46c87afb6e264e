/*
 * Robolectric tests of the channel's network methods against a local CloudServer. The server
 * serves files from CloudServer.folder(), stores uploads under it and answers 404 for unknown
 * paths. Each test gets a fresh activity and Dart helper from the field initialisers. Downloads
 * are checked for where each destination lands, for the progress events sent back to Dart and for
 * plugin install. Uploads are checked for status and body. App updates are checked for the SHA-256
 * and RSA release-signature checks before the installer starts.
 */
package com.qi.qi_qwx_client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import host.CloudServer;
import host.Dart;
import host.Host;
import host.PackageInstaller;
import host.PluginBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private final MainActivity activity = Host.launch(null);
    private final Dart dart = new Dart(activity);
    private final byte[] bytes = new byte[300_000];

    {
        // Seed 7 gives the same 300,000 bytes on every run, so a failure reproduces with identical
        // data.
        new Random(7).nextBytes(bytes);
    }

    /**
     * Fails with the method name and error message when the reply is not ok; otherwise returns the
     * reply value as a map.
     */
    private Map<?, ?> ok(String method, Map<String, Object> args) {
        Dart.Reply reply = dart.call(method, args);
        assertEquals(method + " " + reply.message, "ok", reply.kind);
        return (Map<?, ?>) reply.value;
    }

    /**
     * Returns the arguments of the latest call the app made into Dart, which in these tests is a
     * marketDownloadProgress event.
     */
    private Object lastProgress() {
        return dart.received.get(dart.received.size() - 1).arguments;
    }

    @Test
    public void downloadMarketFileSavesByDestinationWithProgress() throws Exception {
        // Serves m.gguf; with the model destination and name tiny, the file lands in files/models
        // named with a -tiny.gguf ending and with its bytes intact.
        Files.write(new File(CloudServer.folder(), "m.gguf").toPath(), bytes);
        File model = new File((String) ok("downloadMarketFile", Map.of("url", CloudServer.address() + "m.gguf",
                "name", "tiny", "destination", "model", "jobId", "j1")).get("path"));
        assertEquals(new File(activity.getFilesDir(), "models"), model.getParentFile());
        assertTrue(model.getName().endsWith("-tiny.gguf"));
        assertArrayEquals(bytes, Files.readAllBytes(model.toPath()));
        assertEquals("marketDownloadProgress", dart.received.get(0).method);
        // received and total are Long literals because Map.equals compares boxed values, so
        // Integer 300000 would not match. A finished model download ends at stage verifying with
        // an empty detail.
        assertEquals(Map.of("jobId", "j1", "stage", "verifying", "received", 300_000L, "total", 300_000L,
                "detail", ""), lastProgress());

        // Without a jobId, lexicon goes to files/downloads, and the space in the name becomes an
        // underscore: a b gives -a_b.
        Map<?, ?> other = ok("downloadMarketFile", Map.of("url", CloudServer.address() + "m.gguf",
                "name", "a b", "destination", "lexicon"));
        assertEquals(new File(activity.getFilesDir(), "downloads"), new File((String) other.get("path")).getParentFile());
        assertTrue(((String) other.get("path")).endsWith("-a_b"));

        // The plugin is built without key arguments. After download it is installed and loaded
        // under its label Hi, and the last progress stage is installing.
        File hi = PluginBuilder.build("com.example.hi", 1, "1.0", "Hi", "hi.Hi", Map.of("hi/Hi.java",
                "package hi; public class Hi { public String onMessage(java.util.Map<String, Object> m) { return \"hi\"; } }"),
                new File(CloudServer.folder(), "hi.apk"));
        Map<?, ?> plugin = ok("downloadMarketFile", Map.of("url", CloudServer.address() + "hi.apk", "name", "hi",
                "destination", "plugin", "jobId", "j3"));
        assertArrayEquals(Files.readAllBytes(hi.toPath()), Files.readAllBytes(new File((String) plugin.get("path")).toPath()));
        assertEquals("Hi", activity.loadedPlugins.get(plugin.get("path")).name);
        assertEquals("installing", ((Map<?, ?>) lastProgress()).get("stage"));

        // A missing file fails with DOWNLOAD, the HTTP status in the message, and a last progress
        // stage of failed.
        Dart.Reply missing = dart.call("downloadMarketFile", Map.of("url", CloudServer.address() + "none",
                "destination", "model", "jobId", "j2"));
        assertEquals("DOWNLOAD", missing.code);
        assertTrue(missing.message.contains("HTTP 404"));
        assertEquals("failed", ((Map<?, ?>) lastProgress()).get("stage"));
    }

    @Test
    public void saveMarketDownloadKeepsModelReadOnly() throws Exception {
        // With the model destination, saveMarketDownload writes bytes already in memory into
        // files/models, removes the owner write bit and ends progress at verifying.
        File saved = new File((String) ok("saveMarketDownload", Map.of("bytes", bytes, "name", "m.bin",
                "destination", "model", "jobId", "s1")).get("path"));
        assertEquals(new File(activity.getFilesDir(), "models"), saved.getParentFile());
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
        assertFalse(Files.getPosixFilePermissions(saved.toPath()).contains(PosixFilePermission.OWNER_WRITE));
        assertEquals("verifying", ((Map<?, ?>) lastProgress()).get("stage"));
    }

    @Test
    public void uploadsPostTheBodyAndAnswerStatusAndBody() throws Exception {
        File local = new File(activity.getCacheDir(), "local.bin");
        Files.write(local.toPath(), bytes);
        // The server's JSON body reports the size and SHA-256 it received. The hash is compared
        // against MainActivity.sha256Hex over the same bytes, and the file is checked at up/a.bin
        // under the server folder.
        Map<?, ?> reply = ok("uploadLocalFile", Map.of("path", local.getPath(), "url", CloudServer.address() + "up/a.bin"));
        assertEquals(200, reply.get("status"));
        JSONObject body = new JSONObject((String) reply.get("body"));
        assertEquals(300_000, body.getInt("size"));
        assertEquals(MainActivity.sha256Hex(bytes), body.getString("sha256"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(CloudServer.folder(), "up/a.bin").toPath()));

        Uri uri = Uri.parse("content://picker/doc/1");
        // Only the first 10 bytes back this URI, so the server reports a size of 10.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes, 0, 10));
        reply = ok("uploadMarketFile", Map.of("uri", uri.toString(), "url", CloudServer.address() + "up/b.bin"));
        assertEquals(10, new JSONObject((String) reply.get("body")).getInt("size"));
        // Posting to the server root still gives an ok reply carrying status 404 and the body, so
        // an HTTP error status is returned rather than raised.
        reply = ok("uploadMarketFile", Map.of("uri", uri.toString(), "url", CloudServer.address()));
        assertEquals(Map.of("status", 404, "body", "not found: /"), reply);

        // A refused connection still closes the content stream it was to send.
        boolean[] closed = {false};
        // The overridden close sets the flag, showing that the app closed the stream even though
        // the upload failed with UPLOAD.
        Uri refused = Uri.parse("content://picker/doc/2");
        shadowOf(activity.getContentResolver()).registerInputStream(refused, new ByteArrayInputStream(bytes) {
            @Override
            public void close() {
                closed[0] = true;
            }
        });
        assertEquals("UPLOAD", dart.call("uploadMarketFile", Map.of("uri", refused.toString(), "url", "http://127.0.0.1/x")).code);
        assertTrue(closed[0]);
    }

    /** The release signature of an artifact's SHA-256, made with the release key's private half. */
    private static String releaseSignature(String sha256) throws Exception {
        // Strips the BEGIN and END lines from the PKCS#8 PEM and decodes it with the MIME decoder,
        // which skips line breaks.
        String pem = new String(CloudServer.class.getResourceAsStream("update-private.pem").readAllBytes(), StandardCharsets.US_ASCII);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "")))));
        // The signed message is the prefix string followed by the hex digest, encoded as UTF-8.
        signer.update(("QI-QWX-ARTIFACT-SHA256:" + sha256).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    @Test
    public void appUpdateIsCheckedThenHandedToTheInstaller() throws Exception {
        // Builds an APK with the app's own package name and version code 2 to serve as the update
        // file.
        File apk = PluginBuilder.build("com.qi.qi_qwx_client", 2, "2.0.0", "QI-QWX", null,
                Map.of("u/U.java", "package u; class U {}"), new File(CloudServer.folder(), "update.apk"));
        String sha = MainActivity.sha256Hex(Files.readAllBytes(apk.toPath()));
        String other = MainActivity.sha256Hex(bytes);
        Map<String, Object> update = new HashMap<>(Map.of("url", CloudServer.address() + "update.apk", "sha256", sha,
                "signature", releaseSignature(sha), "version", "2.0.0", "build", 2));
        // Until installs from unknown sources are allowed, the call answers
        // install_permission_required and opens the MANAGE_UNKNOWN_APP_SOURCES settings screen.
        assertEquals(Map.of("status", "install_permission_required"), ok("downloadAndInstallAppUpdate", update));
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(activity).getNextStartedActivity().getAction());

        // A wrong digest fails with UPDATE, and so does the right digest with a signature over a
        // different digest.
        update.put("sha256", other);
        assertEquals("UPDATE", dart.call("downloadAndInstallAppUpdate", update).code);
        update.put("sha256", sha);
        update.put("signature", releaseSignature(other));
        assertEquals("UPDATE", dart.call("downloadAndInstallAppUpdate", update).code);

        // Once installs are allowed, an upper-case digest still matches, so the digest check
        // ignores case. The app then starts an ACTION_VIEW intent with the package-archive MIME
        // type, and its content URI yields the APK's bytes.
        PackageInstaller.allowInstalls();
        update.put("signature", releaseSignature(sha));
        update.put("sha256", sha.toUpperCase());
        assertEquals(Map.of("status", "installer_started"), ok("downloadAndInstallAppUpdate", update));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(Files.readAllBytes(apk.toPath()), activity.getContentResolver().openInputStream(install.getData()).readAllBytes());
    }
}
