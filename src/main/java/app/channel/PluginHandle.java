/*
 * Bundles what is kept about one loaded plugin: its file, name, main class, the created plugin
 * object and the reflected onMessage method. PluginTestTask passes onMessage and instance together
 * to the activity's invokePluginMethod. Equality compares all five fields, and toString prints
 * them under the label LoadedPlugin.
 */
package app.channel;

import java.io.File;
import java.lang.reflect.Method;

import checks.Checks;

public final class PluginHandle {
    public final File file;
    public final String name;
    public final String mainClass;
    /**
     * The object that onMessage is invoked on; PluginTestTask passes this pair to
     * invokePluginMethod.
     */
    public final Object instance;
    public final Method onMessage;

    public PluginHandle(File file, String name, String mainClass, Object instance, Method onMessage) {
        this.file = file;
        this.name = name;
        this.mainClass = mainClass;
        this.instance = instance;
        this.onMessage = onMessage;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PluginHandle)) {
            return false;
        }
        PluginHandle pluginHandle = (PluginHandle) obj;
        if (!Checks.areEqual(this.file, pluginHandle.file)) {
            return false;
        }
        if (!Checks.areEqual(this.name, pluginHandle.name)) {
            return false;
        }
        if (!Checks.areEqual(this.mainClass, pluginHandle.mainClass)) {
            return false;
        }
        if (!Checks.areEqual(this.instance, pluginHandle.instance)) {
            return false;
        }
        if (!Checks.areEqual(this.onMessage, pluginHandle.onMessage)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Each step adds the next field's hash and multiplies by 31, giving file·31⁴ + name·31³ +
        // mainClass·31² + instance·31 + onMessage; every field must be non-null.
        int result = this.file.hashCode() * 31;
        result = (this.name.hashCode() + result) * 31;
        result = (this.mainClass.hashCode() + result) * 31;
        result = (this.instance.hashCode() + result) * 31;
        return this.onMessage.hashCode() + result;
    }

    @Override
    public final String toString() {
        // The label differs from the class name, so logs show LoadedPlugin(...).
        StringBuilder stringBuilder = new StringBuilder("LoadedPlugin(file=");
        stringBuilder.append(this.file);
        stringBuilder.append(", name=");
        stringBuilder.append(this.name);
        stringBuilder.append(", mainClass=");
        stringBuilder.append(this.mainClass);
        stringBuilder.append(", instance=");
        stringBuilder.append(this.instance);
        stringBuilder.append(", onMessage=");
        stringBuilder.append(this.onMessage);
        stringBuilder.append(')');
        return stringBuilder.toString();
    }
}
