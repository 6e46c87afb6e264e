// Stand-in for an androidx library internal that a merged role of the app's classes names; called members only.
package androidx.activity;

public class m_2 {
    public Runnable c;
}
