/*
 * Runs the inventory and crafting screen: a 9-slot crafting grid and a cursor stack (held,
 * heldCount, heldDamage) kept apart from the player's hand inventory. show opens it, and click
 * sends each mouse press in turn to the close button, the scroll buttons, the recipe or creative
 * list, the grid, the result slot and finally the player's slots. render draws that layout at the
 * same coordinates that click tests. Every change to the hand inventory is followed by
 * g.hand.sync(), and the screen only closes once close has moved the cursor and grid contents back
 * into the inventory.
 */
package cytato;

final class InventoryScreen {
/**
 * Shared by slotAt and renderSlots so that hit-testing lines up with drawing; CELL is the pitch
 * and 40 the drawn cell size.
 */
static final float GRID_X = 292, GRID_Y = 244, CELL = 42, HOTBAR_Y = 382;
    /**
     * Grid slots are indexed row*3+col, so in 2x2 mode only slots 0, 1, 3 and 4 can be clicked.
     */
    final Inventory grid = new Inventory(9);
    boolean open, bench;
    byte held;
    /**
     * A heldCount of 0 means the cursor is empty, and the code then resets held and heldDamage to
     * 0.
     */
    int heldCount, heldDamage, recipe, recipeScroll;
    private String message = "";
    private double messageUntil;

    void show(Game g, boolean atBench) { open = true; bench = atBench; message = ""; g.setMouseCaptured(false); }
    /**
     * Merges the cursor first and then each grid slot into a copy, so if anything does not fit the
     * real inventory is unchanged and the screen stays open.
     */
    boolean close(Game g) {
        Inventory test = g.hand.inventory.copy();
        if(heldCount > 0 && test.add(held, heldCount, heldDamage)!=heldCount) { notice("ОСВОБОДИ МЕСТО ДЛЯ ПРЕДМЕТОВ"); return false; }
        for(int i=0;i<9;i++) if(grid.amounts[i]>0 && test.add(grid.item(i), grid.amounts[i], grid.damage[i])!=grid.amounts[i]) {
            notice("ОСВОБОДИ МЕСТО ДЛЯ КРАФТА"); return false;
        }
        g.hand.inventory.copyFrom(test);
        grid.clear(); held=0; heldDamage=0; heldCount=0; open=false; g.hand.sync(); return true;
    }
    void reset() {
        // Clears the grid and cursor without adding their items back to any inventory.
        grid.clear(); open=false; held=0; recipeScroll=0; recipe=0; heldDamage=0; heldCount=0; message="";
    }
    /**
     * The expiry is in seconds of System.nanoTime plus 3; renderCursor shows the message until
     * then.
     */
    void notice(String value) { message=value; messageUntil=System.nanoTime()/1_000_000_000d+3; }
    /**
     * Wheel down (y<0) moves one row further; click and render later clamp this to count-5, so 60
     * with 12 entries becomes 7.
     */
    void scroll(double y) { recipeScroll=Math.max(0,Math.min(60,recipeScroll+(y<0?1:-1))); }

    Recipes.Recipe match() { return OresCrafting.match(grid, bench); }
    /**
     * Single-player only. With all=false one craft goes onto the cursor, but only if the cursor is
     * empty or holds the same undamaged item and stays within the stack limit. With all=true up to
     * 64 crafts go straight into the hand inventory, stopping when the recipe no longer matches or
     * the output does not fit. An output of 4 crafted three times reports X12.
     */
    boolean take(Game g, boolean all) {
        if(g.net.online) { notice("РУЧНОЙ КРАФТ: ОДИНОЧНАЯ ИГРА"); return false; }
        boolean any=false; int made=0; String name="";
        for(int i=0;i<(all?64:1);i++) {
            Recipes.Recipe r=match(); if(r==null) break;
            if(all) {
                Inventory test=g.hand.inventory.copy();
                if(test.add(r.output(), r.amount())!=r.amount()) break;
                g.hand.inventory.copyFrom(test);
            } else {
                if(heldCount>0 && (held!=r.output()||heldDamage!=0) || heldCount+r.amount()>Items.stackLimit(r.output())) break;
                held=r.output(); heldCount+=r.amount(); heldDamage=0;
            }
            // Each craft removes one item from every non-empty grid slot.
            for(int s=0;s<9;s++) if(grid.amounts[s]>0) grid.set(s, grid.item(s), grid.amounts[s]-1, grid.damage[s]);
            any=true; made+=r.amount(); name=r.name();
        }
        g.hand.sync(); if(any) notice("СОЗДАНО: "+name+" X"+made); return any;
    }
    /**
     * First returns the current grid contents to a copy of the inventory, then removes one of each
     * pattern ingredient from it. Both the inventory and the grid are committed only if every step
     * succeeds.
     */
    void autofill(Game g, Recipes.Recipe r) {
        if(g.net.online || r.bench() && !bench) return;
        Inventory copy=g.hand.inventory.copy();
        for(int i=0;i<9;i++) if(grid.amounts[i]>0 && copy.add(grid.item(i),grid.amounts[i],grid.damage[i])!=grid.amounts[i]) {
            notice("НЕТ МЕСТА ДЛЯ ПРЕДМЕТОВ ИЗ СЕТКИ"); return;
        }
        Inventory result=new Inventory(9);
        for(int i=0;i<r.pattern().length;i++) if(r.pattern()[i]!=0) { if(!copy.remove(r.pattern()[i],1)) { notice("НЕ ХВАТАЕТ РЕСУРСОВ"); return; }
            // Maps a pattern of the recipe's width onto the 3-wide grid: with width 2, index 3
            // becomes row 1, column 1, which is slot 4.
            result.set(i/r.width()*3+i%r.width(), r.pattern()[i], 1); }
        g.hand.inventory.copyFrom(copy); grid.copyFrom(result); g.hand.sync();
    }

