/*
 * Answers a pending method call with one map holding the file's absolute path, its size in bytes
 * and the destination string. Either mode value sends the same reply.
 */
package app.channel;

import com.qi.qi_qwx_client.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;

import kotlin.Pair;
import collections.Maps;

public final class FileInfoReplyTask implements Runnable {
    public final int mode;
    public final MethodChannel.Result result;
    public final File file;
    public final String destination;

    public FileInfoReplyTask(MethodChannel.Result result, File file, String destination, int i) {
        this.mode = i;
        this.result = result;
        this.file = file;
        this.destination = destination;
    }

    @Override
    public final void run() {
        MethodChannel.Result result = this.result;
        String destination = this.destination;
        File file = this.file;
        switch (this.mode) {
            case 0: {
                int index = MainActivity.DEFAULT_INDEX;
                // The size is read when the task runs, not when it was created, and File.length()
                // gives 0 if the file is gone by then.
                result.success(Maps.of(new Pair("path", file.getAbsolutePath()), new Pair("size", Long.valueOf(file.length())), new Pair("destination", destination)));
                return;
            }
            default: {
                int index = MainActivity.DEFAULT_INDEX;
                result.success(Maps.of(new Pair("path", file.getAbsolutePath()), new Pair("size", Long.valueOf(file.length())), new Pair("destination", destination)));
                return;
            }
        }
    }
}
