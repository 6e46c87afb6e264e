/*
 * Static forwarders to Kotlin's file extension functions, for reading text or bytes, getting a
 * name without its extension, and copying.
 */
package files;

import java.io.File;
import java.nio.charset.Charset;

import kotlin.io.FilesKt;

public final class FileUtilsKt {
    public static String readText(File file, Charset charset) {
        return FilesKt.readText(file, charset);
    }

    public static byte[] readBytes(File file) {
        return FilesKt.readBytes(file);
    }

    public static String nameWithoutExtension(File file) {
        return FilesKt.getNameWithoutExtension(file);
    }

    /** Copies source onto target, replacing a file already there. */
    public static File copyFile(File source, File target) {
        // Overwrite is true, and 8192 is the copy buffer size in bytes.
        return FilesKt.copyTo(source, target, true, 8192);
    }
}
