/*
 * Runs a modal furnace window. show() binds the screen to the furnace record at a block position,
 * creating one if none exists, and releases the mouse. click() sends a mouse press to one of three
 * places: the close button, one of the three furnace slots, or the player inventory. Slot clicks
 * change furnace.slots and the hand inventory directly, then call game.hand.sync(), and every
 * click path ends with LanPlay.furnaceClick. render() draws the panels, slots, cook and fuel
 * gauges and the shared inventory, and it reads furnace without a null check, so show must come
 * first.
 */
package cytato;

final class FurnaceScreen {

    /**
     * Set by show and cleared by close and reset; nothing in this class reads it.
     */
    boolean open;

    /**
     * Furnace record being edited; null after close or reset, in which case click only notifies
     * LanPlay.
     */
    Furnaces.Furnace furnace;



    /**
     * Goes through Furnaces.open, so opening a block that has no record creates an empty one for
     * that position.
     */
    void show(Game game, int bx, int by, int bz) {

        furnace = game.furnaces.open(bx, by, bz);

        open = true;

        game.setMouseCaptured(false);

    }



    /**
     * When game.inventoryScreen.close refuses, this returns false with state untouched, so callers
     * must not recapture the mouse then.
     */
    boolean close(Game game) {

        if (!game.inventoryScreen.close(game)) return false;

        open = false;

        furnace = null;

        return true;

    }



    /**
     * Clears state without asking the inventory screen, unlike close.
     */
    void reset() {

        open = false;

        furnace = null;

    }



    void click(Game game, int button, boolean shift, float mx, float my) {

        InventoryScreen screen = game.inventoryScreen;

        // Matches the X button drawn in render and is tested before the null-furnace guard, so the
        // window can always be dismissed.
        if (Ui.inside(mx, my, 791f, 85f, 25f, 22f)) {

            if (close(game)) game.setMouseCaptured(true);

            LanPlay.furnaceClick(game);

            return;

        }

        if (furnace == null) {

            LanPlay.furnaceClick(game);

            return;

        }



        // Slot index: 0 is input, 1 is fuel, 2 is output, and -1 means the pointer is over none;
        // the rectangles must match the ones render draws.
        int ui = -1;

        if (Ui.inside(mx, my, 548f, 124f, 40f, 40f)) ui = 0;

        else if (Ui.inside(mx, my, 548f, 178f, 40f, 40f)) ui = 1;

        else if (Ui.inside(mx, my, 711f, 143f, 48f, 48f)) ui = 2;

        if (ui >= 0) {

            Inventory inv = furnace.slots;

            byte item = inv.item(ui);

            // Shift with an empty cursor pushes the stack into the hand inventory; add returns how
            // many fit, so 10 items with room for 6 leave 4 behind.
            if (shift && screen.heldCount == 0) {

                int moved = game.hand.inventory.add(item, inv.amounts[ui], inv.damage[ui]);

                inv.set(ui, item, inv.amounts[ui] - moved, inv.damage[ui]);

            } else {

                // The filter runs only when something held is placed into input or fuel. Input
                // takes smeltable items and fuel takes anything with nonzero burn seconds; a
                // rejected item stays held and a notice is shown.
                if (ui < 2 && screen.heldCount > 0) {

                    boolean ok = ui == 0 ? Items.smeltable(screen.held)

                            : Items.fuelSeconds(screen.held) != 0;

                    if (!ok) {

                        screen.notice(ui == 0 ? "СЮДА: РУДА ИЛИ СЫРОЕ МЯСО" : "ТОПЛИВО: УГОЛЬ, ДОСКИ, БРЁВНА, ПАЛКИ");

                        LanPlay.furnaceClick(game);

                        return;

                    }

                }

                screen.clickSlot(inv, ui, button, ui == 2);

            }

            game.hand.sync();

            LanPlay.furnaceClick(game);

            return;

        }



        // Shift-click on a player slot sends smeltable items to input and fuel items to slot 1,
        // testing smeltable first; anything else falls back to InventoryScreen.quickMove.
        int sourceSlot = InventoryScreen.slotAt(mx, my);

        if (sourceSlot >= 0 && shift && screen.heldCount == 0) {

            Inventory from = game.hand.inventory;

            byte item = from.item(sourceSlot);

            int to = Items.smeltable(item) ? 0 : Items.fuelSeconds(item) > 0 ? 1 : -1;

            if (to < 0) {

                InventoryScreen.quickMove(from, sourceSlot);

                game.hand.sync();

                LanPlay.furnaceClick(game);

                return;

            }

            // The target must be empty or hold the same item, otherwise nothing moves.
            if (!(furnace.slots.item(to) == 0 || furnace.slots.item(to) == item)) {

                LanPlay.furnaceClick(game);

                return;

            }

            // Capped by the space left in a 64 stack: 40 in the slot and 30 in hand moves 24 and
            // leaves 6.
            int a = Math.min(from.amounts[sourceSlot], 64 - furnace.slots.amounts[to]);

            furnace.slots.set(to, item, furnace.slots.amounts[to] + a);

            from.set(sourceSlot, item, from.amounts[sourceSlot] - a, from.damage[sourceSlot]);

            game.hand.sync();

            LanPlay.furnaceClick(game);

            return;

        }

        // Shift is passed as false, so the inventory screen's own shift handling never runs while
        // the furnace is open.
        screen.clickInventory(game, button, false, mx, my);

        LanPlay.furnaceClick(game);

    }



