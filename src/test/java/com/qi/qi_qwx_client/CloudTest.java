package com.qi.qi_qwx_client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import host.CloudServer;
import host.Dart;
import host.Host;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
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
        new Random(7).nextBytes(bytes);
    }

    private Map<?, ?> ok(String method, Map<String, Object> args) {
        Dart.Reply reply = dart.call(method, args);
        assertEquals(method + " " + reply.message, "ok", reply.kind);
        return (Map<?, ?>) reply.value;
    }

    private Object lastProgress() {
        return dart.received.get(dart.received.size() - 1).arguments;
    }

    @Test
    public void downloadMarketFileSavesByDestinationWithProgress() throws Exception {
        Files.write(new File(CloudServer.folder(), "m.gguf").toPath(), bytes);
        File model = new File((String) ok("downloadMarketFile", Map.of("url", CloudServer.address() + "m.gguf",
                "name", "tiny", "destination", "model", "jobId", "j1")).get("path"));
        assertEquals(new File(activity.getFilesDir(), "models"), model.getParentFile());
        assertTrue(model.getName().endsWith("-tiny.gguf"));
        assertArrayEquals(bytes, Files.readAllBytes(model.toPath()));
        assertEquals("marketDownloadProgress", dart.received.get(0).method);
        assertEquals(Map.of("jobId", "j1", "stage", "verifying", "received", 300_000L, "total", 300_000L,
                "detail", ""), lastProgress());

        Map<?, ?> other = ok("downloadMarketFile", Map.of("url", CloudServer.address() + "m.gguf",
                "name", "a b", "destination", "lexicon"));
        assertEquals(new File(activity.getFilesDir(), "downloads"), new File((String) other.get("path")).getParentFile());
        assertTrue(((String) other.get("path")).endsWith("-a_b"));

        Dart.Reply missing = dart.call("downloadMarketFile", Map.of("url", CloudServer.address() + "none",
                "destination", "model", "jobId", "j2"));
        assertEquals("DOWNLOAD", missing.code);
        assertTrue(missing.message.contains("HTTP 404"));
        assertEquals("failed", ((Map<?, ?>) lastProgress()).get("stage"));
    }

    @Test
    public void saveMarketDownloadKeepsModelReadOnly() throws Exception {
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
        Map<?, ?> reply = ok("uploadLocalFile", Map.of("path", local.getPath(), "url", CloudServer.address() + "up/a.bin"));
        assertEquals(200, reply.get("status"));
        JSONObject body = new JSONObject((String) reply.get("body"));
        assertEquals(300_000, body.getInt("size"));
        assertEquals(MainActivity.sha256Hex(bytes), body.getString("sha256"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(CloudServer.folder(), "up/a.bin").toPath()));

        Uri uri = Uri.parse("content://picker/doc/1");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes, 0, 10));
        reply = ok("uploadMarketFile", Map.of("uri", uri.toString(), "url", CloudServer.address() + "up/b.bin"));
        assertEquals(10, new JSONObject((String) reply.get("body")).getInt("size"));
        reply = ok("uploadMarketFile", Map.of("uri", uri.toString(), "url", CloudServer.address()));
        assertEquals(Map.of("status", 404, "body", "not found: /"), reply);
    }
}
