package a0;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** A task body run on a named thread; Kotlin sees it as () -> Unit. */
public interface a_2 extends Function0<Unit> {
    Object a();

    @Override
    default Unit invoke() {
        a();
        return Unit.INSTANCE;
    }
}
