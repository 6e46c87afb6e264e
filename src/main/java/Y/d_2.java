package Y;

import java.io.File;
import java.nio.charset.Charset;

import kotlin.io.FilesKt;

public final class d_2 {
    public static void I(File file, String text, Charset charset) {
        FilesKt.writeText(file, text, charset);
    }
}
