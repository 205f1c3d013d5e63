package cytato.api;

/** A recipe a mod adds: pattern cells are item ids row by row (0 empty), width 1–2, or 1–3 at a workbench. */
public record CraftingRecipe(String id, String name, boolean workbench, int width, int[] pattern, int output, int amount) {}
