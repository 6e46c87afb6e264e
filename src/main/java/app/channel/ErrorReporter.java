/*
 * Turns a caught exception into a Flutter method-channel error reply, using the exception message
 * as the error text. The integer kind picks the error code string. The downloader and scanner in
 * this document create instances and pass them to runOnUiThread, so the reply is sent on the UI
 * thread.
 */
package app.channel;

import io.flutter.plugin.common.MethodChannel;

public final class ErrorReporter implements Runnable {
	public final int kind;
    public final MethodChannel.Result result;
	public final Exception error;

	/**
	 * Parameter order is result, error, kind, but the fields are listed in the order kind, result,
	 * error.
	 */
	public ErrorReporter(MethodChannel.Result result, Exception error, int kind) {
        this.kind = kind;
        this.result = result;
		this.error = error;
	}

	@Override
	public final void run() {
		Exception exc = this.error;
		MethodChannel.Result targetResult = this.result;
        // Kinds 7 and 8 both give "DOWNLOAD". Kind 6 and every unlisted value, such as -1 or 9,
        // both give "UPLOAD", so an unknown kind never throws. The details argument is always
        // null, and a null message is passed on as it is.
        switch (kind) {
            case 0: {
				targetResult.error("AGENT_AI_RECORD", exc.getMessage(), null);
                return;
            }
            case 1: {
				targetResult.error("PLUGIN_DISPATCH", exc.getMessage(), null);
                return;
            }
            case 2: {
				targetResult.error("UPDATE", exc.getMessage(), null);
                return;
            }
            case 4: {
				targetResult.error("PLUGIN_TICK", exc.getMessage(), null);
                return;
            }
            case 3: {
				targetResult.error("PLUGIN_IMPORT", exc.getMessage(), null);
                return;
            }
            case 5: {
				targetResult.error("PLUGIN_VALIDATE", exc.getMessage(), null);
                return;
            }
            case 6: {
				targetResult.error("UPLOAD", exc.getMessage(), null);
                return;
            }
            case 7: {
				targetResult.error("DOWNLOAD", exc.getMessage(), null);
                return;
            }
            case 8: {
				targetResult.error("DOWNLOAD", exc.getMessage(), null);
                return;
            }
            default: {
				targetResult.error("UPLOAD", exc.getMessage(), null);
            }
        }
    }
}
