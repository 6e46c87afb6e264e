// Stand-in for an androidx library internal that a merged role of the app's classes names; called members only.
package callbacks;

import java.io.Serializable;

public class ResultForwarder {
    public interface Receiver {
        void deliver(int status, Serializable payload);
    }

    public Receiver receiver;
}
