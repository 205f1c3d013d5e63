package cytato;

/** Pure selection rules used by the recipe column and its pagination. */
final class RecipeSelection {
    private RecipeSelection() {
    }

    /** Clamps the selected recipe and the scroll of the five visible rows to the recipe list. */
    static void clamp(InventoryScreen inventory) {
        int total = Recipes.ALL.length;
        if (total == 0) {
            inventory.recipe = 0;
            inventory.recipeScroll = 0;
            return;
        }
        inventory.recipe = Math.max(0, Math.min(inventory.recipe, total - 1));
        // Five rows are visible. With 12 recipes the maximum scroll is 7, which shows rows 7 to
        // 11.
        int maximumScroll = Math.max(0, total - 5);
        inventory.recipeScroll = Math.max(0, Math.min(inventory.recipeScroll, maximumScroll));
    }
}
