package a;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;

/** Stream, reader and array helpers that the tasks call. */
public final class a_2 {
    /** Closes the stream; a close failure is added to cause, when there is one, as suppressed. */
    public static void f(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }

    public static long g(InputStream input, OutputStream output, int bufferSize) {
        return ByteStreamsKt.copyTo(input, output, bufferSize);
    }

    public static String v(Reader reader) {
        return TextStreamsKt.readText(reader);
    }

    public static Set y(Object[] elements) {
        return ArraysKt.toSet(elements);
    }
}
