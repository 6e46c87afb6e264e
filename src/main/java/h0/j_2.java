package h0;

import kotlin.text.StringsKt;

public final class j_2 {
    public static boolean F(String text, String prefix) {
        return StringsKt.startsWith(text, prefix, false);
    }
}
