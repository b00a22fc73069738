/*
 * Drives the whole plug-in through TestServer: each test enables it in its own temporary folder,
 * types commands as the console or the player, advances the server tick by tick and then inspects
 * the world's entities, the printed output and the generated resource pack zip. The two helpers at
 * the end check that the live displays match one baked frame of an effect and that the pack holds
 * an effect's three entries. Nothing spawns until a tick runs, so most tests tick before looking
 * at the world.
 */
package com.dortafen.moparticles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortafen.moparticles.api.MoParticleAPI;
import com.dortafen.moparticles.particle.ParticleDefinition;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job as a console or the player runs it on the stand-in server. */
class MoParticlesPluginTest {

    /**
     * The reply to play carries the new animation's UUID as id=<uuid> followed by a closing
     * bracket; this captures the hex digits and dashes between them.
     */
    private static final Pattern ANIMATION_ID = Pattern.compile("id=([0-9a-f-]+)\\)");

    /**
     * A fresh directory per test keeps saved particle files, config and the zip from leaking
     * between tests.
     */
    @TempDir
    Path workingDirectory;

    @Test
    void enableLoadsTheBundledEffectsSavesTheirFilesAndWritesTheResourcePack() throws Exception {
        TestServer test = new TestServer(workingDirectory).enable();

        String log = test.output();
        assertTrue(test.plugin.isEnabled());
        // The three bundled effects are rainbow, fire and loading, which the loop below and the
        // pack checks rely on.
        assertTrue(log.contains("Loaded 3 particle effect(s)."), log);
        for (String file : List.of("particles/rainbow.json", "particles/fire.json", "particles/loading.json",
                "textures/circle.png", "textures/cube.png")) {
            assertTrue(new File(test.dataFolder, file).isFile(), file);
        }
        try (ZipFile zip = new ZipFile(new File(test.dataFolder, "generated/resourcepack.zip"))) {
            // 46 is the pack_format that ResourcePackGenerator writes into pack.mcmeta.
            assertEquals(46, json(zip, "pack.mcmeta").getAsJsonObject("pack").get("pack_format").getAsInt());
            for (String name : List.of("rainbow", "fire", "loading")) {
                assertPackHolds(zip, name, true);
            }
        }
    }

    @Test
    void listNamesTheLoadedEffects() throws Exception {
        TestServer test = new TestServer(workingDirectory).enable();

        String listed = test.console("moparticles list");

        assertTrue(listed.contains("Loaded effects: 3"), listed);
        // The ids are listed sorted and comma-separated, which is why fire comes before rainbow.
        assertTrue(listed.contains("moparticles:fire, moparticles:loading, moparticles:rainbow"), listed);
    }

    @Test
    void infoShowsAKnownEffectAndReportsAnUnknownOne() throws Exception {
        TestServer test = new TestServer(workingDirectory).enable();

        String info = test.console("moparticles info moparticles:fire");
        Matcher frames = Pattern.compile("frames: (\\d+)").matcher(info);
        assertTrue(frames.find(), info);
        assertTrue(Integer.parseInt(frames.group(1)) > 0, info);
        // The bundled fire effect draws with textures/circle, one of the two textures saved on
        // enable.
        assertTrue(info.contains("texture: textures/circle"), info);

        // A bare unknown name is reported in its resolved form, prefixed with the moparticles
        // namespace.
        assertTrue(test.console("moparticles info nope").contains("unknown effect: moparticles:nope"));
    }

    @Test
    void playShowsEachFrameAtTheOriginAndRemovesTheDisplaysWhenTheFramesRunOut() throws Exception {
        TestServer test = new TestServer(workingDirectory).enable();
        ParticleDefinition fire = test.plugin.getParticles().get("moparticles:fire");

        // The arguments are the effect, then x, y and z of the origin, then a radius of 16 blocks.
        String said = test.console("moparticles play fire 3 64 -2 16");
        assertTrue(said.contains("playing moparticles:fire"), said);
        UUID id = animationId(said);

        // Frame k is shown after tick k+1: the play command spawns nothing by itself.
        test.tick(1);
        assertDisplaysShow(test, "fire", 0, 3, 64, -2);
        // The second frame must move this same entity rather than replace it: it stays valid and
        // its Y changes.
        Entity first = test.server.getWorld().getEntities().get(0);
        Location before = first.getLocation();
        test.tick(1);
        assertDisplaysShow(test, "fire", 1, 3, 64, -2);
        assertTrue(first.isValid());
        assertNotEquals(before.getY(), first.getLocation().getY());

        // Two ticks showed frames 0 and 1; totalFrames-1 more reach one tick past the last frame,
        // and by then the displays are gone and the id no longer counts as playing.
        test.tick(fire.totalFrames() - 1);
        assertTrue(test.server.getWorld().getEntities().isEmpty());
        assertFalse(test.plugin.getAnimationPlayer().isPlaying(id));
    }

