/*
 * Plays an effect's pre-baked frames by keeping one item display entity for each baked particle
 * id. play resolves the effect, registers an ActiveAnimation in the concurrent active map and
 * starts a task that runs every tick. Each tick shows one frame: it removes displays whose
 * particle id is absent, spawns displays for new ids, then moves, rescales and re-items every
 * display. Displays are hidden by default and shown only to the chosen player or to players within
 * the radius. Stop requests go through the stopping set, so a request from any thread is seen by
 * the tick task. In debug mode a small stone block display also marks each particle's position.
 */
package com.dortafen.moparticles.animation;

import com.dortafen.moparticles.MoParticlesPlugin;
import com.dortafen.moparticles.particle.ParticleDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/** Plays baked particle animations using item display entities with an item_model key. */
public final class AnimationPlayer {

    /**
     * The base item; its look comes from the item_model key and custom model data set in
     * buildParticleItem.
     */
    private static final Material DISPLAY_ITEM = Material.PAPER;
    private static final byte BILLBOARD_CENTER = 3;
    private static final byte ITEM_DISPLAY_NONE = 0;
    private static final int FULL_BRIGHT = (15 << 20) | (15 << 4);
    /**
     * Applied to the baked scale before clamping; for example a baked scale of 0.1 becomes 0.5.
     */
    private static final float BEDROCK_SIZE_MULTIPLIER = 5.0F;

    private final MoParticlesPlugin plugin;

    /**
     * Concurrent because isPlaying, play and stopAnimation can be called off the main thread.
     */
    private final ConcurrentHashMap<UUID, ActiveAnimation> active = new ConcurrentHashMap<>();

    /**
     * Ids flagged for stopping; the tick task checks this set before drawing each frame.
     */
    private final Set<UUID> stopping = ConcurrentHashMap.newKeySet();


    public AnimationPlayer(MoParticlesPlugin plugin) { this.plugin = plugin; }

    public boolean isPlaying(UUID id) { return active.containsKey(id); }

