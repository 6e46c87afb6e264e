package b0;

/** A mutable Object that a task captures and changes. */
public final class o_2 {
    public Object b;
}