    @Test
    void playShowsNothingToAPlayerOutOfTheRadiusAndReportsAnUnknownEffect() throws Exception {
        TestServer test = new TestServer(workingDirectory).enable();

        // The player stands at 0 64 0, so an origin 100 blocks away with radius 8 spawns nothing.
        test.console("moparticles play fire 100 64 0 8");
        test.tick(3);
        assertTrue(test.server.getWorld().getEntities().isEmpty());

        // The radius can be left out of play; the unknown-effect reply comes before any spawning.
        assertTrue(test.console("moparticles play nope 0 64 0").contains("unknown effect: moparticles:nope"));
    }

    @Test
    void playhereRunsAtThePlayerAndRefusesTheConsole() throws Exception {
        TestServer test = new TestServer(workingDirectory).enable();

        String refused = test.console("moparticles playhere loading");
        // The console is refused with the command framework's message, and the tick below confirms
        // nothing was spawned.
        assertTrue(refused.contains("Must be of type Player"), refused);
        test.tick(1);
        assertTrue(test.server.getWorld().getEntities().isEmpty());

        String said = test.player("moparticles playhere loading");
        // Replies to a player appear in the output with a [to Player] prefix.
        assertTrue(said.contains("[to Player] [MoParticles] playing moparticles:loading"), said);
        test.tick(1);
        // The effect plays at the player's position, 0 64 0.
        assertDisplaysShow(test, "loading", 0, 0, 64, 0);
    }

    @Test
    void stopEndsThatAnimationAndReportsAMalformedId() throws Exception {
        TestServer test = new TestServer(workingDirectory).enable();
        UUID fire = animationId(test.console("moparticles play fire 0 64 0"));
        UUID rainbow = animationId(test.console("moparticles play rainbow 0 64 0"));
        // Two ticks leave both animations with live displays before one is stopped.
        test.tick(2);

        assertTrue(test.console("moparticles stop " + fire).contains("stopped " + fire));
        test.tick(1);

        assertFalse(test.plugin.getAnimationPlayer().isPlaying(fire));
        assertTrue(test.plugin.getAnimationPlayer().isPlaying(rainbow));
        // Every display still in the world must belong to rainbow, so stopping fire removed
        // exactly its own displays.
        for (Entity display : test.server.getWorld().getEntities()) {
            assertEquals("moparticles:particles/rainbow", meta(display).getItemModel().toString());
        }
        assertTrue(test.console("moparticles stop not-a-uuid").contains("invalid uuid: not-a-uuid"));

        // A stop from another thread is carried out on the main thread at the next tick.
        Thread other = new Thread(() -> test.plugin.getAnimationPlayer().stopAnimation(rainbow));
        // join makes sure the stop request has been made before the main thread's next tick.
        other.start();
        other.join();
        test.tick(1);
        assertFalse(test.plugin.getAnimationPlayer().isPlaying(rainbow));
        assertTrue(test.server.getWorld().getEntities().isEmpty());
    }

    @Test
    void stopallEndsEveryAnimation() throws Exception {
        TestServer test = new TestServer(workingDirectory).enable();
        test.console("moparticles play fire 0 64 0");
        test.console("moparticles play rainbow 0 64 0");
        test.tick(2);

        // After stopall, two ticks must leave no display from either animation.
        assertTrue(test.console("moparticles stopall").contains("all animations stopped"));
        test.tick(2);

        assertTrue(test.server.getWorld().getEntities().isEmpty());
    }