    public void stopAnimation(UUID id) {
        if (id == null) return;
        // Flagging first lets the tick task clean up on its own if it runs before the handed-off
        // stop.
        stopping.add(id);
        // cleanup removes entities, which the Bukkit entity API allows only on the main thread, so
        // a stop from another thread is handed to it.
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(plugin, () -> stopAnimation(id));
            return;
        }
        // If the tick task already cleaned up and removed the animation, a is null and only the
        // flag is cleared.
        ActiveAnimation a = active.remove(id);
        if (a != null && a.task != null) a.task.cancel();
        if (a != null) a.cleanup();
        stopping.remove(id);
    }

    public void stopAll() {
        // Iterates a snapshot because stopAnimation removes entries from active.
        for (UUID id : new ArrayList<>(active.keySet())) stopAnimation(id);
    }

    public void shutdown() { stopAll(); }

    public UUID play(String effectId, Location location, double radius) {
        return play(effectId, location, radius, null);
    }

    public UUID play(String effectId, Location location, double radius, Player onlyFor) {
        if (location == null || location.getWorld() == null) {
            plugin.getLogger().warning("play('" + effectId + "') ignored - location is null.");
            return null;
        }
        String resolvedId = plugin.resolveEffectId(effectId);
        ParticleDefinition def = resolvedId == null ? null : plugin.getParticles().get(resolvedId);
        if (def == null) {
            plugin.getLogger().warning("play(): Unknown Effect '" + effectId + "'");
            return null;
        }
        if (def.frames().isEmpty()) {
            plugin.getLogger().warning("play('" + effectId + "') - Effect is empty.");
            return null;
        }
        // A radius of zero or less becomes 64 blocks; playForPlayer relies on this by passing 0.
        if (radius <= 0) radius = 64;

        UUID id = UUID.randomUUID();
        // The location is cloned so later changes by the caller do not move the effect.
        ActiveAnimation a = new ActiveAnimation(id, def, location.clone(), radius, onlyFor);
        active.put(id, a);
        a.start();
        return id;
    }

    public UUID playForPlayer(String effectId, Player player, Location location) {
        if (player == null) return play(effectId, location, 0);
        // With a target player, collectViewers ignores the radius and the player's distance.
        return play(effectId, location, 0, player);
    }

    /**
     * Custom model data carries the CRC-based number as its only float and the tint, white by
     * default, as its only colour; strings and flags are emptied. The item_model key is set only
     * when modelPath parses as a valid NamespacedKey.
     */
    private ItemStack buildParticleItem(Player viewer, ParticleDefinition def, Color colour) {
        ItemStack item = new ItemStack(DISPLAY_ITEM, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        Color tint = colour == null ? Color.WHITE : colour;
        int numericModelId = plugin.modelNumericId(def.id());
        NamespacedKey itemModel = NamespacedKey.fromString(plugin.modelPath(def.id()));

        CustomModelDataComponent cmd = meta.getCustomModelDataComponent();
        cmd.setFloats(List.of((float) numericModelId));
        cmd.setFlags(List.of());
        cmd.setStrings(List.of());
        cmd.setColors(List.of(tint));
        meta.setCustomModelDataComponent(cmd);
        if (itemModel != null) meta.setItemModel(itemModel);
        meta.setHideTooltip(true);
        meta.setEnchantmentGlintOverride(false);
        item.setItemMeta(meta);
        return item;
    }

    private ItemDisplay spawnNativeItemDisplay(Location where) {
        // The consumer configures the entity before it is added to the world. Hidden by default,
        // it is seen only by players given showEntity, and it is not persistent, so it is not
        // saved with the chunk. Interpolation and teleport durations of one tick smooth the moves
        // made every tick.
        return where.getWorld().spawn(where, ItemDisplay.class, e -> {
            e.setVisibleByDefault(false);
            e.setPersistent(false);
            e.setInvulnerable(true);
            e.setGravity(false);
            e.setSilent(true);
            e.setBillboard(Display.Billboard.CENTER);
            e.setBrightness(new Display.Brightness(15, 15));
            e.setInterpolationDelay(0);
            e.setInterpolationDuration(1);
            e.setTeleportDuration(1);
            e.setViewRange(6.0f);
            e.setShadowRadius(0.0f);
            e.setShadowStrength(0.0f);
            e.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
        });
    }

    private void updateNativeItemDisplay(ItemDisplay display, List<Player> viewers, Location where,
                                         ItemStack item, float scaleX, float scaleY) {
        if (display == null || !display.isValid()) return;
        display.teleport(where);
        display.setItemStack(item);
        // Scale is multiplied, then clamped to 0.03..4.0: 0.2 gives 1.0, 1.0 gives 4.0, and 0.001
        // gives 0.03.
        float sx = Math.max(0.03f, Math.min(4.0f, scaleX * BEDROCK_SIZE_MULTIPLIER));
        float sy = Math.max(0.03f, Math.min(4.0f, scaleY * BEDROCK_SIZE_MULTIPLIER));
        // Depth is 1% of the larger side but at least 0.0015, so sx 1.0 and sy 0.5 give 0.01, a
        // flat card.
        float thin = Math.max(0.0015f, Math.max(sx, sy) * 0.01f);
        display.setTransformation(new Transformation(
                new Vector3f(),
                new AxisAngle4f(),
                new Vector3f(sx, sy, thin),
                new AxisAngle4f()));
        // Called every frame, so players who come into range during playback start seeing the
        // display.
        for (Player viewer : viewers) {
            if (viewer.isOnline()) viewer.showEntity(plugin, display);
        }
    }

    private BlockDisplay spawnNativeBlockDisplay(Location where) {
        return where.getWorld().spawn(where, BlockDisplay.class, e -> {
            e.setVisibleByDefault(false);
            e.setPersistent(false);
            e.setInvulnerable(true);
            e.setGravity(false);
            e.setSilent(true);
            e.setBillboard(Display.Billboard.FIXED);
            e.setBrightness(new Display.Brightness(15, 15));
            e.setInterpolationDelay(0);
            e.setInterpolationDuration(1);
            e.setTeleportDuration(1);
            e.setViewRange(6.0f);
            e.setShadowRadius(0.0f);
            e.setShadowStrength(0.0f);
            e.setBlock(Bukkit.createBlockData(Material.STONE));
        });
    }

    private void updateNativeBlockDisplay(BlockDisplay display, List<Player> viewers, Location where, float scale) {
        if (display == null || !display.isValid()) return;
        display.teleport(where);
        // Uniform scale clamped to the same 0.03..4.0 range without the multiplier.
        float s = Math.max(0.03f, Math.min(4.0f, scale));
        display.setTransformation(new Transformation(
                new Vector3f(),
                new AxisAngle4f(),
                new Vector3f(s, s, s),
                new AxisAngle4f()));
        for (Player viewer : viewers) {
            if (viewer.isOnline()) viewer.showEntity(plugin, display);
        }
    }


    /**
     * The per-tick runnable for one playback; its display maps are keyed by baked particle id and
     * are used only from the scheduler task and cleanup.
     */
    private final class ActiveAnimation implements Runnable {

        final UUID id;
        final ParticleDefinition def;
        final Location origin;
        final double radius;
        final Player onlyFor;

        /**
         * Starts at -1 so the first run shows frame 0.
         */
        int frameIndex = -1;
        BukkitTask task;
        final Map<Integer, ItemDisplay> nativeParticleDisplays = new HashMap<>();
        final Map<Integer, BlockDisplay> nativeDebugDisplays = new HashMap<>();

        ActiveAnimation(UUID id, ParticleDefinition def, Location origin, double radius, Player onlyFor) {
            this.id = id;
            this.def = def;
            this.origin = origin;
            this.radius = radius;
            this.onlyFor = onlyFor;
        }

        void start() {
            // Zero delay and a one-tick period give one frame per server tick.
            task = Bukkit.getScheduler().runTaskTimer(plugin, this, 0L, 1L);
        }

        @Override
        public void run() {
            // Handles a stop flagged from another thread before the scheduled stopAnimation runs.
            if (stopping.contains(id)) {
                cleanup();
                active.remove(id);
                stopping.remove(id);
                if (task != null) task.cancel();
                return;
            }
            frameIndex++;
            // With 3 frames, ticks one to three show frames 0 to 2, and tick four ends playback.
            if (frameIndex >= def.frames().size()) {
                cleanup();
                active.remove(id);
                if (task != null) task.cancel();
                return;
            }
            ParticleDefinition.BakedFrame frame = def.frames().get(frameIndex);
            sendFrame(frame);
        }

        void cleanup() {
            for (ItemDisplay display : nativeParticleDisplays.values()) {
                if (display != null && display.isValid()) display.remove();
            }
            nativeParticleDisplays.clear();
            for (BlockDisplay display : nativeDebugDisplays.values()) {
                if (display != null && display.isValid()) display.remove();
            }
            nativeDebugDisplays.clear();
        }

        void sendFrame(ParticleDefinition.BakedFrame frame) {
            if (frame == null) return;

            List<Player> viewers = collectViewers();
            // The frame still advances; displays removed here are spawned again by computeIfAbsent
            // once a viewer is back.
            if (viewers.isEmpty()) {
                // Drop active displays when no player can see the effect
                cleanup();
                return;
            }

            sendNativeFrame(viewers, frame);
        }

        private List<Player> collectViewers() {
            List<Player> viewers = new ArrayList<>();
            // A target player is the only viewer while online, whatever the distance or world.
            if (onlyFor != null) {
                if (onlyFor.isOnline()) viewers.add(onlyFor);
                return viewers;
            }
            if (origin.getWorld() == null) return viewers;
            // Compares squared distances to avoid a square root; radius 64 gives 4096.
            double radiusSq = radius * radius;
            for (Player p : origin.getWorld().getPlayers()) {
                if (p.getLocation().distanceSquared(origin) <= radiusSq) viewers.add(p);
            }
            return viewers;
        }

        private void sendNativeFrame(List<Player> viewers, ParticleDefinition.BakedFrame frame) {
            Set<Integer> desiredParticleIds = new HashSet<>();
            for (ParticleDefinition.BakedParticle bp : frame.particles) desiredParticleIds.add(bp.id);

            // Iterates a copy because entries are removed from the map inside the loop.
            for (Map.Entry<Integer, ItemDisplay> entry : new HashMap<>(nativeParticleDisplays).entrySet()) {
                if (desiredParticleIds.contains(entry.getKey())) continue;
                ItemDisplay removed = nativeParticleDisplays.remove(entry.getKey());
                if (removed != null && removed.isValid()) removed.remove();
            }

            for (ParticleDefinition.BakedParticle bp : frame.particles) {
                Location where = new Location(
                        origin.getWorld(),
                        origin.getX() + bp.dx,
                        origin.getY() + bp.dy,
                        origin.getZ() + bp.dz);
                // A new display spawns at the origin and is moved to its offset by the teleport in
                // updateNativeItemDisplay.
                ItemDisplay display = nativeParticleDisplays.computeIfAbsent(
                        bp.id,
                        key -> spawnNativeItemDisplay(origin));
                updateNativeItemDisplay(
                        display,
                        viewers,
                        where,
                        buildParticleItem(viewers.get(0), def, bp.colour),
                        bp.scaleX,
                        bp.scaleY);
            }

            // Checked every frame, so a change to the debug setting takes effect during playback.
            boolean debug = MoParticlesPlugin.isDebugMode();
            // With debug off, all marker blocks are removed and the reconciliation below is
            // skipped.
            if (!debug) {
                for (BlockDisplay display : nativeDebugDisplays.values()) {
                    if (display != null && display.isValid()) display.remove();
                }
                nativeDebugDisplays.clear();
                return;
            }

            // The same reconciliation as for item displays, so markers follow the particle ids of
            // each frame.
            for (Map.Entry<Integer, BlockDisplay> entry : new HashMap<>(nativeDebugDisplays).entrySet()) {
                if (desiredParticleIds.contains(entry.getKey())) continue;
                BlockDisplay removed = nativeDebugDisplays.remove(entry.getKey());
                if (removed != null && removed.isValid()) removed.remove();
            }

            for (ParticleDefinition.BakedParticle bp : frame.particles) {
                Location where = new Location(
                        origin.getWorld(),
                        origin.getX() + bp.dx,
                        origin.getY() + bp.dy,
                        origin.getZ() + bp.dz);
                BlockDisplay display = nativeDebugDisplays.computeIfAbsent(
                        bp.id,
                        key -> spawnNativeBlockDisplay(origin));
                updateNativeBlockDisplay(display, viewers, where, 0.08f);
            }
        }
    }

}