    void click(Game g, int button, boolean quick, float x, float y) {
        // The handlers run in a fixed order, and the first one that claims the click returns.
        if(InventoryInput.click(this, g, button, x, y)) return;
        if(Ui.inside(x,y,791,85,25,22)) { if(close(g)) g.setMouseCaptured(true); return; }
        if(Ui.inside(x,y,30,382,90,23)) { scroll(1); return; } if(Ui.inside(x,y,132,382,90,23)) { scroll(-1); return; }
        boolean creative=OresSystems.state(g.player).creative && !g.net.online; Recipes.Recipe[] list=OresCrafting.visible(bench);
        // Clamping here keeps the five visible rows filled when the list has shrunk.
        byte[] palette=OresCrafting.palette(); int count=creative?palette.length:list.length; recipeScroll=Math.min(recipeScroll, Math.max(0,count-5));
        for(int row=0;row<5;row++) { int index=row+recipeScroll; if(index<count && Ui.inside(x,y,30,123+row*49,202,43)) { recipe=index;
            // Sets the cursor to a full stack of the item rather than adding to it, and only when
            // the cursor is empty or already holds that item.
            if(creative) { byte item=palette[index]; if(heldCount==0||held==item) { held=item; heldCount=Items.stackLimit(item); heldDamage=0; } }
            else autofill(g,list[index]); return; } }
        int n=bench?3:2;
        for(int i=0;i<n;i++) for(int j=0;j<n;j++) if(Ui.inside(x,y,530+j*30,126+i*30,28,28)) {
            // A quick click with an empty cursor pushes the grid stack into the hand inventory,
            // and whatever did not fit stays in the slot.
            int s=i*3+j; if(quick && heldCount==0) { int added=g.hand.inventory.add(grid.item(s),grid.amounts[s],grid.damage[s]); grid.set(s,grid.item(s),grid.amounts[s]-added,grid.damage[s]); g.hand.sync(); }
            else clickSlot(grid,s,button,false); return;
        }
        // The result icon and the button both craft, and holding the quick modifier crafts as many
        // as possible.
        if(Ui.inside(x,y,711,133,46,46)||Ui.inside(x,y,691,191,111,25)) { take(g, quick); return; }
        clickInventory(g, button, quick, x, y);
    }
    // The first 27 screen cells are storage slots 9-35, the last row is the hotbar (slots 0-8).
    static int slotAt(float x, float y) {
        for(int index=0;index<36;index++) {
            // For example, screen index 30 lies in the hotbar row, column 3, and maps to slot 3; a
            // point outside every cell returns -1.
            float sx=GRID_X+index%9*CELL, sy=index<27?GRID_Y+index/9*CELL:HOTBAR_Y;
            if(Ui.inside(x,y,sx,sy,40,40)) return index<27?index+9:index-27;
        } return -1;
    }
    void clickInventory(Game g, int button, boolean quick, float x, float y) {
        // A click outside both panels throws the cursor stack: the right button throws one item,
        // any other button throws all of it. The count drops only if throwItem reports success.
        int slot=slotAt(x,y); if(slot<0) { if(heldCount>0&&!Ui.inside(x,y,22,77,808,346)) { int amount=button==1?1:heldCount; if(g.throwItem(held,amount,heldDamage)) { heldCount-=amount; if(heldCount==0){held=0;heldDamage=0;} } } return; }
        if(quick && heldCount==0) quickMove(g.hand.inventory,slot); else clickSlot(g.hand.inventory,slot,button,false); g.hand.sync();
    }
    /**
     * The right button (b==1) on an empty cursor takes half a stack, rounded up (5 takes 3 and
     * leaves 2); with a cursor stack it puts one item into an empty or matching slot below the
     * stack limit. The left button tops up a matching slot to the limit, and otherwise swaps the
     * cursor with the slot, including an empty one.
     */
    void clickSlot(Inventory c, int s, int b, boolean quick) {
        byte item=c.item(s);int amount=c.amounts[s],dura=c.damage[s];
        if(quick) { if(amount==0)return; if(heldCount==0){int n=b==1?(amount+1)/2:amount;held=item;heldCount=n;heldDamage=dura;c.set(s,item,amount-n,dura);}
            else if(held==item&&heldDamage==dura){int n=Math.min(amount,Items.stackLimit(item)-heldCount);heldCount+=n;c.set(s,item,amount-n,dura);} return; }
        if(b==1) { if(heldCount==0&&amount>0){held=item;heldDamage=dura;heldCount=(amount+1)/2;c.set(s,item,amount-heldCount,dura);}
            else if(heldCount>0&&(amount==0||(item==held&&dura==heldDamage))&&amount<Items.stackLimit(held)){c.set(s,held,amount+1,heldDamage);heldCount--;if(heldCount==0){held=0;heldDamage=0;}} }
        else if(b==0) { if(heldCount>0&&item==held&&dura==heldDamage){int n=Math.min(Items.stackLimit(item)-amount,heldCount);c.set(s,item,amount+n,dura);heldCount-=n;if(heldCount==0){held=0;heldDamage=0;}}
            else{c.set(s,held,heldCount,heldDamage);held=item;heldCount=amount;heldDamage=dura;} }
    }
    /**
     * Moves a stack between the hotbar (0-8) and storage (9-35). The first pass tops up stacks
     * with the same item and damage, the second fills empty slots, and the remainder stays in the
     * source slot.
     */
    static void quickMove(Inventory c, int s) {
        byte item=c.item(s);int left=c.amounts[s],dura=c.damage[s]; if(left==0)return;
        int start=s<9?9:0,end=s<9?36:9;
        for(int pass=0;pass<2;pass++) for(int i=start;i<end&&left>0;i++) if((pass==0&&c.item(i)==item&&c.damage[i]==dura)||(pass==1&&c.amounts[i]==0)){int n=Math.min(Items.stackLimit(item)-c.amounts[i],left);if(n>0){c.set(i,item,c.amounts[i]+n,dura);left-=n;}}
        c.set(s,item,left,dura);
    }

