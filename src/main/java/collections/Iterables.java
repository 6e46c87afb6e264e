package collections;

import kotlin.collections.CollectionsKt;

public final class Iterables {
    /** The capacity for a list built from the elements: their count, or 10 when not known. */
    public static int asCollection(Iterable elements) {
        return CollectionsKt.collectionSizeOrDefault(elements, 10);
    }
}