    @Test
    void reloadPicksUpANewParticleFileAndPutsItInTheResourcePack() throws Exception {
        TestServer test = new TestServer(workingDirectory).enable();
        Path particles = test.dataFolder.toPath().resolve("particles");
        String fire = Files.readString(particles.resolve("fire.json"));
        // Copying fire.json with its id replaced is enough to define a second effect; dim also
        // points at a texture file that does not exist.
        Files.writeString(particles.resolve("spark.json"), fire.replace("moparticles:fire", "moparticles:spark"));
        Files.writeString(particles.resolve("dim.json"), fire.replace("moparticles:fire", "moparticles:dim")
                .replace("textures/circle", "textures/missing"));

        String said = test.console("moparticles reload");

        assertTrue(said.contains("reloaded"), said);
        // The generator's missing-texture warning is part of what the reload command prints.
        assertTrue(said.contains("Texture") && said.contains("moparticles:dim is missing"), said);
        assertTrue(test.console("moparticles list").contains("moparticles:dim, moparticles:fire, "
                + "moparticles:loading, moparticles:rainbow, moparticles:spark"));
        // The API hands out the same zip file that reload rewrote.
        try (ZipFile zip = new ZipFile(MoParticleAPI.get().getResourcePackFile())) {
            assertPackHolds(zip, "spark", true);
            // dim still gets its item model definition and model, only its texture entry is
            // absent.
            assertPackHolds(zip, "dim", false);
        }
    }

    @Test
    void tabCompletesEffectIdsThroughTheCommandMap() throws Exception {
        TestServer test = new TestServer(workingDirectory).enable();

        // Completion offers bare names, without the namespace, in sorted order.
        assertEquals(List.of("fire", "loading", "rainbow"),
                test.server.getCommandMap().tabComplete(test.server.getConsoleSender(), "moparticles play "));
        // The typed AIN matches rainbow, so matching here ignores case and is not tied to the
        // start of the id.
        assertEquals(List.of("rainbow"),
                test.server.getCommandMap().tabComplete(test.server.getPlayer(), "moparticles info AIN"));
    }

    @Test
    void otherPluginsPlayAndStopEffectsThroughTheApi() throws Exception {
        TestServer test = new TestServer(workingDirectory).enable();
        MoParticleAPI api = MoParticleAPI.get();
        Location origin = new Location(test.server.getWorld(), 0, 64, 0);

        assertEquals(List.of("moparticles:fire", "moparticles:loading", "moparticles:rainbow"), api.listEffects());
        assertTrue(api.hasEffect("moparticles:fire"));
        // hasEffect wants the full id, while play below also accepts a bare name.
        assertFalse(api.hasEffect("fire"));
        assertTrue(api.getResourcePackFile().isFile());
        // An unknown effect gives a null id instead of an exception.
        assertNull(api.play("nope", origin, 16));

        UUID fire = api.play("fire", origin, 16);
        UUID rainbow = api.play("moparticles:rainbow", origin, 16);
        test.tick(1);
        // Called on the main thread, stop takes effect at once: the next line needs no tick.
        api.stop(fire);
        assertFalse(test.plugin.getAnimationPlayer().isPlaying(fire));
        assertTrue(test.plugin.getAnimationPlayer().isPlaying(rainbow));
        api.stopAll();
        // stopAll removes the remaining displays immediately, again without a tick.
        assertTrue(test.server.getWorld().getEntities().isEmpty());

        // A player's own effect ignores the radius: the player sees it 500 blocks away.
        Player player = test.server.getPlayer();
        test.plugin.getAnimationPlayer().playForPlayer("loading", player, new Location(test.server.getWorld(), 500, 64, 0));
        test.tick(1);
        List<Entity> displays = test.server.getWorld().getEntities();
        assertFalse(displays.isEmpty());
        for (Entity display : displays) {
            // Each display is hidden by default and shown only to that player.
            assertFalse(display.isVisibleByDefault());
            assertTrue(player.canSee(display));
        }
    }

    @Test
    void debugModeAddsABlockDisplayMarkerAtEachParticle() throws Exception {
        TestServer test = new TestServer(workingDirectory);
        test.dataFolder.mkdirs();
        // The config must be written before enable so the debug flag is read when the plug-in
        // starts.
        Files.writeString(test.dataFolder.toPath().resolve("config.yml"), "debug: true\n");
        test.enable();

        test.console("moparticles play fire 0 64 0");
        test.tick(3);

        List<Entity> entities = test.server.getWorld().getEntities();
        List<Location> particles = entities.stream().filter(e -> e instanceof ItemDisplay).map(Entity::getLocation).toList();
        List<Location> markers = entities.stream().filter(e -> e instanceof BlockDisplay).map(Entity::getLocation).toList();
        assertFalse(particles.isEmpty());
        // Comparing the two location lists as strings requires a marker at every particle, in the
        // same order.
        assertEquals(particles.toString(), markers.toString());
        for (Entity entity : entities) {
            if (entity instanceof BlockDisplay marker) assertEquals(Material.STONE, marker.getBlock().getMaterial());
        }
    }

