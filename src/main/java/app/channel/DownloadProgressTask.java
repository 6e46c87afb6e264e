package app.channel;

import com.qi.qi_qwx_client.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import core.KeyValuePair;
import maps.MapFactory;
import text.TextLimits;

/**
 * Sends a "marketDownloadProgress" event to Dart. Nothing is sent while the activity's channel is
 * null.
 */
public final class DownloadProgressTask implements Runnable {
    public final MainActivity activity;
    public final String jobId;
    public final String stage;
    public final long received;
    public final long total;
    public final String detail;

    public DownloadProgressTask(MainActivity mainActivity, String jobId, String stage, long received, long total, String detail) {
        this.activity = mainActivity;
        this.jobId = jobId;
        this.stage = stage;
        this.received = received;
        this.total = total;
        this.detail = detail;
    }

    @Override
    public final void run() {
        MethodChannel methodChannel = this.activity.channel;
        if (methodChannel != null) {
            KeyValuePair jobIdPair = new KeyValuePair("jobId", this.jobId);
            KeyValuePair stagePair = new KeyValuePair("stage", this.stage);
            long received = this.received;
            // Negative counts are sent as 0, e.g. received -5 and total -1 become 0 and 0.
            if (received < 0) {
                received = 0;
            }
            Long receivedValue = Long.valueOf(received);
            long total = this.total;
            long clampedTotal = total >= 0 ? total : 0;
            String detail = this.detail;
            // detail goes through TextLimits.truncate with a limit of 500 before it crosses the
            // channel.
            methodChannel.invokeMethod("marketDownloadProgress", MapFactory.mapOf(jobIdPair, stagePair, new KeyValuePair("received", receivedValue), new KeyValuePair("total", Long.valueOf(clampedTotal)), new KeyValuePair("detail", TextLimits.truncate(500, detail))));
        }
    }
}
