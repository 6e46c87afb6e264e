package core;

/** The value a task body returns when it has nothing to return. */
public enum CoroutineSuspended {
    INSTANCE
}
