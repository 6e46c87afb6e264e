// Stand-in for an androidx library internal that a merged role of the app's classes names; called members only.
package androidx.lifecycle;

public enum n_2 {
    ON_PAUSE,
    ON_STOP
}
