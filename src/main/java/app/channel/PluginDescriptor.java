/*
 * Holds a plugin's main class name and API version as a value: two descriptors are equal when both
 * fields match, and hashCode and toString are built from the same two fields.
 */
package app.channel;

import checks.Checks;

public final class PluginDescriptor {
    public final String mainClass;
    public final int apiVersion;

    public PluginDescriptor(String mainClass, int apiVersion) {
        this.mainClass = mainClass;
        this.apiVersion = apiVersion;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PluginDescriptor)) {
            return false;
        }
        PluginDescriptor pluginDescriptor = (PluginDescriptor) obj;
        if (!Checks.areEqual(this.mainClass, pluginDescriptor.mainClass)) {
            return false;
        }
        if (this.apiVersion != pluginDescriptor.apiVersion) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns its argument, so the hash is 31 times the main class's hash
        // plus the version, e.g. version 2 adds 2; mainClass must be non-null here.
        return Integer.hashCode(this.apiVersion) + (this.mainClass.hashCode() * 31);
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder("PluginDescriptor(mainClass=");
        String mainClass = this.mainClass;
        String separator = ", apiVersion=";
        stringBuilder.append(mainClass);
        stringBuilder.append(separator);
        stringBuilder.append(this.apiVersion);
        stringBuilder.append(')');
        return stringBuilder.toString();
    }
}
