/*
 * Completes a Flutter method call successfully with the held list. Both switch branches send the
 * same value, so kind has no effect on the reply.
 */
package app.channel;

import io.flutter.plugin.common.MethodChannel;

public final class ResultReplier implements Runnable {
	public final int kind;
    public final MethodChannel.Result result;
	public final java.util.ArrayList items;

	public ResultReplier(MethodChannel.Result result, java.util.ArrayList items, int kind) {
        this.kind = kind;
        this.result = result;
		this.items = items;
	}

	@Override
	public final void run() {
		// The list is passed to success as it is, with no copy or null check.
		java.util.ArrayList response = this.items;
		MethodChannel.Result targetResult = this.result;
        switch (this.kind) {
            case 0:
				targetResult.success(response);
                return;
            default:
				targetResult.success(response);
                return;
        }
    }
}