    void renderSlots(Game g,float x,float y){ Ui.text("ЗАПАСЫ",GRID_X,226,1.8f,.25f,.25f,.25f); int hovered=-1;
        for(byte index=0;index<36;index++){int source=index<27?index+9:index-27;float sx=GRID_X+index%9*CELL,sy=index<27?GRID_Y+index/9*CELL:HOTBAR_Y;boolean over=Ui.inside(x,y,sx,sy,40,40);Ui.item(g.hand.inventory.item(source),g.hand.inventory.amounts[source],sx,sy,40,over,g.hand.inventory.damage[source]);if(over)hovered=source;}
        Ui.text("ПАНЕЛЬ БЫСТРОГО ДОСТУПА: 1-9",GRID_X,372,1.3f,.25f,.25f,.25f);
        Ui.fit("ЛКМ: ВЗЯТЬ / ПОЛОЖИТЬ",684,253,130,1.3f,.25f,.25f,.25f); Ui.fit("ПКМ: РАЗДЕЛИТЬ СТОПКУ",684,275,130,1.3f,.25f,.25f,.25f);
        Ui.fit("SHIFT + ЛКМ:",684,303,130,1.3f,.25f,.25f,.25f); Ui.fit("БЫСТРО ПЕРЕНЕСТИ",684,316,130,1.3f,.25f,.25f,.25f); Ui.fit("E / ESC: ЗАКРЫТЬ",684,344,130,1.3f,.25f,.25f,.25f);
        // The tooltip appears only while the cursor is empty. Its width is the wider of the name
        // and durability lines plus 12, and its position is clamped so it stays left of x=850 and
        // above a lower bound that is tighter for taller tool tooltips.
        if(hovered>=0&&heldCount==0&&g.hand.inventory.item(hovered)!=0){byte item=g.hand.inventory.item(hovered);String text=Items.name(item);float w=Math.max(PixelFont.width(text,1.5f),Items.tool(item)?PixelFont.width("ПРОЧНОСТЬ: "+(Items.durability(item)-g.hand.inventory.damage[hovered])+"/"+Items.durability(item),1.3f):0)+12,tx=Math.min(x+12,850-w),ty=Math.min(y+16,Items.tool(item)?428:450);Ui.rect(tx,ty,w,Items.tool(item)?35:20,.10f,.04f,.16f,.98f);Ui.text(text,tx+6,ty+5,1.5f,1,1,1);if(Items.tool(item))Ui.text("ПРОЧНОСТЬ: "+(Items.durability(item)-g.hand.inventory.damage[hovered])+"/"+Items.durability(item),tx+6,ty+20,1.3f,.8f,.9f,.7f);}
    }
    void renderCursor(float x,float y){ if(System.nanoTime()/1_000_000_000d<messageUntil)Ui.center(message,441,1.5f,1,.87f,.48f);
        if(heldCount>0){Hud.drawIcon(held,x-15,y-15,x+15,y+15,1,true);if(heldCount>1)Ui.text(""+heldCount,x+4,y+9,1.6f,1,1,1);}
    }
    void render(Game g,float x,float y){ Ui.begin(g.fbWidth,g.fbHeight); Ui.rect(0,0,Ui.WIDTH,Ui.HEIGHT,0,0,0,.62f); Ui.panel(22,77,220,346); Ui.panel(270,77,560,346);
        boolean creative=OresSystems.state(g.player).creative&&!g.net.online; Ui.fit(creative?"ПРЕДМЕТЫ":"КНИГА РЕЦЕПТОВ",34,91,194,2.2f,.2f,.2f,.2f); Ui.fit(bench?"ВЕРСТАК - КРАФТ 3 НА 3":"ИНВЕНТАРЬ - КРАФТ 2 НА 2",286,91,480,2.2f,.2f,.2f,.2f); Ui.button("X",791,85,25,22,Ui.inside(x,y,791,85,25,22),true);
        // Render clamps the scroll position too, so the list is correct even before any click.
        Recipes.Recipe[] list=OresCrafting.visible(bench); byte[] palette=OresCrafting.palette(); int count=creative?palette.length:list.length; recipeScroll=Math.min(recipeScroll,Math.max(0,count-5));
        for(int row=0;row<5;row++){int index=row+recipeScroll;if(index>=count)break;float sy=123+row*49;byte item=creative?palette[index]:list[index].output();Ui.rect(30,sy,202,43,index==recipe?.32f:.44f,index==recipe?.43f:.44f,.44f,1);Ui.item(item,creative?1:list[index].amount(),34,sy+4,34,false);Ui.fit(creative?Items.name(item):InventoryInput.itemName(list[index].name()),75,sy+6,147,1.8f,1,.9f,.75f);Ui.fit(creative?"ЛКМ: 1   CTRL + ЛКМ: СТОПКА":list[index].costText(),75,sy+23,147,1.25f,.94f,.94f,.94f);}        
        Ui.button("ВЫШЕ",30,382,90,23,Ui.inside(x,y,30,382,90,23),recipeScroll>0); Ui.button("НИЖЕ",132,382,90,23,Ui.inside(x,y,132,382,90,23),recipeScroll<count-5); Ui.fit("КОЛЕСО МЫШИ - СПИСОК",32,410,195,1.2f,.25f,.25f,.25f);
        Ui.fit("РАЗЛОЖИ ПРЕДМЕТЫ",290,131,225,1.7f,.25f,.25f,.25f); Ui.fit("ЛКМ: СТОПКА / ПКМ: ОДИН",290,151,225,1.3f,.25f,.25f,.25f); Ui.fit("РЕЦЕПТ СЛЕВА - ЗАПОЛНИТЬ СЕТКУ",290,171,225,1.2f,.25f,.25f,.25f); Ui.fit("SHIFT + РЕЗУЛЬТАТ: СОЗДАТЬ ВСЕ",290,191,225,1.2f,.25f,.25f,.25f);
        int n=bench?3:2; for(int i=0;i<n;i++) for(int j=0;j<n;j++){int slot=i*3+j;Ui.item(grid.item(slot),grid.amounts[slot],530+j*30,126+i*30,28,Ui.inside(x,y,530+j*30,126+i*30,28,28),grid.damage[slot]);}
        // The button is drawn as enabled only when a recipe matches and the game is offline,
        // matching the conditions under which take can craft.
        Recipes.Recipe made=match(); Ui.text(">",661,143,4,.35f,.35f,.35f); Ui.item(made==null?0:made.output(),made==null?0:made.amount(),711,133,46,Ui.inside(x,y,711,133,46,46)); Ui.button("СОЗДАТЬ",691,191,111,25,Ui.inside(x,y,691,191,111,25),made!=null&&!g.net.online);
        renderSlots(g,x,y); renderCursor(x,y);
    }
}
