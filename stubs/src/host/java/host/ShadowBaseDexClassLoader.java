// Stand-in for the device's dex runtime (ART) behind dalvik.system.BaseDexClassLoader, which
// InMemoryDexClassLoader extends: the JVM can't run dex, so the dex files handed to the loader are
// translated to JVM classes (de.femtopedia.dex2jar's dex-translator, then ASM for stack map frames)
// and defined in a loader of its own whose parent is the class loader's parent.
package host;

import com.googlecode.d2j.Method;
import com.googlecode.d2j.dex.Dex2jar;
import com.googlecode.d2j.dex.DexExceptionHandler;
import com.googlecode.d2j.node.DexMethodNode;

import dalvik.system.BaseDexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The constructor copies each dex buffer through a duplicate, so the caller's buffer position
 * stays unchanged. It then merges the translated classes of all buffers into one Translated
 * loader, where a later buffer's class replaces an earlier one of the same name. Only after that
 * does it run the real constructor.
 */
@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {
    @RealObject private BaseDexClassLoader realObject;
    private Translated classes;

    @Implementation
    protected void __constructor__(ByteBuffer[] dexFiles, String librarySearchPath, ClassLoader parent) throws IOException {
        Map<String, byte[]> translated = new HashMap<>();
        for (ByteBuffer dexFile : dexFiles) {
            ByteBuffer copy = dexFile.duplicate();
            byte[] dex = new byte[copy.remaining()];
            copy.get(dex);
            translated.putAll(translate(dex));
        }
        classes = new Translated(translated, parent);
        Shadow.invokeConstructor(BaseDexClassLoader.class, realObject, ClassParameter.from(ByteBuffer[].class, dexFiles),
                ClassParameter.from(String.class, librarySearchPath), ClassParameter.from(ClassLoader.class, parent));
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // Unlike on Android, the class is defined by the Translated loader rather than by this
        // BaseDexClassLoader. Its getClassLoader() is therefore that loader, which resolves its
        // references through the parent first.
        if (classes == null || !classes.bytes.containsKey(name.replace('.', '/'))) throw new ClassNotFoundException(name);
        return classes.loadClass(name);
    }

    /** The JVM classes of one dex file, by internal name (com/x/Main), without stack map frames. */
    static Map<String, byte[]> translate(byte[] dex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Dex2jar.from(dex).skipDebug(false).withExceptionHandler(new DexExceptionHandler() {
            @Override
            public void handleFileException(Exception e) {
                throw new IllegalStateException(e);
            }

            @Override
            public void handleMethodTranslateException(Method method, DexMethodNode node, MethodVisitor visitor, Exception e) {
                throw new IllegalStateException(method.toString(), e);
            }
        }).doTranslate(out);
        // Each class as written by doTranslate: name length, name, data length, data.
        Map<String, byte[]> classes = new HashMap<>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
        while (in.available() > 0) {
            byte[] name = new byte[in.readInt()];
            in.readFully(name);
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            classes.put(new String(name, StandardCharsets.UTF_8), data);
        }
        return classes;
    }

    /** Defines the translated classes, adding the stack map frames that the JVM's verifier needs. */
    static final class Translated extends ClassLoader {
        final Map<String, byte[]> bytes;

        Translated(Map<String, byte[]> bytes, ClassLoader parent) {
            super(parent);
            this.bytes = bytes;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            byte[] data = bytes.get(name.replace('.', '/'));
            if (data == null) throw new ClassNotFoundException(name);
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
                @Override
                protected String getCommonSuperClass(String a, String b) {
                    if (isInterface(a) || isInterface(b)) return "java/lang/Object";
                    for (String x = a; x != null; x = superName(x)) {
                        for (String y = b; y != null; y = superName(y)) {
                            if (x.equals(y)) return x;
                        }
                    }
                    return "java/lang/Object";
                }
            };
            new ClassReader(data).accept(writer, ClassReader.SKIP_FRAMES);
            byte[] framed = writer.toByteArray();
            return defineClass(name, framed, 0, framed.length);
        }

        private boolean isInterface(String type) {
            byte[] data = bytes.get(type);
            if (data != null) return (new ClassReader(data).getAccess() & Opcodes.ACC_INTERFACE) != 0;
            return parentClass(type).isInterface();
        }

        private String superName(String type) {
            byte[] data = bytes.get(type);
            if (data != null) return new ClassReader(data).getSuperName();
            Class<?> superclass = parentClass(type).getSuperclass();
            return superclass == null ? null : superclass.getName().replace('.', '/');
        }

        private Class<?> parentClass(String type) {
            try {
                return Class.forName(type.replace('/', '.'), false, getParent());
            } catch (ClassNotFoundException e) {
                throw new TypeNotPresentException(type, e);
            }
        }
    }
}
