package P;

/** The value a task body returns when it has nothing to return. */
public final class g_2 {
    public static final g_2 a = new g_2();
}
