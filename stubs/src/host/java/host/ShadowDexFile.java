// Stand-in for the device's dex runtime behind dalvik.system.DexFile (ART opens the file natively):
// lists the classes of a dex file, or of every classes*.dex in an APK, read with dex2jar's reader.
package host;

import com.googlecode.d2j.reader.MultiDexFileReader;

import dalvik.system.DexFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DexFile.class)
public class ShadowDexFile extends org.robolectric.shadows.ShadowDexFile {
    private final List<String> names = new ArrayList<>();

    @Implementation
    protected void __constructor__(String fileName) throws IOException {
        // Descriptors (Lcom/x/Main;) become binary names (com.x.Main), as entries() gives them.
        for (String descriptor : MultiDexFileReader.open(Files.readAllBytes(Paths.get(fileName))).getClassNames()) {
            names.add(descriptor.substring(1, descriptor.length() - 1).replace('/', '.'));
        }
    }

    @Implementation
    protected Enumeration<String> entries() {
        return Collections.enumeration(names);
    }

    @Implementation
    protected void close() {
    }
}
