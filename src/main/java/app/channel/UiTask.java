/*
 * Runnable holding three untyped slots whose meaning depends on kind. Kind 0 starts the installer
 * for a file and turns a failure into an "UPDATE" error after deleting the file. Kind 1 replies to
 * Flutter with a map of the imported file's path, name and size. Kind 2 ends a view transition on
 * a container and then makes a call through fields of the second slot. Any other kind reads a flag
 * from the second slot and asks one of two fragments for its enter transition callback. Every
 * branch casts its slots without checking, so callers must pass the types that the kind expects.
 */
package app.channel;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.B_2;
import androidx.fragment.app.k0_2;
import androidx.fragment.app.p0;
import androidx.fragment.app.v0;

import com.qi.qi_qwx_client.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.Map;

import kotlin.jvm.internal.Ref;

public final class UiTask implements Runnable {
	public final int kind;
    public final Object first;
	public final Object second;
    public final Object third;

	// 通用构造
	public UiTask(Object third, Object first, Object second, int kind) {
		this.kind = kind;
		this.third = third;
		this.first = first;
		this.second = second;
	}

	// 回传已导入插件文件信息的构造
	public UiTask(MethodChannel.Result result, File file, Ref.ObjectRef nameRef) {
		this.kind = 1;
		this.first = result;
		this.second = file;
		this.third = nameRef;
	}

	@Override
	public final void run() {
		Object first = this.first;
		Object third = this.third;
		Object second = this.second;
        switch (kind) {
            case 0: {
				MainActivity activity = (MainActivity) third;
				MethodChannel.Result result = (MethodChannel.Result) first;

				File file = (File) second;
				// If launching throws, the code deletes the file, ignoring any delete failure, and
				// sends an "UPDATE" error with the exception message.
				try {
					activity.launchInstaller(result, file);
				} catch (Exception e) {
					try {
						file.delete();
					} catch (Exception unused) {
					}
					result.error("UPDATE", e.getMessage(), null);
				}
                return;
            }
            case 1: {
				// The size is read from the file at reply time. The name is the holder's current
				// value, which the scanner sets to the original display name.
				kotlin.Pair[] args = {
                    new kotlin.Pair("path", ((File) second).getAbsolutePath()),
                    new kotlin.Pair("name", ((Ref.ObjectRef) third).element),
                    new kotlin.Pair("size", Long.valueOf(((File) second).length()))
                };
                Map map = collections.Maps.of(args);
                ((MethodChannel.Result) first).success(map);
                return;
            }
            case 2: {
                ViewGroup container = (ViewGroup) third;
                androidx.fragment.app.e_2 fragmentAnim = (androidx.fragment.app.e_2) second;
                View child = (View) first;

                // The transition is ended on the container before the follow-up call on the second
                // slot.
                container.endViewTransition(child);
                fragmentAnim.c.a_3.c(fragmentAnim);
                return;
            }
            default: {
                androidx.fragment.app.m_2 o = (androidx.fragment.app.m_2) second;
				v0 startedTransition = (v0) third;
                v0 finishedTransition = (v0) first;

                B_2 fragment = startedTransition.c;
                B_2 finalFragment = finishedTransition.c;

				p0 seekCtrl = k0_2.a;
                // The flag chooses between the finishing and starting entries' fragments. The
                // returned callback is discarded.
                if (o.o) {
                    finalFragment.getEnterTransitionCallback();
                } else {
                    fragment.getEnterTransitionCallback();
                }
            }
        }
    }
}
