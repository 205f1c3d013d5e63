/*
 * Static lookup tables for the item byte ids: what kind each id is, how it stacks, its tool tier,
 * durability and damage, mining times and harvest rules, smelting and fuel values, texture tiles
 * and display names. Most answers come from id ranges, so the tier helpers (tier, toolTier) feed
 * durability, canHarvest and miningTime. Sword questions are passed to CombatItems, and block
 * questions are passed to World. Nothing here holds state, so calls can come in any order.
 */
package cytato;

final class Items {
    /**
     * Picks and axes each take four consecutive ids ordered wood, stone, iron, diamond. The range
     * checks and the "id minus first id plus one" tier sums depend on that order. For example,
     * IRON_AXE 34 gives 34 - 32 + 1 = 3.
     */
    static final byte
            COAL_ORE = 15, IRON_ORE = 16, DIAMOND_ORE = 17, FURNACE = 18, RAW_IRON = 20, IRON = 21, COAL = 22,
            DIAMOND = 23, WOOD_PICK = 24, STONE_PICK = 25, IRON_PICK = 26,
            DIAMOND_PICK = 27, WOOD_AXE = 32, STONE_AXE = 33, IRON_AXE = 34, DIAMOND_AXE = 35,
            BUCKET = 36, WATER_BUCKET = 37, LAVA_BUCKET = 38,
            RAW_PORK = 39, RAW_BEEF = 40, WOOL = 41, ROTTEN_FLESH = 42,
            LAST = 43, BEDROCK = 19;

    static boolean axe(byte item) {
        return item >= WOOD_AXE && item <= DIAMOND_AXE;
    }

    static boolean tool(byte item) { return CombatItems.sword(item) || pick(item) || axe(item); }

    static boolean bucket(byte item) {
        return item >= BUCKET && item <= LAVA_BUCKET;
    }

    /**
     * Picks and axes map to tiers 1 to 4, swords take CombatItems' tier, and every other item gets
     * 0.
     */
    static int toolTier(byte item) {
        return CombatItems.sword(item)
                ? CombatItems.tier(item)
                : pick(item) ? item - WOOD_PICK + 1 : axe(item) ? item - WOOD_AXE + 1 : 0;
    }

    /**
     * Axes hit for a flat 6 whatever their tier, while picks scale with tier. IRON_PICK (tier 3)
     * hits for 4.
     */
    static int attackDamage(byte item) {
        return CombatItems.sword(item)
                ? CombatItems.baseDamage(item)
                : axe(item) ? 6 : pick(item) ? 1 + tier(item) : 1;
    }

    static boolean pick(byte item) {
        return item >= WOOD_PICK && item <= DIAMOND_PICK;
    }

    static boolean valid(byte item) {
        // && binds tighter than ||, so the known-block checks form one group. Ladder blocks are
        // rejected there, but LADDER is accepted on its own.
        return item == TetrisToy.ITEM || CombatItems.sword(item)
                || World.known(item) && item != World.AIR && item != BEDROCK
                && !World.fluid(item) && !World.isLadder(item)
                || item == World.LADDER || item == World.STICK || item >= RAW_IRON && item <= DIAMOND_PICK
                || item >= WOOD_AXE && item <= 44 || item >= 46 && item <= 49;
    }

    static int stackLimit(byte item) {
        // The Tetris toy, tools, buckets and 44 never stack.
        return item == TetrisToy.ITEM
                ? 1
                : tool(item) || bucket(item) || item == 44
                ? 1
                : 64;
    }

    /**
     * Only picks count here, so canHarvest treats axes and swords as tier 0 even though toolTier
     * gives them a tier.
     */
    static int tier(byte item) {
        return pick(item) ? item - WOOD_PICK + 1 : 0;
    }

    /**
     * Durability is keyed by toolTier, so a pick and an axe of the same material share a value.
     * STONE_AXE is tier 2 and gets 132. Non-tools get 0.
     */
    static int durability(byte item) {
        return switch (toolTier(item)) {
            case 1 -> 60;
            case 2 -> 132;
            case 3 -> 250;
            case 4 -> 1024;
            default -> 0;
        };
    }

    /**
     * A tool's damage must stay below its durability, so a wooden pick accepts 0 to 59. Every
     * non-tool must carry exactly 0, and negative damage is always rejected.
     */
    static boolean validDamage(byte item, int damage) {
        return damage >= 0 && (tool(item) ? damage < durability(item) : damage == 0);
    }

