package helpers;

import java.util.List;

import core.Failure;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;

public final class CloseHelper {
    /** Starts the task on a new thread under the given name. */
    public static Thread startThread(String name, Function0<Unit> task) {
        return ThreadsKt.thread(true, false, null, name, -1, task);
    }

    /** A list that holds only the given element. */
    public static List toList(Object element) {
        return CollectionsKt.listOf(element);
    }

    public static Object errorValue(Throwable exception) {
        return new Failure(exception);
    }
}
