/*
 * Sends one download progress event to the Dart side by invoking marketDownloadProgress on the
 * activity's method channel with the job id, stage, byte counts and detail text. Negative counts
 * are sent as zero, and nothing is sent while the channel is null.
 */
package app.channel;

import com.qi.qi_qwx_client.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.text.StringsKt;
import collections.Maps;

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
        // With no channel the event is dropped silently, with no error and no retry.
        if (methodChannel != null) {
            Pair jobIdPair = new Pair("jobId", this.jobId);
            Pair stagePair = new Pair("stage", this.stage);
            long received = this.received;
            if (received < 0) {
                received = 0;
            }
            Long receivedValue = Long.valueOf(received);
            long total = this.total;
            // Example: a total of -1 goes out as 0, the same value a real total of 0 would send.
            long clampedTotal = total >= 0 ? total : 0;
            String detail = this.detail;
            // detail is cut to its first 500 characters before it crosses the channel.
            methodChannel.invokeMethod("marketDownloadProgress", Maps.of(jobIdPair, stagePair, new Pair("received", receivedValue), new Pair("total", Long.valueOf(clampedTotal)), new Pair("detail", StringsKt.take(detail, 500))));
        }
    }
}
