package Q;

import a0.l_2;

import kotlin.collections.ArraysKt;

public final class d_2 {
    public static byte[] G(byte[] bytes, int from, int to) {
        return ArraysKt.copyOfRange(bytes, from, to);
    }

    /** Joins the formatted bytes with no separator. */
    public static String H(byte[] bytes, l_2 formatter) {
        StringBuilder joined = new StringBuilder();
        for (byte value : bytes) joined.append(formatter.f(value));
        return joined.toString();
    }
}
