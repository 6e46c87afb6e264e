/*
 * Yields first, first plus step, and so on, up to and including finalElement, then throws. The
 * public hasNext and next fields carry all of the iteration state.
 */
package ranges;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Steps from first to finalElement; the fields are read and advanced by callers too. */
public final class IntProgressionIterator implements Iterator<Integer> {
    public final int step;
    public final int finalElement;
    public boolean hasNext;
    public int next;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.finalElement = last;
        // The iterator is empty when step points away from last; for first 1, last 0, step 1 it
        // yields nothing.
        this.hasNext = step > 0 ? first <= last : first >= last;
        // When the iterator is empty, next is parked at last, so a call to next() matches
        // finalElement and throws at once.
        this.next = hasNext ? first : last;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public Integer next() {
        int value = next;
        // finalElement is yielded once and then hasNext is cleared, so the next call throws; 1 to
        // 3 with step 1 yields 1, 2 and 3.
        if (value == finalElement) {
            if (!hasNext) throw new NoSuchElementException();
            hasNext = false;
        } else {
            next += step;
        }
        return value;
    }
}
