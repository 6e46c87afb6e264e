package b0;

/** A mutable boolean that a task captures and changes. */
public final class m_2 {
    public boolean b;
}
