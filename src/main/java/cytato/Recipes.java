/*
 * Holds the crafting recipe table: a fixed base list built when the class loads, plus mod recipes
 * stored under "mod:id" keys. Each add, removal or clear of mod recipes rebuilds the ALL array,
 * base entries first and then mod entries in insertion order, and publishes it through a volatile
 * field. A Recipe reads its ingredients from its pattern grid, where 0 is an empty cell. Crafting
 * checks and spends those ingredients on a copy of the inventory, so a failed step leaves the
 * caller's inventory unchanged.
 */
package cytato;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import cytato.api.CraftingRecipe;

final class Recipes {
    /**
     * Pattern is a grid stored row by row, width cells per row, so the row count is pattern.length
     * / width.
     */
    record Recipe(String name, byte output, int amount, int width, byte[] pattern, boolean bench) {

        Recipe(String name, byte output, int amount, int width, byte[] pattern, boolean bench) {
            // For example, width 3 with 9 cells gives 3 rows, but width 3 with 8 cells is
            // rejected; amount must also fit in one stack of the output.
            if (pattern == null || width < 1 || pattern.length == 0 || pattern.length % width != 0
                    || amount < 1 || !Items.valid(output) || amount > Items.stackLimit(output)) {
                throw new IllegalArgumentException("Неверный рецепт");
            }
            this.name = name;
            this.output = output;
            this.amount = amount;
            this.width = width;
            // Cloned so later changes to the caller's array do not alter the recipe.
            this.pattern = pattern.clone();
            this.bench = bench;
        }

        /**
         * Counts every cell holding the item; a pick made from item 3 costs 3 of item 3 and 2 of
         * item 14. Item 0 always costs 0 because it marks an empty cell.
         */
        int cost(byte item) {
            if (item == 0) return 0;
            int count = 0;
            for (byte current : this.pattern) if (current == item) count++;
            return count;
        }

        boolean available(Inventory inventory) {
            if (inventory == null) return false;
            for (int cell = 0; cell < this.pattern.length; cell++) {
                byte item = this.pattern[cell];
                // Each distinct item is checked once, at its first cell, against its total count
                // for the whole grid.
                if (item == 0 || appeared(item, cell)) continue;
                if (inventory.count(item) < cost(item)) return false;
            }
            return true;
        }

        boolean craft(Inventory inventory) {
            if (!available(inventory)) return false;
            // Removal and adding the output happen on the copy; any failure returns before
            // copyFrom, so the original stays as it was.
            Inventory next = inventory.copy();
            for (int cell = 0; cell < this.pattern.length; cell++) {
                byte item = this.pattern[cell];
                if (item == 0 || appeared(item, cell)) continue;
                if (!next.remove(item, cost(item))) return false;
            }
            // Fails unless add reports the full amount, so the output must fit in the copied
            // inventory.
            if (next.add(this.output, this.amount) != this.amount) return false;
            inventory.copyFrom(next);
            return true;
        }

        /**
         * Lists each distinct ingredient once with its total; the ladder grid, with seven cells of
         * item 14, yields a single "7 " entry followed by that item's name.
         */
        String costText() {
            StringBuilder text = new StringBuilder();
            for (int cell = 0; cell < this.pattern.length; cell++) {
                byte item = this.pattern[cell];
                if (item == 0 || appeared(item, cell)) continue;
                if (!text.isEmpty()) text.append(" + ");
                text.append(cost(item)).append(' ').append(Items.name(item));
            }
            return text.toString();
        }

        // True if the item already occurs in an earlier cell, so each ingredient is handled once.
        private boolean appeared(byte item, int cell) {
            for (int index = 0; index < cell; index++) if (this.pattern[index] == item) return true;
            return false;
        }
    }

    /**
     * Ints are narrowed to bytes by cast, and the Recipe constructor checks the shape.
     */
    private static Recipe recipe(
            String name,
            byte output,
            int amount,
            int width,
            boolean bench,
            int... ids
    ) {
        byte[] pattern = new byte[ids.length];
        for (int cell = 0; cell < ids.length; cell++) pattern[cell] = (byte) ids[cell];
        return new Recipe(name, output, amount, width, pattern, bench);
    }

    private static Recipe pick(String name, byte output, byte material) {
        // Three material cells across the top row, then item 14 in the centre column of the two
        // lower rows.
        return recipe(name, output, 1, 3, true, material, material, material, 0, 14, 0, 0, 14, 0);
    }

    private static Recipe axe(String name, byte output, byte material) {
        // Material fills the first two cells of the top row and the left cell of the middle row,
        // with item 14 down the centre column.
        return recipe(name, output, 1, 3, true, material, material, 0, material, 14, 0, 0, 14, 0);
    }

