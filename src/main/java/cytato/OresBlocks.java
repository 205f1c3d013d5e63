package cytato;

// Набор и правила блоков мода.
final class OresBlocks {
    /**
     * Id 14 and ids above 19 count only if listed or fluid; ids past 127 are negative as bytes and
     * fall outside the ranges.
     */
    static boolean known(byte id) {
        return id == Items.WOOL
                || (id >= 0 && id <= 13)
                || (id >= 15 && id <= 19)
                || World.fluid(id)
                || id == World.OBSIDIAN
                || id == 44
                || id == 45;
    }

    // Сплошной - всё, кроме блоков 0 и 4, жидкостей, лестниц и кроватей.
    static boolean solid(byte id) {
        return id != World.AIR && id != World.TORCH && !World.fluid(id)
                && !World.isLadder(id) && !OresBeds.block(id);
    }

    // Предмет, который даёт блок: кровать - 44, лестница - 5, остальные - сами себя.
    static byte item(byte block) {
        return OresBeds.block(block) ? (byte) 44
                : World.isLadder(block) ? World.LADDER : block;
    }
}
