package collections;

public final class Defaults {
    /** The reply where there is no list: null, not an empty list. */
    public static final Object NULL_VALUE = null;
}
