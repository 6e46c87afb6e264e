// Stand-in for the device's incremental file system check (android.os.incremental.IncrementalManager)
// that APK signature checks make before reading an APK: on this host no file lives on Android's
// incremental file system, so the verifier reads it as a plain file (ShadowMemoryMappedFileDataSource).
package host;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
public class ShadowIncrementalManager {
    @Implementation
    protected static boolean isIncrementalFileFd(FileDescriptor fd) {
        return false;
    }
}