    /**
     * 99 is above any tier tier() can return, so bedrock can never be harvested. Blocks that are
     * not listed need no tool.
     */
    static int requiredTier(byte block) {
        return switch (block) {
            case BEDROCK -> 99;
            case World.STONE, COAL_ORE, FURNACE -> 1;
            case IRON_ORE -> 2;
            case DIAMOND_ORE -> 3;
            case World.OBSIDIAN -> 4;
            default -> 0;
        };
    }

    static boolean canHarvest(byte block, byte tool) {
        return tier(tool) >= requiredTier(block);
    }

    /**
     * Iron ore drops itself rather than a raw item, and it is smelted directly in smeltResult.
     */
    static byte drop(byte block) {
        return switch (block) {
            case COAL_ORE -> COAL;
            case IRON_ORE -> IRON_ORE;
            case DIAMOND_ORE -> DIAMOND;
            default -> World.item(block);
        };
    }

    static float miningTime(byte block, byte tool) {
        // Bedrock is checked first because the Math.max floor below would otherwise turn it into a
        // finite time.
        if (block == BEDROCK) return Float.POSITIVE_INFINITY;
        var base = switch (block) {
            case World.STONE, COAL_ORE, IRON_ORE -> 1.5f;
            case World.PLANKS, World.WORKBENCH, World.LOG -> 2.0f;
            case World.TORCH, World.LEAVES -> .2f;
            case 44, 45 -> .4f;
            case DIAMOND_ORE -> 3.0f;
            case FURNACE -> 3.5f;
            case World.OBSIDIAN -> 12.0f;
            default -> .65f;
        };
        // Picks speed up blocks that need a tier; axes speed up wooden blocks
        var mul = (requiredTier(block) > 0 ? pick(tool)
                : axe(tool) && (block == World.PLANKS || block == World.WORKBENCH || block == World.LOG))
                ? switch (toolTier(tool)) { case 1 -> 2.0f; case 2 -> 4.0f; case 3 -> 6.0f; case 4 -> 8.0f; default -> 1.0f; }
                : 1.0f;
        var correct = canHarvest(block, tool);
        // A harvestable block takes base times 1.5, otherwise base times 5, divided by the tool
        // multiplier, with a floor of 0.08. Stone with a stone pick gives 1.5 * 1.5 / 4 = 0.5625,
        // and with bare hands 1.5 * 5 / 1 = 7.5. A log with an iron axe gives 2 * 1.5 / 6 = 0.5.
        return Math.max(0.08f, base * (correct ? 1.5f : 5.0f) / mul);
    }

    /**
     * Diamond tools return 0.5, iron tools 1.5 and everything else 2.0, keyed by toolTier, so
     * swords and axes follow the same table as picks.
     */
    static float toolTime(byte tool) {
        return switch (toolTier(tool)) { case 3 -> 1.5f; case 4 -> 0.5f; default -> 2.0f; };
    }

    /**
     * The messages follow requiredTier's values. Blocks that need no tool fall to the default and
     * get no message text.
     */
    static String requirement(byte block) {
        return switch (requiredTier(block)) {
            case 1 -> "НУЖНА ДЕРЕВЯННАЯ КИРКА ИЛИ ЛУЧШЕ";
            case 2 -> "НУЖНА КАМЕННАЯ КИРКА ИЛИ ЛУЧШЕ";
            case 3 -> "НУЖНА ЖЕЛЕЗНАЯ КИРКА ИЛИ ЛУЧШЕ";
            case 4 -> "НУЖНА АЛМАЗНАЯ КИРКА";
            case 99 -> "ЭТА ПОРОДА НЕРАЗРУШИМА";
            default -> "";
        };
    }

    /**
     * Items missing from this switch return 0 seconds, which marks them as not usable as fuel.
     */
    static int fuelSeconds(byte item) {
        return switch (item) { case COAL -> 80; case World.PLANKS, World.LOG -> 15; case World.STICK -> 5; default -> 0; };
    }

    static boolean smeltable(byte block) { return smeltResult(block) != 0; }

    /**
     * 0 serves as the "nothing to smelt" marker that smeltable tests against.
     */
    static byte smeltResult(byte item) {
        return switch (item) {
            case RAW_IRON, IRON_ORE -> IRON;
            case RAW_PORK -> 48;
            case RAW_BEEF -> 49;
            case 46 -> 47;
            default -> 0;
        };
    }

    static boolean cooked(byte item) { return item >= 47 && item <= 49; }

    static boolean food(byte item) {
        return item == RAW_PORK || item == RAW_BEEF || item == ROTTEN_FLESH || item >= 46 && item <= 49;
    }

    /**
     * Any id from RAW_IRON upward that World does not know as a block counts, together with 44 and
     * sticks.
     */
    static boolean iconItem(byte item) {
        return item == 44 || item == World.STICK || item >= RAW_IRON && !World.known(item);
    }