    void render(Game game, float mx, float my) {

        Ui.begin(game.fbWidth, game.fbHeight);

        Ui.rect(0, 0, Ui.WIDTH, Ui.HEIGHT, 0f, 0f, 0f, 0.62f);

        Ui.panel(22, 77, 220, 346);

        Ui.panel(270, 77, 560, 346);

        Ui.text("ПЕЧЬ", 286, 91, 2.6f, 0.2f, 0.2f, 0.2f);

        Ui.button("X", 791, 85, 25, 22, Ui.inside(mx, my, 791, 85, 25, 22), true);

        Ui.fit("ПЕЧЬ И ГОТОВКА", 34, 94, 194, 2.1f, 0.2f, 0.2f, 0.2f);

        String[] help = {

                "1. РУДА / СЫРОЕ МЯСО - СВЕРХУ",

                "2. ТОПЛИВО - СНИЗУ",

                "3. РЕЗУЛЬТАТ - СПРАВА",

                "УГОЛЬ: 80 СЕКУНД",

                "БРЕВНО / ДОСКИ: 15 СЕКУНД",

                "ПАЛКА: 5 СЕКУНД",

                "ОДИН ПРЕДМЕТ: 10 СЕКУНД",

                "SHIFT + ЛКМ - ПЕРЕНЕСТИ",

                "ПЕЧЬ РАБОТАЕТ, ПОКА ТЫ ИГРАЕШЬ"

        };

        for (int i = 0; i < help.length; i++)

            Ui.fit(help[i], 34, 133 + i * 27, 194, 1.6f, 0.25f, 0.25f, 0.25f);

        Ui.fit("СЫРЬЕ", 460, 137, 78, 1.5f, 0.25f, 0.25f, 0.25f);

        Ui.fit("ТОПЛИВО", 460, 191, 78, 1.5f, 0.25f, 0.25f, 0.25f);

        Ui.item(furnace.slots.item(0), furnace.slots.amounts[0], 548, 124, 40, Ui.inside(mx, my, 548, 124, 40, 40));

        Ui.item(furnace.slots.item(1), furnace.slots.amounts[1], 548, 178, 40, Ui.inside(mx, my, 548, 178, 40, 40));

        Ui.item(furnace.slots.item(2), furnace.slots.amounts[2], 711, 143, 48, Ui.inside(mx, my, 711, 143, 48, 48));

        Ui.rect(618, 153, 62, 16, 0.32f, 0.32f, 0.32f, 1f);

        // Fill is 58 px times progress over COOK_TIME, capped at full; 5 s of 10 fills 29 px.
        Ui.rect(620, 155, 58f * Math.min(1f, furnace.progress / Furnaces.COOK_TIME), 12, 0.95f, 0.68f, 0.18f, 1f);

        Ui.text(">", 683, 154, 2, 0.35f, 0.35f, 0.35f);

        if (furnace.burn > 0f) {

            // The flame grows up from y 214 by 30 px times burn over totalBurn; burn 40 of 80
            // draws 15 px. Math.max(1, ...) avoids dividing by a zero totalBurn.
            float k = furnace.burn / Math.max(1f, furnace.totalBurn);

            Ui.rect(604, 214 - 30f * k, 10, 30f * k, 1f, 0.4f, 0.04f, 1f);

        }

        // Remaining seconds are rounded up, so 0.2 s shows as 1.
        Ui.fit(furnace.burn > 0f ? "ГОРИТ: " + (int) Math.ceil(furnace.burn) + " С" : "НУЖНО ТОПЛИВО",

                632, 200, 172, 1.5f, 0.3f, 0.25f, 0.2f);

        // Inventory slots and the held-item cursor are drawn last so the cursor lies over
        // everything.
        game.inventoryScreen.renderSlots(game, mx, my);

        game.inventoryScreen.renderCursor(mx, my);

    }

}
