/*
 * Builds real mod jars at test time: jar compiles a Mod class against the main classes, packs it
 * with mod.properties and a services file into ModManager.DIRECTORY, and pump polls the manager
 * until nothing is still loading. The test then checks that recipes are added, a throwing mod is
 * switched off with its recipe, a veto stops a break, an invalid id is refused, and a switched-off
 * mod stays off on the next start.
 */
package cytato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModsTest {
    @TempDir Path build;

    /** Compiles one Mod class and packs it with its mod.properties and services file. */
    void jar(String file, String properties, String className, String body) throws IOException {
        Path source = build.resolve(className + ".java");
        Files.writeString(source, "import cytato.api.*; import java.util.List;\npublic class " + className
                + " implements Mod {\n" + body + "\n}\n");
        // The compiler returns 0 only on success; ../classes is resolved against the working
        // directory.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", Path.of("../classes").toAbsolutePath().toString(), "-d", build.toString(), source.toString()));
        Files.createDirectories(ModManager.DIRECTORY);
        try (var jar = new JarOutputStream(Files.newOutputStream(ModManager.DIRECTORY.resolve(file)))) {
            jar.putNextEntry(new JarEntry("mod.properties"));
            jar.write(properties.getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new JarEntry("META-INF/services/cytato.api.Mod"));
            // The services file names the class, which is in the default package.
            jar.write(className.getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new JarEntry(className + ".class"));
            jar.write(Files.readAllBytes(build.resolve(className + ".class")));
        }
    }

    static void pump(ModManager mods, int expected) throws InterruptedException {
        // Waits while any entry still shows ЗАГРУЗКА, up to 200 polls of 20 ms, calling pump each
        // time.
        for (int i = 0; i < 200 && mods.entries.stream().filter(e -> e.state.equals("ЗАГРУЗКА")).count() > 0; i++) {
            Thread.sleep(20);
            mods.pump();
        }
        assertEquals(expected, mods.loadedCount());
    }

    @Test
    void jarModsAreLoadedAddRecipesVetoBreakingAndCanBeSwitchedOff() throws Exception {
        Game game = CraftingTest.fresh();
        jar("a-sand.jar", "id=sandguard\nname=Sand Guard\nversion=1.0\n", "SandGuard",
                "public List<CraftingRecipe> recipes() { return List.of(new CraftingRecipe(\"glass\", \"СТЕКЛО\", false, 2, new int[] {12, 12}, 2, 1)); }\n"
                + "public boolean beforeBreak(BlockEvent e) { return e.block() != 12; }");
        jar("b-boom.jar", "id=boom\nname=Boom\nversion=2\n", "Boom",
                "public List<CraftingRecipe> recipes() { return List.of(new CraftingRecipe(\"boom\", \"БУМ\", false, 1, new int[] {13}, 2, 1)); }\n"
                + "public void tick(float dt) { throw new IllegalStateException(\"boom\"); }");
        // An id containing a space is refused: the entry is listed with no id and a reason, and is
        // not among the 2 loaded.
        jar("c-bad.jar", "id=Bad Id\nname=Bad\n", "Bad", "");
        game.mods.load();
        pump(game.mods, 2);
        assertEquals(3, game.mods.entries.size());
        ModManager.Entry bad = game.mods.entries.get(2);
        assertNull(bad.id);
        assertFalse(bad.reason.isBlank());
        assertTrue(Arrays.stream(Recipes.ALL).anyMatch(r -> r.name().equals("СТЕКЛО")));

        // The throwing mod is switched off on its first tick, with its recipe.
        game.update(0.05f);
        // The update just before ticked the mods, so Boom's exception has already switched it off.
        ModManager.Entry boom = game.mods.entries.get(1);
        assertFalse(boom.active);
        assertTrue(boom.reason.startsWith("ОШИБКА"));
        assertFalse(Arrays.stream(Recipes.ALL).anyMatch(r -> r.name().equals("БУМ")));
        assertEquals(1, game.mods.loadedCount());

        int[] cell = {(int) Math.floor(game.player.x), (int) Math.floor(game.player.y) - 1, (int) Math.floor(game.player.z)};
        game.world.setBlock(cell[0], cell[1], cell[2], World.SAND);
        // SandGuard's beforeBreak vetoes this block, so harvest returns false and the sand stays.
        assertFalse(game.harvest(cell));
        assertEquals(World.SAND, game.world.getBlock(cell[0], cell[1], cell[2]));

        // Switched off, it is still listed on the next start but not started.
        ModManager.Entry sand = game.mods.entries.get(0);
        game.mods.toggle(sand);
        assertFalse(game.mods.enabledNext(sand));
        assertTrue(Files.readString(ModManager.CHOICES).contains("sandguard=false"));
        // A new manager reads the choices file: SandGuard is listed but off and Bad is refused, so
        // only Boom counts as loaded.
        ModManager next = new ModManager(game);
        next.load();
        pump(next, 1);
        assertEquals("Sand Guard", next.entries.get(0).name);
        assertFalse(next.entries.get(0).active);
        next.close();
        // Switches SandGuard back on so the choices file does not carry sandguard=false into later
        // runs.
        game.mods.toggle(sand);
    }
}
