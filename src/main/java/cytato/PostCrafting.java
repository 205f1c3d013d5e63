/*
 * Lists the recipes shown in the inventory crafting panel and keeps the selection inside that
 * list. visible filters Recipes.ALL down to patterns at most 2 wide and 2 tall unless a bench is
 * open. clamp then fits recipe and recipeScroll to the filtered count, with a window of five rows.
 */
package cytato;

import java.util.ArrayList;
import java.util.List;

final class PostCrafting {
    private PostCrafting() {}

    /** Outside a crafting bench only recipes that fit a 2×2 grid are listed. */
    static Recipes.Recipe[] visible(InventoryScreen inventory) {
        Recipes.Recipe[] all = Recipes.ALL;
        if (all == null || all.length == 0) return new Recipes.Recipe[0];
        if (inventory.bench) return all;

        List<Recipes.Recipe> compact = new ArrayList<>(all.length);
        for (Recipes.Recipe recipe : all) {
            // Skips bench-only recipes and any width outside 1–2.
            if (recipe == null || recipe.bench()
                    || recipe.width() < 1 || recipe.width() > 2) continue;
            byte[] pattern = recipe.pattern();
            // The row count is length / width. Width 2 with 4 cells gives 2 rows and is kept; 6
            // cells gives 3 rows and is dropped; a length that does not divide evenly is dropped
            // too.
            if (pattern == null || pattern.length == 0
                    || pattern.length % recipe.width() != 0
                    || pattern.length / recipe.width() > 2) continue;
            compact.add(recipe);
        }
        return compact.toArray(new Recipes.Recipe[0]);
    }

    /**
     * Example: with 12 recipes, recipe 9 and scroll 2, scroll stays 2 after the range limits.
     * Because 9 > 2 + 4, it then moves to 5, so the selection is the last of the five visible
     * rows.
     */
    static void clamp(InventoryScreen inventory) {
        Recipes.Recipe[] recipes = visible(inventory);
        inventory.recipe = Math.max(0,
                Math.min(inventory.recipe, Math.max(0, recipes.length - 1)));
        inventory.recipeScroll = Math.max(0,
                Math.min(inventory.recipeScroll, Math.max(0, recipes.length - 5)));
        if (inventory.recipe < inventory.recipeScroll) {
            inventory.recipeScroll = inventory.recipe;
        }
        if (inventory.recipe > inventory.recipeScroll + 4) {
            inventory.recipeScroll = inventory.recipe - 4;
        }
    }
}
