package b0;

/** A mutable int that a task captures and changes. */
public final class n_2 {
    public int b;
}
