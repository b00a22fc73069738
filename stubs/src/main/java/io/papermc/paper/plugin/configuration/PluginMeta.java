// Stand-in for the Paper 1.21.4 API: what a plug-in's plugin.yml declares.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {

    String getName();

    String getMainClass();

    String getVersion();
}