    /**
     * Ids that are not listed fall back to the grass side tile.
     */
    static int sideTile(byte item) {
        return switch (item) {
            case World.STONE -> Textures.STONE;
            case World.PLANKS -> Textures.PLANKS;
            case World.WORKBENCH -> 7;
            case World.LOG -> 8;
            case World.LEAVES -> 10;
            case World.SAND -> 11;
            case World.DIRT -> Textures.DIRT;
            case COAL_ORE -> 12;
            case IRON_ORE -> 13;
            case DIAMOND_ORE -> 14;
            case BEDROCK -> 19;
            case FURNACE -> 15;
            case WOOL -> 22;
            case World.OBSIDIAN -> 21;
            default -> Textures.GRASS_SIDE;
        };
    }

    /**
     * Only blocks with a distinct top face are listed; every other id reuses its side tile.
     */
    static int topTile(byte item) {
        return switch (item) {
            case World.GRASS -> Textures.GRASS_TOP;
            case World.WORKBENCH -> 6;
            case World.LOG -> 9;
            case FURNACE -> 16;
            default -> sideTile(item);
        };
    }

    /**
     * The Tetris item and swords are handled before the switch. Every other result passes through
     * InventoryInput.itemName, including the "?" used for unlisted ids.
     */
    static String name(byte item) {
        if (item == TetrisToy.ITEM) return "Tetris";
        if (CombatItems.sword(item)) return InventoryInput.itemName(CombatItems.name(item));
        return InventoryInput.itemName(switch (item) {
            case World.AIR -> "ПУСТО";
            case World.GRASS -> "ТРАВА";
            case World.STONE -> "КАМЕНЬ";
            case World.PLANKS -> "ДОСКИ";
            case World.TORCH -> "ФАКЕЛ";
            // All four ladder orientations share one display name.
            case World.LADDER_N, World.LADDER_E, World.LADDER_S, World.LADDER_W -> "ЛЕСТНИЦА";
            case World.WORKBENCH -> "ВЕРСТАК";
            case World.LOG -> "БРЕВНО";
            case World.LEAVES -> "ЛИСТВА";
            case World.SAND -> "ПЕСОК";
            case World.DIRT -> "ЗЕМЛЯ";
            case World.STICK -> "ПАЛКА";
            case RAW_IRON -> "СЫРОЕ ЖЕЛЕЗО";
            case IRON -> "ЖЕЛЕЗНЫЙ СЛИТОК";
            case COAL_ORE -> "УГОЛЬНАЯ РУДА";
            case IRON_ORE -> "ЖЕЛЕЗНАЯ РУДА";
            case DIAMOND_ORE -> "ЛУННАЯ АЛМАЗНАЯ РУДА";
            case COAL -> "УГОЛЬ";
            case DIAMOND -> "ЛУННЫЙ АЛМАЗ";
            case WOOL -> "ШЕРСТЬ";
            case FURNACE -> "ПЕЧЬ";
            case BEDROCK -> "КОРЕННАЯ ПОРОДА";
            case WOOD_PICK -> "ДЕРЕВЯННАЯ КИРКА";
            case STONE_PICK -> "КАМЕННАЯ КИРКА";
            case IRON_PICK -> "ЖЕЛЕЗНАЯ КИРКА";
            case DIAMOND_PICK -> "АЛМАЗНАЯ КИРКА";
            case LAVA_BUCKET -> "ВЕДРО ЛАВЫ";
            case WATER_BUCKET -> "ВЕДРО ВОДЫ";
            case BUCKET -> "ВЕДРО";
            case WOOD_AXE -> "ДЕРЕВЯННЫЙ ТОПОР";
            case STONE_AXE -> "КАМЕННЫЙ ТОПОР";
            case IRON_AXE -> "ЖЕЛЕЗНЫЙ ТОПОР";
            case DIAMOND_AXE -> "АЛМАЗНЫЙ ТОПОР";
            case RAW_PORK -> "СВИНИНА";
            case RAW_BEEF -> "ГОВЯДИНА";
            case ROTTEN_FLESH -> "ГНИЛАЯ ПЛОТЬ";
            case World.OBSIDIAN -> "ОБСИДИАН";
            case 44 -> "КРОВАТЬ";
            case 46 -> "СЫРАЯ БАРАНИНА";
            case 47 -> "ЖАРЕНАЯ БАРАНИНА";
            case 48 -> "ЖАРЕНАЯ СВИНИНА";
            case 49 -> "ЖАРЕНАЯ ГОВЯДИНА";
            default -> "?";
        });
    }
}
