package org.incendo.cloud.brigadier.argument;

import org.incendo.cloud.CommandManager;
import org.incendo.cloud.brigadier.CloudBrigadierManager;

/**
 * Contributes Brigadier mappings.
 */
public interface BrigadierMappingContributor {

    /**
     * Contributes mappings to the manager.
     *
     * @param commandManager     the command manager
     * @param brigadierManager   the Brigadier manager
     * @param <C>                the command sender type
     * @param <S>                the Brigadier command source type
     */
    <C, S> void contribute(
            final CommandManager<C> commandManager,
            final CloudBrigadierManager<C, S> brigadierManager
    );
}
