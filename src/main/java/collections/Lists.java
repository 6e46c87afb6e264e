/*
 * Copies any Iterable into a read-only List through Kotlin's toList, keeping iteration order.
 */
package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class Lists {
    public static List toList(Iterable elements) {
        return CollectionsKt.toList(elements);
    }
}
