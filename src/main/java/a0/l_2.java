package a0;

/** Formats one element, such as one byte of a digest. */
public interface l_2 {
    Object f(Object obj);
}
