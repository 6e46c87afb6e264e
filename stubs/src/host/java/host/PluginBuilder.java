// Stand-in for a plugin author's Android build (Gradle + the Android Gradle plugin): Java sources
// and a manifest carrying the plugin meta-data in, a signed APK out. javac against android-all,
// D8 (com.android.tools:r8) to classes.dex, Debian's aapt to package, apksig (v2 scheme) to sign,
// by default with the app's key (AppSigning).
// Command: PluginBuilder <packageName> <versionCode> <versionName> <label> <mainClass> <sourceDir> <out.apk>
package host;

import com.android.apksig.ApkSigner;
import com.android.tools.r8.D8;
import com.android.tools.r8.D8Command;
import com.android.tools.r8.OutputMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

public final class PluginBuilder {
    public static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

    private PluginBuilder() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> sources = new LinkedHashMap<>();
        Path dir = Paths.get(args[5]);
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                sources.put(dir.relativize(file).toString(), new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            }
        }
        File out = new File(args[6]);
        build(args[0], Integer.parseInt(args[1]), args[2], args[3], args[4], sources, out);
        System.out.println("built " + out.getAbsolutePath());
    }

    /** An API 1 plugin signed with the app's key. */
    public static File build(String packageName, int versionCode, String versionName, String label, String mainClass,
            Map<String, String> sources, File out) throws Exception {
        return build(packageName, versionCode, versionName, label, mainClass, 1, sources, AppSigning.KEY, AppSigning.CERTIFICATE, out);
    }

    /** mainClass null leaves that meta-data out. sources: relative path (com/x/Main.java) to text. */
    public static File build(String packageName, int versionCode, String versionName, String label, String mainClass, int api,
            Map<String, String> sources, PrivateKey key, X509Certificate certificate, File out) throws Exception {
        Path work = Files.createTempDirectory("qi-plugin-build");
        try {
            String androidAll = androidAllJar();
            List<String> javacArgs = new ArrayList<>(List.of("--release", "11", "-nowarn", "-classpath", androidAll,
                    "-d", work.resolve("classes").toString()));
            for (Map.Entry<String, String> source : sources.entrySet()) {
                Path file = work.resolve("src").resolve(source.getKey());
                Files.createDirectories(file.getParent());
                Files.write(file, source.getValue().getBytes(StandardCharsets.UTF_8));
                javacArgs.add(file.toString());
            }
            JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
            if (javac.run(null, null, null, javacArgs.toArray(new String[0])) != 0) throw new IllegalStateException("javac failed");

            List<Path> classes;
            try (Stream<Path> files = Files.walk(work.resolve("classes"))) {
                classes = files.filter(p -> p.toString().endsWith(".class")).toList();
            }
            Path dex = Files.createDirectories(work.resolve("dex"));
            D8.run(D8Command.builder().addProgramFiles(classes).addLibraryFiles(Paths.get(androidAll))
                    .setMinApiLevel(24).setOutput(dex, OutputMode.DexIndexed).build());

            // The manifest is written here from the arguments, with minSdkVersion 24 and
            // targetSdkVersion 29 fixed, instead of being taken from the plugin project as an
            // Android Gradle build does; the .java sources are the only input read from the source
            // directory.
            String manifest = "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + packageName
                    + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionName + "\">\n"
                    + "  <uses-sdk android:minSdkVersion=\"24\" android:targetSdkVersion=\"29\"/>\n"
                    + "  <application android:label=\"" + label + "\">\n"
                    + (mainClass == null ? "" : "    <meta-data android:name=\"qi.qwx.plugin.mainClass\" android:value=\"" + mainClass + "\"/>\n")
                    + "    <meta-data android:name=\"qi.qwx.plugin.api\" android:value=\"" + api + "\"/>\n"
                    + "  </application>\n</manifest>\n";
            Path manifestFile = Files.write(work.resolve("AndroidManifest.xml"), manifest.getBytes(StandardCharsets.UTF_8));
            File unsigned = work.resolve("unsigned.apk").toFile();
            // Only the dex directory is packaged: no -S or -A is passed, so unlike a Gradle build,
            // no resources or assets from the project go into the APK.
            Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifestFile.toString(), "-I", FRAMEWORK_RES,
                    "-F", unsigned.getPath(), dex.toString()).inheritIO().start();
            if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

            ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder("app", key, Collections.singletonList(certificate)).build();
            new ApkSigner.Builder(Collections.singletonList(signer)).setInputApk(unsigned).setOutputApk(out)
                    .setV1SigningEnabled(false).setV2SigningEnabled(true).setV3SigningEnabled(false).build().sign();
            return out;
        } finally {
            try (Stream<Path> files = Files.walk(work)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /** The android-all jar on the class path (the system one first: a test sandbox may load an instrumented copy). */
    private static String androidAllJar() {
        java.net.URL url = ClassLoader.getSystemResource("android/app/Activity.class");
        if (url == null) url = PluginBuilder.class.getClassLoader().getResource("android/app/Activity.class");
        String jar = url.toString();
        return jar.substring("jar:file:".length(), jar.indexOf("!/"));
    }
}