    @Test
    void disableStopsRunningAnimationsAndRemovesTheCommand() throws Exception {
        TestServer test = new TestServer(workingDirectory).enable();
        test.console("moparticles play fire 0 64 0");
        test.tick(2);

        test.server.disablePlugins();
        test.tick(2);

        assertTrue(test.server.getWorld().getEntities().isEmpty());
        assertNull(test.server.getCommandMap().getCommand("moparticles"));
        assertNull(test.server.getCommandMap().getCommand("moparticles:moparticles"));
    }

    /**
     * The live displays are exactly the particles of that frame of the effect, at the origin plus
     * their offsets, showing the effect's item model tinted with the particle's colour.
     */
    private static void assertDisplaysShow(TestServer test, String name, int frameIndex, double x, double y, double z) {
        // Frames are indexed from 0, matching the tick count used in the tests above.
        ParticleDefinition.BakedFrame frame = test.plugin.getParticles().get("moparticles:" + name).frames().get(frameIndex);
        List<Entity> displays = test.server.getWorld().getEntities();
        assertFalse(displays.isEmpty());
        assertEquals(frame.particles.size(), displays.size());
        for (ParticleDefinition.BakedParticle particle : frame.particles) {
            // Positions are compared with exact double equality, so each display must sit exactly
            // at origin plus offset.
            Entity display = displays.stream()
                    .filter(d -> d.getLocation().getX() == x + particle.dx && d.getLocation().getY() == y + particle.dy
                            && d.getLocation().getZ() == z + particle.dz)
                    .findFirst().orElseThrow(() -> new AssertionError("no display at offset " + particle.dx
                            + " " + particle.dy + " " + particle.dz));
            ItemMeta meta = meta(display);
            assertEquals("moparticles:particles/" + name, meta.getItemModel().toString());
            // The tint at index 0 in the pack reads the first custom model data colour, so the
            // list must hold exactly the particle's colour.
            assertEquals(List.of(particle.colour), meta.getCustomModelDataComponent().getColors());
            assertTrue(test.server.getPlayer().canSee(display));
        }
    }

    private static ItemMeta meta(Entity display) {
        // Only item displays can be passed here; a debug BlockDisplay would fail the cast.
        return ((ItemDisplay) display).getItemStack().getItemMeta();
    }

    private static UUID animationId(String said) {
        Matcher matcher = ANIMATION_ID.matcher(said);
        assertTrue(matcher.find(), said);
        return UUID.fromString(matcher.group(1));
    }

    /** The pack holds the effect's item model definition and model, and its texture when it has one. */
    private static void assertPackHolds(ZipFile zip, String name, boolean withTexture) throws IOException {
        // The paths assume the moparticles namespace, which all effects checked with this helper
        // use.
        JsonObject model = json(zip, "assets/moparticles/items/particles/" + name + ".json").getAsJsonObject("model");
        assertEquals("moparticles:particles/" + name, model.get("model").getAsString());
        JsonObject tint = model.getAsJsonArray("tints").get(0).getAsJsonObject();
        assertEquals("minecraft:custom_model_data", tint.get("type").getAsString());
        assertEquals(0, tint.get("index").getAsInt());
        JsonObject itemModel = json(zip, "assets/moparticles/models/particles/" + name + ".json");
        assertEquals("minecraft:item/generated", itemModel.get("parent").getAsString());
        assertEquals("moparticles:item/particles/" + name,
                itemModel.getAsJsonObject("textures").get("layer0").getAsString());
        ZipEntry texture = zip.getEntry("assets/moparticles/textures/item/particles/" + name + ".png");
        // withTexture true requires the PNG entry, false requires its absence.
        assertEquals(withTexture, texture != null);
    }

    private static JsonObject json(ZipFile zip, String entry) throws IOException {
        ZipEntry found = zip.getEntry(entry);
        assertNotNull(found, entry);
        // Entries are decoded as UTF-8, the charset the generator writes them in.
        return JsonParser.parseString(new String(zip.getInputStream(found).readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }
}
