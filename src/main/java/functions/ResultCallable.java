package functions;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** A task body run on a named thread; Kotlin sees it as () -> Unit. */
public interface ResultCallable extends Function0<Unit> {
    Object call();

    @Override
    default Unit invoke() {
        call();
        return Unit.INSTANCE;
    }
}