    /**
     * Builds a new array instead of changing the old one, so code still reading the previous ALL
     * sees a complete snapshot; callers hold the class lock.
     */
    private static void refresh() {
        var list = new ArrayList<Recipe>(BASE.length + MODDED.size());
        list.addAll(Arrays.asList(BASE));
        list.addAll(MODDED.values());
        ALL = list.toArray(Recipe[]::new);
    }

    static synchronized void clearModRecipes() {
        MODDED.clear();
        refresh();
    }

    static synchronized void removeModRecipes(String mod) {
        if (mod == null) return;
        // Matching "mod:" rather than "mod" keeps mod "a" from removing recipes of mod "ab".
        MODDED.keySet().removeIf(id -> id.startsWith(mod + ":"));
        refresh();
    }

    static synchronized void addModRecipe(String mod, CraftingRecipe input) {
        if (input == null || mod == null || mod.isBlank() || input.id() == null
                || !input.id().matches("[a-z][a-z0-9_-]{0,63}")
                || input.name() == null || input.name().isBlank()
                || input.name().length() > 80) throw new IllegalArgumentException("Неверное имя рецепта");
        // Workbench recipes may use a 3x3 grid, hand recipes only 2x2.
        int maxWidth = input.workbench() ? 3 : 2;
        int width = input.width();
        int[] scheme = input.pattern();
        int product = input.output();
        int count = input.amount();
        // Hand recipes are limited to 2x2: width 2 with 6 cells means 3 rows and is rejected.
        // Product is bounded to 1..127 before the byte cast, so the cast cannot wrap.
        if (scheme == null || width < 1 || width > maxWidth || scheme.length < 1 || scheme.length % width != 0
                || scheme.length / width > maxWidth || product < 1 || product > 127 || !Items.valid((byte) product)
                || count < 1 || count > Items.stackLimit((byte) product)) throw new IllegalArgumentException("Неверный рецепт");
        var pattern = new byte[scheme.length];
        boolean hasInput = false;
        for (int cell = 0; cell < scheme.length; cell++) {
            int item = scheme[cell];
            // Zero is allowed as an empty cell; any other value must be a known item.
            if (item < 0 || item > 127 || item != 0 && !Items.valid((byte) item)) {
                throw new IllegalArgumentException("Неизвестный ингредиент");
            }
            pattern[cell] = (byte) item;
            hasInput |= item != 0;
        }
        // A grid made only of empty cells is rejected.
        if (!hasInput) throw new IllegalArgumentException("Пустой рецепт");
        String id = mod + ":" + input.id();
        // A repeated id is refused rather than replacing the earlier recipe.
        if (MODDED.containsKey(id)) throw new IllegalArgumentException("Рецепт уже зарегистрирован");
        MODDED.put(id, new Recipe(
                input.name(),
                (byte) product,
                count,
                width,
                pattern,
                input.workbench()
        ));
        refresh();
    }

    private static final Map<String, Recipe> MODDED = new LinkedHashMap<>();
    private static final Recipe[] BASE = TetrisToy.recipes(CombatItems.recipes(new Recipe[]{
            recipe("ДОСКИ", (byte) 3, 4, 1, false, 10),
            recipe("ПАЛКИ", (byte) 14, 4, 1, false, 3, 3),
            recipe("ВЕРСТАК", (byte) 9, 1, 2, false, 3, 3,
                    3, 3),
            recipe("ФАКЕЛЫ", (byte) 4, 4, 1, false, 22, 14),
            recipe("ЛЕСТНИЦЫ", (byte) 5, 3, 3, true, 14, 0, 14,
                    14, 14, 14, 14, 0, 14),
            pick("ДЕРЕВЯННАЯ КИРКА", (byte) 24, (byte) 3),
            pick("КАМЕННАЯ КИРКА", (byte) 25, (byte) 2),
            pick("ЖЕЛЕЗНАЯ КИРКА", (byte) 26, (byte) 21),
            pick("АЛМАЗНАЯ КИРКА", (byte) 27, (byte) 23),
            recipe("ПЕЧЬ", (byte) 18, 1, 3, true, 2, 2,
                    2, 2, 0, 2, 2, 2,
                    2),
            axe("ДЕРЕВЯННЫЙ ТОПОР", (byte) 32, (byte) 3),
            axe("КАМЕННЫЙ ТОПОР", (byte) 33, (byte) 2),
            axe("ЖЕЛЕЗНЫЙ ТОПОР", (byte) 34, (byte) 21),
            axe("АЛМАЗНЫЙ ТОПОР", (byte) 35, (byte) 23),
            recipe("ВЕДРО", (byte) 36, 1, 3, true, 21, 0, 21, 0,
                    21, 0, 0, 0, 0),
            recipe("КРОВАТЬ", (byte) 44, 1, 3, true, 41, 41, 41,
                    3, 3, 3),
    }));
    /**
     * Starts as a copy of the base list, so readers get the base recipes before any mod registers
     * one.
     */
    static volatile Recipe[] ALL = BASE.clone();
}
