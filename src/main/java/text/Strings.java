/*
 * Forwards to Kotlin's trim, which strips leading and trailing characters for which
 * Char.isWhitespace is true.
 */
package text;

import kotlin.text.StringsKt;

public final class Strings {
    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }
}
