/*
 * Tests readTextFile's path handling and its 2 MiB limit, and the three pickers. Each picker
 * allows one pending request at a time, answers in its own reply shape and treats a null answer as
 * a cancel. Further tests check that decodeText detects BOMs, UTF-8 and GB18030, and that
 * WindowInsetsHelper sets and clears the light system-bar flags. Each test gets a fresh activity
 * and its own temp folder for the files it writes.
 */
package com.qi.qi_qwx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowInsets;
import android.view.WindowInsetsController;

import host.Dart;
import host.Host;
import host.Picker;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import window.insets.WindowInsetsHelper;
import window.insets.WindowInsetsProvider;

@RunWith(RobolectricTestRunner.class)
public class TextAndPickerTest {
    MainActivity activity;
    Dart dart;
    File dir;

    @Before
    public void launch() throws Exception {
        activity = Host.launch(null);
        dart = new Dart(activity);
        dir = Files.createTempDirectory("text").toFile();
    }

    File write(String name, byte[] bytes) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void readTextFile() throws Exception {
        File file = write("words.txt", "词库".getBytes(StandardCharsets.UTF_8));
        // The path is trimmed before use, and the reply gives the name, the absolute path and the
        // decoded content.
        Map<?, ?> read = (Map<?, ?>) dart.call("readTextFile", Map.of("path", " " + file.getPath() + " ")).value;
        assertEquals(Map.of("name", "words.txt", "path", file.getAbsolutePath(), "content", "词库"), read);

        // A blank path gives PATH and a missing file gives READ. The limit is 2 × 1024 × 1024 =
        // 2097152 bytes: a file of exactly that size reads, and one byte more gives READ.
        assertEquals("PATH", dart.call("readTextFile", Map.of("path", "  ")).code);
        assertEquals("READ", dart.call("readTextFile", Map.of("path", new File(dir, "missing.txt").getPath())).code);
        assertEquals("READ", dart.call("readTextFile", Map.of("path", write("big.txt", new byte[2 * 1024 * 1024 + 1]).getPath())).code);
        assertEquals("ok", dart.call("readTextFile", Map.of("path", write("edge.txt", new byte[2 * 1024 * 1024]).getPath())).kind);
    }

    @Test
    public void pickers() throws Exception {
        Dart.Pending text = dart.send("pickTextFile", null);
        // While a pick is pending, a second request of the same kind is answered BUSY, and the
        // first still gets the file.
        assertEquals("BUSY", dart.call("pickTextFile", null).code);
        // GB18030 bytes come back as "你好", so the picked text is decoded by the detected charset,
        // not read as UTF-8 only.
        assertTrue(Picker.answer(activity, write("words.txt", "你好".getBytes(Charset.forName("GB18030")))));
        assertEquals("你好", ((Map<?, ?>) text.reply.value).get("content"));
        assertEquals("words.txt", ((Map<?, ?>) text.reply.value).get("name"));

        Dart.Pending image = dart.send("pickImage", null);
        assertEquals("BUSY", dart.call("pickImage", null).code);
        Picker.answer(activity, write("cat.png", new byte[]{1, 2, 3}));
        // The image reply carries the raw file bytes as Base64.
        assertEquals(Base64.getEncoder().encodeToString(new byte[]{1, 2, 3}), ((Map<?, ?>) image.reply.value).get("base64"));

        Dart.Pending market = dart.send("pickMarketFile", null);
        assertEquals("BUSY", dart.call("pickMarketFile", null).code);
        Picker.answer(activity, write("model.gguf", new byte[5]));
        assertEquals("model.gguf", ((Map<?, ?>) market.reply.value).get("name"));
        // The market pick returns only the name and the size, as a Long, without the content.
        assertEquals(5L, ((Map<?, ?>) market.reply.value).get("size"));

        Dart.Pending cancelled = dart.send("pickTextFile", null);
        // A null answer counts as a cancel: an ok reply with a null value, not an error.
        Picker.answer(activity, null);
        assertEquals("ok", cancelled.reply.kind);
        assertNull(cancelled.reply.value);
        Dart.Pending tooBig = dart.send("pickTextFile", null);
        Picker.answer(activity, write("big.txt", new byte[2 * 1024 * 1024 + 1]));
        // An oversized picked file fails with TEXT_READ, a different code from readTextFile's
        // READ.
        assertEquals("TEXT_READ", tooBig.reply.code);
    }

    @Test
    public void decodeTextEncodings() {
        String text = "天气 ok";
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        // UTF-8 with its EF BB BF BOM and UTF-16LE with its FF FE BOM. decodeText must drop the
        // BOM and decode each of the four byte forms back to the same text.
        byte[] bom = new byte[utf8.length + 3];
        bom[0] = (byte) 0xEF;
        bom[1] = (byte) 0xBB;
        bom[2] = (byte) 0xBF;
        System.arraycopy(utf8, 0, bom, 3, utf8.length);
        byte[] utf16 = text.getBytes(StandardCharsets.UTF_16LE);
        byte[] utf16bom = new byte[utf16.length + 2];
        utf16bom[0] = (byte) 0xFF;
        utf16bom[1] = (byte) 0xFE;
        System.arraycopy(utf16, 0, utf16bom, 2, utf16.length);
        assertEquals(text, MainActivity.decodeText(bom));
        assertEquals(text, MainActivity.decodeText(utf16bom));
        assertEquals(text, MainActivity.decodeText(utf8));
        assertEquals(text, MainActivity.decodeText(text.getBytes(Charset.forName("GB18030"))));
    }

    @Test
    public void windowInsets() {
        WindowInsets insets = WindowInsetsProvider.INSTANCE.getCurrentWindowInsets(activity).toWindowInsets();
        assertTrue(insets != null);
        WindowInsetsController controller = activity.getWindow().getInsetsController();
        WindowInsetsHelper.setLightStatusBars(controller);
        WindowInsetsHelper.setLightNavigationBars(controller);
        // 8 and 16 are WindowInsetsController's light status bar and light navigation bar flags;
        // each clear below removes only its own flag.
        assertEquals(8 | 16, controller.getSystemBarsAppearance());
        WindowInsetsHelper.clearLightStatusBars(controller);
        assertEquals(16, controller.getSystemBarsAppearance());
        WindowInsetsHelper.clearLightNavigationBars(controller);
        assertEquals(0, controller.getSystemBarsAppearance());
    }
}
