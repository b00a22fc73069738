/*
 * Exposes the /moparticles command tree through Cloud. register builds a Paper command manager,
 * turns on Brigadier where available, then parses this object's @Command methods into
 * sub-commands. Each handler reads from or delegates to the plugin's particle map, effect
 * resolution, animation player and resource pack, and answers with §-coloured chat messages.
 * register must run before any sub-command exists, and unregister only acts once a manager has
 * been created. Effect arguments draw completions from the "effect-suggestions" provider below,
 * which offers ids without their namespace.
 */
package com.dortafen.moparticles.command;

import com.dortafen.moparticles.MoParticlesPlugin;
import com.dortafen.moparticles.particle.ParticleDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.incendo.cloud.annotations.AnnotationParser;
import org.incendo.cloud.annotations.Argument;
import org.incendo.cloud.annotations.Command;
import org.incendo.cloud.annotations.CommandDescription;
import org.incendo.cloud.annotations.Default;
import org.incendo.cloud.annotations.Permission;
import org.incendo.cloud.annotations.suggestion.Suggestions;
import org.incendo.cloud.bukkit.CloudBukkitCapabilities;
import org.incendo.cloud.bukkit.annotation.specifier.DefaultNamespace;
import org.incendo.cloud.context.CommandContext;
import org.incendo.cloud.execution.ExecutionCoordinator;
import org.incendo.cloud.paper.LegacyPaperCommandManager;

/**
 * Annotation-driven Cloud command tree. Sub-commands map to a public method
 * annotated with {@link Command}.
 */
public final class MoParticlesCommand {
    /**
     * Owning plugin, the source of particle definitions, the animation player and the resource
     * pack for every handler.
     */
    private final MoParticlesPlugin plugin;
    /**
     * Set only by register; stays null if manager creation throws, which is why unregister checks
     * it.
     */
    private LegacyPaperCommandManager<CommandSender> commandManager;
    /**
     * Kept after register so the parsed command set stays tied to this instance.
     */
    private AnnotationParser<CommandSender> annotationParser;

    public MoParticlesCommand(MoParticlesPlugin plugin) {
        this.plugin = plugin;
    }

