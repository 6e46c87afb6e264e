package h0;

import kotlin.text.StringsKt;

public final class b_2 {
    /** The first n characters of text. */
    public static String M(int n, String text) {
        return StringsKt.take(text, n);
    }

    public static boolean J(CharSequence text) {
        return StringsKt.isBlank(text);
    }
}
