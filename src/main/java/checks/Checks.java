/*
 * Each method passes its two arguments to the Kotlin Intrinsics function of the same name in
 * Intrinsics' value-first order. The three checks throw when the value is null.
 */
package checks;

import kotlin.jvm.internal.Intrinsics;

/** Null and equality checks; the message comes first, the value second. */
public final class Checks {
    /**
     * True when both arguments are null or first.equals(second) holds; a null first with a
     * non-null second gives false.
     */
    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static void checkNotNull(Object value) {
        Intrinsics.checkNotNull(value);
    }

    public static void checkNotNullExpressionValue(String expression, Object value) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void checkNotNullParameter(String name, Object value) {
        Intrinsics.checkNotNullParameter(value, name);
    }
}
