package app.channel;

import java.io.File;
import java.util.Comparator;

/**
 * Raw Comparator: any non-File argument throws ClassCastException.
 */
public final class ModifiedTimeComparator implements Comparator {
    // Orders files from the most recently modified to the oldest.
    @Override
    public final int compare(Object first, Object second) {
        Long secondModified = ((File) second).lastModified();
        Long firstModified = ((File) first).lastModified();
        // Boxed Longs are compared by reference here. Equal values that are not the same object
        // still reach compareTo, which returns 0.
        if (secondModified == firstModified) {
            return 0;
        }
        return secondModified.compareTo(firstModified);
    }
}
