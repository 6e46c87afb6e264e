/*
 * Holds one shared empty, read-only map obtained from Kotlin's emptyMap.
 */
package collections;

import java.util.Map;

import kotlin.collections.MapsKt;

public final class NoArgs {
    public static final Map EMPTY_MAP = MapsKt.emptyMap();
}
