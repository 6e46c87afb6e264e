/*
 * Sends a successful plugin validation reply over a Flutter method channel. run builds a seven-key
 * map from the package info, the descriptor's main class and API version, and the two shared Ref
 * holders, then passes it to result.success. The holders are read only when run executes, so
 * whoever fills entryCount and mainClassFound must finish before this task runs.
 */
package app.channel;

import android.content.pm.PackageInfo;

import io.flutter.plugin.common.MethodChannel;

import collections.Maps;

import kotlin.Pair;
import kotlin.jvm.internal.Ref;

/**
 * Answers validatePluginApk for an APK plugin with the .qip reply's keys, all but features. Kind 2
 * is the only kind that the app hands it.
 */
public final class ApkValidationReplyTask implements Runnable {
    public final MethodChannel.Result result;
    public final PackageInfo packageInfo;
    /**
     * Shared mutable holder; its element at run time becomes the classes value in the reply.
     */
    public final Ref.IntRef entryCount;
    public final PluginDescriptor descriptor;
    /**
     * Shared holder whose element at run time becomes mainClassPresent.
     */
    public final Ref.BooleanRef mainClassFound;
    public final int kind;

    public ApkValidationReplyTask(MethodChannel.Result result, PackageInfo packageInfo, Ref.IntRef entryCount, PluginDescriptor descriptor, Ref.BooleanRef mainClassFound, int kind) {
        this.result = result;
        this.packageInfo = packageInfo;
        this.entryCount = entryCount;
        this.descriptor = descriptor;
        this.mainClassFound = mainClassFound;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // A null versionName is sent as an empty string.
        String versionName = packageInfo.versionName == null ? "" : packageInfo.versionName;
        // valid is fixed to true here, because this reply is built only for the success case.
        result.success(Maps.of(new Pair("valid", Boolean.TRUE), new Pair("packageName", packageInfo.packageName), new Pair("versionName", versionName), new Pair("classes", Integer.valueOf(entryCount.element)), new Pair("mainClass", descriptor.mainClass), new Pair("mainClassPresent", Boolean.valueOf(mainClassFound.element)), new Pair("apiVersion", Integer.valueOf(descriptor.apiVersion))));
    }
}
