/*
 * Runs a host and a guest in one process over loopback: the host opens its world to LAN through
 * the pause menu, discovery finds its announcement, the guest joins by address, and a block the
 * host sets must arrive in the guest's world.
 */
package cytato;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LanTest {
    @Test
    void anOpenedWorldIsFoundAndAGuestReceivesTheHostsBlocks() throws Exception {
        // Limits discovery targets to loopback before discovery starts.
        System.setProperty("cytato.lan.targets", "127.0.0.1");
        Game host = CraftingTest.fresh();
        LanPlay.discover();
        // Pause menu → ОТКРЫТЬ ДЛЯ LAN → ОТКРЫТЬ МИР
        host.menu.show(Menu.Page.PAUSE);
        host.menu.click(host, 700, 185);
        host.menu.click(host, 300, 330);
        assertTrue(LanPlay.shared(host));
        host.menu.show(null);
        LanPlay.Found found = null;
        for (int i = 0; i < 100 && found == null; i++) {
            Thread.sleep(50);
            found = LanPlay.discoveries().stream().filter(f -> f.name().equals("ТЕСТ")).findFirst().orElse(null);
        }
        assertNotNull(found, "the announcement reaches discovery");
        // The port is the text after the last colon of the announced address.
        String port = found.address().substring(found.address().lastIndexOf(':') + 1);

        Game guest = new Game();
        try {
            LanPlay.join(guest, "127.0.0.1:" + port);
            for (int i = 0; i < 200 && !guest.active; i++) {
                Thread.sleep(20);
                // The host is updated while waiting, since the test thread drives its updates.
                host.update(0.02f);
            }
            assertTrue(LanPlay.guest(guest));
            assertEquals(host.world.seed(), guest.world.seed());
            int x = (int) Math.floor(host.player.x) + 1, y = (int) Math.floor(host.player.y), z = (int) Math.floor(host.player.z);
            host.world.setBlock(x, y, z, World.PLANKS);
            for (int i = 0; i < 200 && guest.world.peekBlock(x, y, z) != World.PLANKS; i++) {
                Thread.sleep(20);
                host.update(0.02f);
                LanPlay.tick(guest, 0.02f);
            }
            assertEquals(World.PLANKS, guest.world.peekBlock(x, y, z));
        } finally {
            // Closes both even when an assertion fails, so the opened world does not remain for
            // later tests.
            LanPlay.close(guest);
            LanPlay.close(host);
        }
    }
}