    public void register() {
        try {
            commandManager = LegacyPaperCommandManager.createNative(
                    plugin,
                    ExecutionCoordinator.simpleCoordinator()
            );
            // Brigadier setup has its own try that catches Throwable, so a failure there is logged
            // and the annotation parsing below still runs.
            try {
                // If Brigadier is available, enable it for native tab-completion.
                if (commandManager.hasCapability(CloudBukkitCapabilities.NATIVE_BRIGADIER) || commandManager.hasCapability(CloudBukkitCapabilities.BRIGADIER)) {
                    commandManager.registerBrigadier();
                    plugin.getLogger().info("[MoParticles] Cloud command manager registered with Brigadier support.");
                } else {
                    plugin.getLogger().info("[MoParticles] Cloud command manager registered");
                }
            } catch (Throwable brigEx) {
                // Brigadier registration is optional — log the issue but continue.
                plugin.getLogger().warning("[MoParticles] Brigadier registration failed, continuing without it): " + brigEx.getMessage());
            }
            // The parser needs the manager created above; parse(this) turns each @Command method
            // and the @Suggestions provider of this class into registered commands.
            annotationParser = new AnnotationParser<>(commandManager, CommandSender.class);
            annotationParser.parse(this);
        } catch (final Exception ex) {
            plugin.getLogger().severe("Failed to register /moparticles command: " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Safe to call when register failed, since a null manager is skipped.
     */
    public void unregister() {
        if (commandManager != null) commandManager.deleteRootCommand("moparticles");
    }

    @Command("moparticles list")
    @CommandDescription("List all loaded particle effects")
    @Permission("moparticles.use")
    public void listCommand(final CommandSender sender) {
        Map<String, ParticleDefinition> all = plugin.getParticles();
        sender.sendMessage("§6[MoParticles] §7Loaded effects: §e" + all.size());
        StringBuilder sb = new StringBuilder();
        // Ids are sorted and joined with a grey comma before each one after the first, e.g. "a§7,
        // §eb".
        for (String id : all.keySet().stream().sorted().toList()) {
            if (sb.length() > 0) sb.append("§7, §e");
            sb.append(id);
        }
        sender.sendMessage("§7" + sb);
    }

    @Command("moparticles play <effect> <location> [radius]")
    @CommandDescription("Play a particle effect at the given location for players within [radius] blocks")
    @Permission("moparticles.play")
    public void playCommand(
            final CommandSender sender,
            @Argument(value = "effect", suggestions = "effect-suggestions") @DefaultNamespace("moparticles") final NamespacedKey effect,
            @Argument("location") final Location location,
            @Argument("radius") @Default("64.0") final Double radius
    ) {
        // Falls back to the same 64-block radius as the @Default annotation in case the value
        // arrives null.
        double r = radius == null ? 64.0 : radius;
        String resolved = plugin.resolveEffectId(effect);
        UUID id = plugin.getAnimationPlayer().play(resolved, location, r);
        // A null animation id is reported as an unknown effect; the message echoes the raw key the
        // sender typed rather than the resolved id.
        if (id == null) {
            sender.sendMessage("§c[MoParticles] unknown effect: §f" + effect);
        } else {
            sender.sendMessage("§a[MoParticles] playing §e" + resolved + " §a(id=" + id + ")");
        }
    }

    /**
     * Declaring the sender as Player limits this sub-command to players, and their current
     * location is used as the play position.
     */
    @Command("moparticles playhere <effect> [radius]")
    @CommandDescription("Play a particle effect at your position")
    @Permission("moparticles.play")
    public void playhereCommand(
            final Player player,
            @Argument(value = "effect", suggestions = "effect-suggestions") @DefaultNamespace("moparticles") final NamespacedKey effect,
            @Argument("radius") @Default("64.0") final Double radius
    ) {
        double r = radius == null ? 64.0 : radius;
        String resolved = plugin.resolveEffectId(effect);
        UUID id = plugin.getAnimationPlayer().play(resolved, player.getLocation(), r);
        if (id == null) {
            player.sendMessage("§c[MoParticles] unknown effect: §f" + effect);
        } else {
            player.sendMessage("§a[MoParticles] playing §e" + resolved + " §a(id=" + id + ")");
        }
    }

    @Command("moparticles stop <id>")
    @CommandDescription("Stop a playing particle animation by its id")
    @Permission("moparticles.play")
    public void stopCommand(final CommandSender sender, @Argument("id") final String idStr) {
        // UUID.fromString throws IllegalArgumentException on malformed text, which the catch turns
        // into an "invalid uuid" reply.
        try {
            UUID id = UUID.fromString(idStr);
            plugin.getAnimationPlayer().stopAnimation(id);
            // The confirmation is sent without checking whether an animation with that id was
            // running.
            sender.sendMessage("§a[MoParticles] stopped " + id);
        } catch (final IllegalArgumentException ex) {
            sender.sendMessage("§c[MoParticles] invalid uuid: " + idStr);
        }
    }

    @Command("moparticles stopall")
    @CommandDescription("Stop every running particle animation")
    @Permission("moparticles.play")
    public void stopallCommand(final CommandSender sender) {
        plugin.getAnimationPlayer().stopAll();
        sender.sendMessage("§a[MoParticles] all animations stopped");
    }

    @Command("moparticles reload")
    @CommandDescription("Reload particles and resource pack from disk")
    @Permission("moparticles.admin")
    public void reloadCommand(final CommandSender sender) {
        // Particle definitions are reloaded before the resource pack is regenerated, and the reply
        // is sent without checking the outcome of either step.
        plugin.reloadParticles();
        plugin.getResourcePack().generate();
        sender.sendMessage("§a[MoParticles] reloaded");
    }

    @Command("moparticles info <effect>")
    @CommandDescription("Show effect metadata")
    @Permission("moparticles.use")
    public void infoCommand(
            final CommandSender sender,
            @Argument(value = "effect", suggestions = "effect-suggestions") @DefaultNamespace("moparticles") final NamespacedKey effect
    ) {
        // A null definition means the key did not resolve, and the handler stops after telling the
        // sender.
        ParticleDefinition def = plugin.resolveParticle(effect);
        if (def == null) {
            sender.sendMessage("§c[MoParticles] unknown effect: §f" + effect);
            return;
        }
        sender.sendMessage("§6[MoParticles] info §e" + def.id());
        sender.sendMessage("§7  duration: §f" + def.duration() + "s, fps: " + def.fps());
        sender.sendMessage("§7  frames: §f" + def.totalFrames());
        sender.sendMessage("§7  material: §f" + def.material());
        sender.sendMessage("§7  texture: §f" + def.texture());
    }

    /**
     * Tab-completes effect ids in short form ({@code power_pulse}), without
     * the namespace prefix.
     */
    @Suggestions("effect-suggestions")
    public @NonNull Stream<@NonNull String> suggestEffects(
            final @NonNull CommandContext<CommandSender> ctx,
            final @NonNull String input
    ) {
        // Namespaces are stripped and duplicates dropped, so "moparticles:power_pulse" and
        // "other:power_pulse" both become one "power_pulse" suggestion.
        List<String> all = plugin.getParticles().keySet().stream()
                .map(id -> {
                    int colon = id.indexOf(':');
                    return colon < 0 ? id : id.substring(colon + 1);
                })
                .distinct()
                .sorted()
                .collect(Collectors.toCollection(ArrayList::new));
        // Empty input keeps every id. Otherwise matching is a case-insensitive substring test,
        // e.g. "PULSE" keeps "power_pulse".
        if (input != null && !input.isEmpty()) {
            String lo = input.toLowerCase();
            all.removeIf(s -> !s.toLowerCase().contains(lo));
        }
        return all.stream();
    }
}
