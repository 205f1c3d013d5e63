/*
 * Declares the callbacks a loaded mod receives; every default is neutral, so a mod overrides only
 * the events it needs, and the before-hooks' boolean lets a mod cancel a break or placement.
 */
package cytato.api;

import java.util.List;

/**
 * What a jar mod implements, found through META-INF/services/cytato.api.Mod. Every hook has a
 * default that does nothing or allows.
 */
public interface Mod {
    /** Recipes the game adds while the mod is active. */
    default List<CraftingRecipe> recipes() { return List.of(); }
    default void enterWorld() {}
    default void leaveWorld() {}
    default void tick(float dt) {}
    /** A GLFW key event; true consumes it. */
    default boolean key(int key, int action) { return false; }
    /** Drawn in the 854x480 UI space with LWJGL's GL11. */
    default void renderHud() {}
    /** False cancels the break. */
    default boolean beforeBreak(BlockEvent event) { return true; }
    /**
     * Runs once the break has happened; being void, it cannot undo it.
     */
    default void afterBreak(BlockEvent event) {}
    /** False cancels the placement. */
    default boolean beforePlace(BlockEvent event) { return true; }
    default void afterPlace(BlockEvent event) {}
}
