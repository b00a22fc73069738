package org.incendo.cloud.bukkit;

import org.bukkit.plugin.Plugin;

/**
 * Interface for classes that are associated with an owning {@link Plugin}
 */
public interface PluginHolder {

    /**
     * Returns the plugin that owns this instance
     *
     * @return the owning plugin
     */
    Plugin owningPlugin();
}
