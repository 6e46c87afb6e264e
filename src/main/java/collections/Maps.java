package collections;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class Maps {
    /** A map of the pairs, in their order. */
    public static Map of(Pair... pairs) {
        return MapsKt.mapOf(pairs);
    }

    /** The initial capacity of a hash map that holds n entries without resizing. */
    public static int capacity(int n) {
        return MapsKt.mapCapacity(n);
    }
}
