/*
 * Runs a full-screen, immediate-mode menu with pages for worlds, servers, accounts, mods,
 * settings, pause, help and achievements, and a null page means no menu is shown. Each render call
 * empties the button and slider lists and refills them while drawing, so click only hit-tests what
 * the latest frame drew. key, onChar and scroll send input to whichever page is current, and page
 * changes go through show. Text entry on CREATE and ADD_SERVER/DIRECT_CONNECT shares one focus
 * index, where 0 is the upper field and 1 the lower.
 */
package cytato;

import static org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_TAB;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_UP;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/**
 * Field values such as the world name, seed and server name are not reset by show, so they keep
 * their text between visits unless a button resets them.
 */
final class Menu {
    enum Page { MAIN, SERVERS, ADD_SERVER, DIRECT_CONNECT, DELETE_SERVER, ACCOUNTS, MODS,
                WORLDS, CREATE, PAUSE, HELP, ACHIEVEMENTS, SETTINGS }
    /**
     * A hit rectangle recorded during render with the action to run; disabled buttons are still
     * recorded, but click skips them.
     */
    private record Button(float x, float y, float w, float h, Runnable action, boolean enabled) {}
    /**
     * The setter receives an integer in min..max, mapped from the slider width less 16 pixels of
     * padding on each side.
     */
    private record Slider(float x, float y, float w, float h, int min, int max, IntConsumer setter) {}
    /**
     * open() tests this for null; PAUSE and ESC set it to null to return to the game.
     */
    Page page = Page.MAIN;
    /**
     * Return target for HELP and ACHIEVEMENTS, set by the button that opens them.
     */
    private Page back = Page.MAIN;
    /**
     * Return target for SETTINGS, set only through showSettings.
     */
    private Page settingsBack = Page.MAIN;
    private final List<Slider> sliders = new ArrayList<>();
    private final List<Button> buttons = new ArrayList<>();
    /**
     * Reloaded only by refresh, which runs when show enters WORLDS.
     */
    private List<WorldStore.Save> worlds = List.of();
    /**
     * selected and scroll index into worlds, type indexes WorldGenerator.TYPES, and focus picks
     * the active text field.
     */
    private int selected, scroll, type, focus;
    String name="МОЙ МИР", seed="", error="";
    String serverName="НОВЫЙ СЕРВЕР", serverAddress=""; int serverSelected, serverScroll;
    String nick=""; int skin; int accountScroll;
    int modScroll;
    boolean open() { return page != null; }
    /**
     * Every page change in this class goes through here, apart from the direct page = null that
     * resumes play.
     */
    void show(Page next) {
        // If PostDeath vetoes the page, nothing changes, including the error text.
        if (PostDeath.blockPause(next)) return;
        // OresCreation is called before page is assigned, so it still sees the old page through
        // this.
        OresCreation.show(this, next);
        page = next;
        // error is cleared before refresh, so a list-loading error set just after survives onto
        // the new page.
        error = "";
        if (page == Page.WORLDS) refresh();
    }
    private void refresh() {
        try {
            worlds = WorldStore.list();
            // With an empty list, min(selected, -1) is -1 and max lifts it to 0, so selected is
            // never negative.
            selected = Math.max(0, Math.min(selected, worlds.size()-1));
            // Five rows are visible. With 8 worlds, scroll may be 0..3, and with 3 worlds size-5
            // is negative, so scroll becomes 0.
            scroll = Math.max(0, Math.min(scroll, worlds.size()-5));
        } catch (IOException error) { this.error = "НЕ УДАЛОСЬ ЗАГРУЗИТЬ СПИСОК МИРОВ"; worlds = List.of(); System.err.println(error); }
    }
    /**
     * Wheel down (negative y) moves one row down and wheel up one row up. Only WORLDS clamps the
     * upper bound here; MODS, SERVERS and ACCOUNTS clamp their scroll during render.
     */
    void scroll(double y) {
        if (page == Page.MODS) {
            modScroll = Math.max(0, modScroll + (y<0?1:-1));
        } else if (page == Page.SERVERS) {
            serverScroll = Math.max(0, serverScroll + (y<0?1:-1));
        } else if (page == Page.ACCOUNTS) {
            accountScroll = Math.max(0, accountScroll + (y<0?1:-1));
        } else if (page == Page.WORLDS) {
            scroll = Math.max(0, Math.min(Math.max(0, worlds.size()-5), scroll + (y<0?1:-1)));
        }
    }
    void onChar(int codepoint) {
        // LanPlay gets the first chance at each character and consumes it by returning true.
        if (LanPlay.character(codepoint)) return;
        if (page == Page.ADD_SERVER || page == Page.DIRECT_CONNECT) {
            // Control characters are dropped so that Enter, Tab and Backspace are handled only in
            // key.
            if (Character.isISOControl(codepoint)) return;
            // DIRECT_CONNECT has only the address field, so focus matters only on ADD_SERVER.
            // Limits count UTF-16 units, and toChars adds two units for a supplementary code
            // point.
            if (page == Page.ADD_SERVER && focus == 0) { if (serverName.length() < 40) serverName += new String(Character.toChars(codepoint)); }
            else if (serverAddress.length() < 255) serverAddress += new String(Character.toChars(codepoint));
            return;
        }
        if (page == Page.ACCOUNTS) {
            // Nicknames accept only ASCII letters, digits and underscore, up to 16 characters.
            if (codepoint < 128 && String.valueOf((char)codepoint).matches("[A-Za-z0-9_]") && nick.length() < 16) nick += (char)codepoint;
            return;
        }
        // Any other page ignores typed text.
        if (page != Page.CREATE || Character.isISOControl(codepoint)) return;
        // The world name is capped at 32 units and the seed at 48.
        if (focus == 0 && name.length() < 32) name += new String(Character.toChars(codepoint));
        if (focus == 1 && seed.length() < 48) seed += new String(Character.toChars(codepoint));
    }
    /**
     * ESC is checked first on every page. PAUSE resumes play and recaptures the mouse, SETTINGS
     * applies settings and returns to settingsBack, HELP and ACHIEVEMENTS return to back, and
     * sub-pages go to their parent page.
     */
    void key(Game game, int key) {
        if (key == GLFW_KEY_ESCAPE) {
            if (page == Page.PAUSE) { page = null; game.setMouseCaptured(true); }
            else if (page == Page.SETTINGS) { game.applySettings(); show(settingsBack); }
            else if (page == Page.CREATE) show(Page.WORLDS); else if (page == Page.HELP || page == Page.ACHIEVEMENTS) show(back); else if (page == Page.WORLDS || page == Page.ACCOUNTS || page == Page.MODS || page == Page.SERVERS) show(Page.MAIN);
            else if (page == Page.ADD_SERVER || page == Page.DIRECT_CONNECT || page == Page.DELETE_SERVER) show(Page.SERVERS);
            return;
        }
        if (page == Page.ADD_SERVER || page == Page.DIRECT_CONNECT) {
            // Tab flips focus between 0 and 1 only where there are two fields.
            if (key == GLFW_KEY_TAB && page == Page.ADD_SERVER) focus = 1-focus;
            if (key == GLFW_KEY_BACKSPACE) {
                // offsetByCodePoints finds the start of the last code point, so a surrogate pair
                // is deleted whole rather than left as half a pair.
                if (page == Page.ADD_SERVER && focus == 0 && !serverName.isEmpty()) serverName = serverName.substring(0, serverName.offsetByCodePoints(serverName.length(), -1));
                else if (!serverAddress.isEmpty()) serverAddress = serverAddress.substring(0, serverAddress.offsetByCodePoints(serverAddress.length(), -1));
            }
            if (key == GLFW_KEY_ENTER) submitServer(game);
            return;
        }
        if (page == Page.SERVERS) {
            if (key == GLFW_KEY_UP) serverSelected = Math.max(0, serverSelected-1);
            // With no servers this yields -1. Render clamps it back to 0, and connectSelected
            // checks bounds before using it.
            if (key == GLFW_KEY_DOWN) serverSelected = Math.min(game.servers.entries.size()-1, serverSelected+1);
            if (key == GLFW_KEY_ENTER) connectSelected(game);
            return;
        }
        if (page == Page.ACCOUNTS) {
            // The nick holds only ASCII, so cutting one char always removes a whole character.
            if (key == GLFW_KEY_BACKSPACE && !nick.isEmpty()) nick = nick.substring(0, nick.length()-1);
            if (key == GLFW_KEY_ENTER) addAccount(game);
            return;
        }
        if (page == Page.CREATE) {
            if (key == GLFW_KEY_TAB) focus = 1-focus;
            if (key == GLFW_KEY_BACKSPACE) {
                if (focus == 0 && !name.isEmpty()) name = name.substring(0, name.offsetByCodePoints(name.length(), -1));
                if (focus == 1 && !seed.isEmpty()) seed = seed.substring(0, seed.offsetByCodePoints(seed.length(), -1));
            }
            if (key == GLFW_KEY_ENTER) create(game);
            return;
        }
        if (page == Page.WORLDS) {
            if (key == GLFW_KEY_UP) selected = Math.max(0, selected-1);
            if (key == GLFW_KEY_DOWN) selected = Math.max(0, Math.min(worlds.size()-1, selected+1));
            // Keeps selected inside the visible window scroll..scroll+4. For example, if selected
            // moves to 7 while scroll is 2, scroll becomes 3.
            if (selected < scroll) scroll = selected; if (selected > scroll + 4) scroll = selected-4;
            // false marks opening an existing save, while create passes true for a new world.
            if (key == GLFW_KEY_ENTER && !worlds.isEmpty()) game.openWorld(worlds.get(selected), false);
            return;
        }
        if (page == Page.MAIN && key == GLFW_KEY_ENTER) show(Page.WORLDS);
    }
    /**
     * Clicks go to LanPlay first, then OresCreation, sliders, field focus and finally buttons; the
     * first handler that takes the click ends the search.
     */
    void click(Game game, float mx, float my) {
        if (LanPlay.click(game, mx, my)) return; if (OresCreation.click(this, mx, my)) return;
        if (page == Page.SETTINGS) {
            for (var slider : sliders) if (Ui.inside(mx,my,slider.x,slider.y,slider.w,slider.h)) {
                // Slider at x=47, w=364: a click at mx=229 gives t=(229-47-16)/332=0.5. For the
                // 2..12 range, 2+round(0.5*10)=7. Clicks in the padding clamp to the ends.
                float t=Math.max(0, Math.min(1, (mx-slider.x-16)/(slider.w-32)));
                slider.setter.accept(slider.min + Math.round(t*(slider.max-slider.min))); game.applySettings(); return;
            }
        }
        if ((page == Page.ADD_SERVER || page == Page.DIRECT_CONNECT)) {
            // These rectangles match field() drawn at y=144 and y=217; the upper one exists only
            // on ADD_SERVER.
            if (Ui.inside(mx,my,217,144,420,35) && page == Page.ADD_SERVER) { focus=0; return; }
            if (Ui.inside(mx,my,217,217,420,35)) { focus=1; return; }
        }
        if (page == Page.CREATE) {
            if (Ui.inside(mx,my,217,144,420,35)) { focus=0; return; }
            if (Ui.inside(mx,my,217,217,420,35)) { focus=1; return; }
        }
        // Loops over a snapshot so the loop is unaffected if the list changes while an action
        // runs. Buttons are tested in the order render added them.
        for (Button button : List.copyOf(buttons)) if (button.enabled && Ui.inside(mx,my,button.x,button.y,button.w,button.h)) { button.action.run(); return; }
    }
    private void create(Game game) {
        // OresCreation sees the menu state before the world is created from name, seed and type.
        OresCreation.choose(this);
        // parseSeed turns the seed text into a seed; the menu text says an empty field gives a
        // random one. On IOException the page stays on CREATE and shows the error.
        try { game.openWorld(WorldStore.create(name, WorldGenerator.parseSeed(seed), type, game.world), true); }
        catch (IOException error) { this.error = "ОШИБКА СОЗДАНИЯ МИРА"; System.err.println(error); }
    }
    /**
     * Drawing and recording happen in one step, so the clickable area always matches the drawn
     * one.
     */
    private void button(String text,float x,float y,float w,float h,Runnable action,boolean enabled,float mouseX,float mouseY) {
        Ui.button(text,x,y,w,h,Ui.inside(mouseX,mouseY,x,y,w,h),enabled); buttons.add(new Button(x,y,w,h,action,enabled));
    }
    /**
     * The slider knob sits at x+12 plus (w-32) times the value's fraction of min..max. Slider
     * height is fixed at 37, and the hit record uses the same box.
     */
    void showSettings(Page back){this.settingsBack=back;show(Page.SETTINGS);}private void slider(String label,float x,float y,float w,int value,int min,int max,IntConsumer setter,float mouseX,float mouseY){Ui.button("",x,y,w,37,Ui.inside(mouseX,mouseY,x,y,w,37),true);Ui.fit(label,x+12,y+6,w-24,1.8f,1,1,1);Ui.rect(x+16,y+27,w-32,3,.15f,.15f,.15f,1);Ui.rect(x+12+(w-32)*((float)(value-min)/(max-min)),y+22,8,13,.82f,.82f,.75f,1);sliders.add(new Slider(x,y,w,37,min,max,setter));}
    private static String toggle(boolean enabled){return enabled?"ВКЛ":"ВЫКЛ";}
    /**
     * Clearing both lists first discards the previous frame's hit areas. The backdrop is lighter
     * on MAIN, with alpha .34 against .7.
     */
    void render(Game game,float mouseX,float mouseY){
        Ui.begin(game.fbWidth,game.fbHeight);buttons.clear();sliders.clear();Ui.rect(0,0,Ui.WIDTH,Ui.HEIGHT,.02f,.03f,.05f,page==Page.MAIN?.34f:.7f);
        // darkened bands along the top and bottom edges
        for(int y=0;y<12;y++){Ui.rect(0,y*4,Ui.WIDTH,4,0,0,0,(12-y)*.012f);Ui.rect(0,Ui.HEIGHT-y*4-4,Ui.WIDTH,4,0,0,0,(12-y)*.012f);}
        if(page==Page.MAIN){
            Branding.logo(77,27,700,142);Ui.center("ТВОЙ МИР. ТВОЙ ТЕМП.",179,1.7f,.82f,.9f,.77f);
            // The tagline is rotated -13 degrees and pulses in scale by ±3.5% at 3 radians per
            // second.
            GL11.glPushMatrix();GL11.glTranslatef(650,167,0);GL11.glRotatef(-13,0,0,1);float scale=1+(float)Math.sin(System.nanoTime()/1_000_000_000.0*3)*.035f;GL11.glScalef(scale,scale,1);Ui.text("ПОРА В ШАХТУ!",-100,0,2,1,.9f,.1f);GL11.glPopMatrix();
            button("ОДИНОЧНАЯ ИГРА",257,207,340,35,()->show(Page.WORLDS),true,mouseX,mouseY);
            button("СЕТЕВАЯ ИГРА",257,254,340,35,()->show(Page.SERVERS),true,mouseX,mouseY);
            // Opening accounts pre-fills a generated nick and the current profile's skin.
            button("АККАУНТЫ",257,301,164,33,()->{nick=game.accounts.generate();skin=game.accounts.current().skin();show(Page.ACCOUNTS);},true,mouseX,mouseY);button("МОДЫ",433,301,164,33,()->show(Page.MODS),true,mouseX,mouseY);
            button("НАСТРОЙКИ",257,348,164,33,()->showSettings(Page.MAIN),true,mouseX,mouseY);button("ВЫЙТИ",433,348,164,33,()->GLFW.glfwSetWindowShouldClose(game.window,true),true,mouseX,mouseY);Ui.center("СОЗДАВАЙ МИРЫ, СТРОЙ И НЕ СПЕШИ",409,1.7f,.8f,.84f,.79f);Ui.text("POST 1.01",14,456,1.6f,.75f,.75f,.75f);
            // Right-aligned so the text ends at x=840.
            String build="МИРЫ + ШАХТЫ + ЗВЁЗДЫ";Ui.text(build,840-PixelFont.width(build,1.5f),456,1.5f,.75f,.75f,.75f);
        }
        else if(page==Page.MODS){Ui.center("МОДЫ CYTATO",35,3.6f,1,1,1);Ui.center("ЗАГРУЖЕНО: "+game.mods.loadedCount()+" / "+game.mods.entries.size()+"   MOD API 1",73,1.7f,.8f,.8f,.9f);int mods=game.mods.entries.size();modScroll=Math.max(0,Math.min(modScroll,Math.max(0,mods-5)));Ui.rect(72,105,710,265,.08f,.07f,.11f,.92f);if(mods==0){Ui.center("МОДЫ ПОКА НЕ УСТАНОВЛЕНЫ",181,2.3f,.9f,.88f,.95f);Ui.center("ПОМЕСТИ JAR-МОДЫ CYTATO В ПАПКУ MODS",219,1.6f,.7f,.69f,.78f);}for(int row=0;row<5&&row+modScroll<mods;row++){var mod=game.mods.entries.get(row+modScroll);float y=115+row*49;Ui.rect(81,y,692,43,.20f,.18f,.25f,1);Ui.fit(mod.name+"  "+mod.version,93,y+6,530,1.8f,1,1,1);Ui.fit(mod.reason.isBlank()?mod.state:mod.reason,93,y+25,530,1.25f,mod.active?.65f:1,mod.active?.9f:.65f,.65f);button(game.mods.enabledNext(mod)?"ВЫКЛЮЧИТЬ":"ВКЛЮЧИТЬ",638,y+7,126,29,()->game.mods.toggle(mod),mod.id!=null&&mod.id.matches("[a-z][a-z0-9_-]{1,63}"),mouseX,mouseY);}button("ПАПКА МОДОВ",127,389,284,31,()->game.mods.openDirectory(),true,mouseX,mouseY);button("НАЗАД",443,389,284,31,()->show(Page.MAIN),true,mouseX,mouseY);Ui.center("ИЗМЕНЕНИЯ МОДОВ ПРИМЕНЯТСЯ ПОСЛЕ ПЕРЕЗАПУСКА",442,1.5f,.8f,.78f,.86f);}
        else if(page==Page.SERVERS){Ui.center("СЕТЕВАЯ ИГРА",38,4,1,1,1);int count=game.servers.entries.size();serverSelected=Math.max(0,Math.min(serverSelected,count-1));serverScroll=Math.max(0,Math.min(serverScroll,Math.max(0,count-5)));if(count==0)Ui.center("НЕТ СОХРАНЁННЫХ СЕРВЕРОВ. ДОБАВЬ СВОЙ.",194,1.8f,.8f,.8f,.8f);for(int row=0;row<5&&serverScroll+row<count;row++){int index=serverScroll+row;var server=game.servers.entries.get(index);float y=93+row*46;boolean selected=index==serverSelected;Ui.rect(156,y-2,542,44,selected?.7f:.15f,selected?.7f:.15f,selected?.7f:.15f,1);Ui.rect(158,y,538,40,.06f,.07f,.08f,1);Ui.fit(server.name(),173,y+7,506,2,1,1,1);Ui.fit(server.address(),173,y+25,506,1.4f,.65f,.72f,.8f);buttons.add(new Button(158,y,538,40,()->serverSelected=index,true));}button("ПОДКЛЮЧИТЬСЯ",83,340,332,32,()->connectSelected(game),count>0,mouseX,mouseY);button("ПРЯМОЕ ПОДКЛЮЧЕНИЕ К СЕРВЕРУ",431,340,340,32,()->{serverAddress="";focus=1;show(Page.DIRECT_CONNECT);},true,mouseX,mouseY);button("ДОБАВИТЬ СЕРВЕР",83,383,332,32,()->{serverName="НОВЫЙ СЕРВЕР";serverAddress="";focus=0;show(Page.ADD_SERVER);},true,mouseX,mouseY);button("УДАЛИТЬ СЕРВЕР",431,383,340,32,()->show(Page.DELETE_SERVER),count>0,mouseX,mouseY);button("НАЗАД",277,432,300,30,()->show(Page.MAIN),true,mouseX,mouseY);}
        else if(page==Page.ADD_SERVER||page==Page.DIRECT_CONNECT){Ui.center(page==Page.ADD_SERVER?"ДОБАВИТЬ СЕРВЕР":"ПРЯМОЕ ПОДКЛЮЧЕНИЕ",45,3.4f,1,1,1);if(page==Page.ADD_SERVER){Ui.text("НАЗВАНИЕ СЕРВЕРА",217,123,2,.85f,.85f,.85f);field(serverName,144,focus==0);}Ui.text("АДРЕС СЕРВЕРА",217,196,2,.85f,.85f,.85f);field(serverAddress,217,focus==1);Ui.center("ДОМЕН ИЛИ IP: PLAY.EXAMPLE:1883",284,1.5f,.8f,.8f,.8f);Ui.center("СОВМЕСТИМЫЙ СЕРВЕР CYTATO / MQTT. ПОРТ ПО УМОЛЧАНИЮ: 1883",311,1.25f,.65f,.7f,.8f);button(page==Page.ADD_SERVER?"СОХРАНИТЬ":"ПОДКЛЮЧИТЬСЯ",217,379,202,35,()->submitServer(game),!serverAddress.isBlank(),mouseX,mouseY);button("ОТМЕНА",435,379,202,35,()->show(Page.SERVERS),true,mouseX,mouseY);}
        else if(page==Page.DELETE_SERVER){Ui.center("УДАЛИТЬ СОХРАНЁННЫЙ СЕРВЕР?",128,3,1,1,1);if(!game.servers.entries.isEmpty())Ui.center(game.servers.entries.get(serverSelected).name(),191,2.5f,1,.9f,.6f);Ui.center("ЗАПИСЬ БУДЕТ УДАЛЕНА ТОЛЬКО С ЭТОГО КОМПЬЮТЕРА.",246,1.7f,.8f,.8f,.8f);button("УДАЛИТЬ",217,326,202,35,()->{try{game.servers.remove(serverSelected);show(Page.SERVERS);}catch(IOException ex){error=ex.getMessage();}},true,mouseX,mouseY);button("ОТМЕНА",435,326,202,35,()->show(Page.SERVERS),true,mouseX,mouseY);}
        else if(page==Page.ACCOUNTS){Ui.center("АККАУНТЫ",35,4,1,1,1);Ui.center("ЛОКАЛЬНЫЕ ПРОФИЛИ ИГРОКА",74,1.7f,.75f,.82f,.75f);Ui.fit("ВЫБРАН: "+game.accounts.current().name(),65,108,430,2,.8f,1,.65f);int first=accountScroll=Math.min(accountScroll,Math.max(0,game.accounts.profiles.size()-5));for(int row=0;row<5&&first+row<game.accounts.profiles.size();row++){int index=first+row;var profile=game.accounts.profiles.get(index);float y=145+row*47;button("",65,y,422,41,()->{try{game.accounts.select(index);error="";}catch(IOException ex){error=ex.getMessage();}},true,mouseX,mouseY);Avatar.face(74,y+5,30,profile.skin());Ui.fit(profile.name()+(index==game.accounts.active?"  [+]":""),119,y+14,351,2,1,1,1);}
            // The cursor blinks every half second. Skin cycles through 0, 1, 2, and Create stays
            // disabled until Accounts.valid accepts the nick.
            Avatar.face(610,107,88,skin);Ui.center("",201,1,1,1,1);Ui.text("НОВЫЙ НИК",527,223,1.8f,.85f,.85f,.85f);Ui.rect(525,244,264,34,.02f,.02f,.02f,1);Ui.fit(nick+(System.nanoTime()/500_000_000L%2==0?"_":""),535,256,244,2,1,1,1);button("СЛУЧАЙНЫЙ НИК",525,294,264,32,()->nick=game.accounts.generate(),true,mouseX,mouseY);button("ОБЛИК: "+(skin+1),525,335,264,32,()->skin=(skin+1)%3,true,mouseX,mouseY);button("СОЗДАТЬ И ВЫБРАТЬ",525,376,264,32,()->addAccount(game),Accounts.valid(nick),mouseX,mouseY);Ui.fit("КОЛЕСО — СПИСОК. НИК: 3–16 (A-Z, 0-9, _)",65,406,420,1.3f,.75f,.75f,.75f);button("ГОТОВО",277,433,300,30,()->show(Page.MAIN),true,mouseX,mouseY);}
        else if(page==Page.SETTINGS){var s=game.settings;Ui.center("НАСТРОЙКИ",38,4,1,1,1);slider("ДАЛЬНОСТЬ: "+s.chunks+" ЧАНКОВ",47,99,364,s.chunks,2,12,v->s.chunks=v,mouseX,mouseY);slider("ПОЛЕ ЗРЕНИЯ: "+s.fov,443,99,364,s.fov,60,110,v->s.fov=v,mouseX,mouseY);slider("ЧУВСТВИТЕЛЬНОСТЬ: "+s.sensitivity+"%",47,147,364,s.sensitivity,20,200,v->s.sensitivity=v,mouseX,mouseY);slider("ГРОМКОСТЬ: "+s.volume+"%",443,147,364,s.volume,0,100,v->s.volume=v,mouseX,mouseY);slider("ЯРКОСТЬ: "+s.brightness+"%",47,195,364,s.brightness,0,100,v->s.brightness=v,mouseX,mouseY);FrameSettings.monitorButton(this,"ВЕРТИКАЛЬНАЯ СИНХР.: "+toggle(s.vsync),443,195,364,37,()->{s.vsync=!s.vsync;game.applySettings();},true,mouseX,mouseY);button("ЛИМИТ FPS: "+(s.fpsLimit==0?"БЕЗ ЛИМИТА":s.fpsLimit),47,243,364,37,()->{s.fpsLimit=switch(s.fpsLimit){case 30->60;case 60->120;case 120->240;case 240->0;default->30;};game.applySettings();},true,mouseX,mouseY);button("ПОЛНЫЙ ЭКРАН: "+toggle(s.fullscreen),443,243,364,37,game::toggleFullscreen,true,mouseX,mouseY);button("ТУМАН: "+toggle(s.fog),47,291,364,37,()->{s.fog=!s.fog;game.applySettings();},true,mouseX,mouseY);button("ПОКАЗЫВАТЬ FPS: "+toggle(s.showFps),443,291,364,37,()->{s.showFps=!s.showFps;game.applySettings();},true,mouseX,mouseY);button("КАМЕРА F5: "+game.camera.label(),47,339,364,37,game.camera::cycle,true,mouseX,mouseY);button("УПРАВЛЕНИЕ",443,339,364,37,()->{back=Page.SETTINGS;show(Page.HELP);},true,mouseX,mouseY);Ui.center("ЧАНК — 16×16 БЛОКОВ. ИЗМЕНЕНИЯ СОХРАНЯЮТСЯ СРАЗУ.",401,1.5f,.8f,.8f,.8f);button("СБРОСИТЬ",47,435,220,30,()->{s.defaults();game.applySettings();},true,mouseX,mouseY);button("ГОТОВО",587,435,220,30,()->{game.applySettings();show(settingsBack);},true,mouseX,mouseY);}
        else if(page==Page.WORLDS){Ui.center("ВЫБОР МИРА",43,4,1,1,1);if(worlds.isEmpty()){Ui.center("ЗДЕСЬ ПОКА НЕТ МИРОВ",187,2.5f,.9f,.9f,.9f);Ui.center("НАЖМИ «СОЗДАТЬ НОВЫЙ МИР», ЧТОБЫ НАЧАТЬ",215,1.8f,.7f,.7f,.7f);}for(int index=scroll;index<Math.min(worlds.size(),scroll+5);index++){var save=worlds.get(index);float y=101+(index-scroll)*47;int current=index;boolean hover=Ui.inside(mouseX,mouseY,159,y,536,41);Ui.rect(157,y-2,540,45,index==selected?.75f:.15f,index==selected?.75f:.15f,index==selected?.75f:.15f,.85f);Ui.rect(159,y,536,41,hover?.2f:.08f,hover?.24f:.08f,hover?.17f:.08f,.95f);Ui.item(save.type()==3?World.GRASS:World.LOG,1,164,y+3,35,false);Ui.fit(save.name(),210,y+6,470,2,1,1,1);Ui.fit(WorldGenerator.TYPES[save.type()]+"    СИД: "+save.seed(),210,y+23,470,1.3f,.7f,.7f,.7f);buttons.add(new Button(159,y,536,41,()->selected=current,true));}if(worlds.size()>5)Ui.center("КОЛЕСО МЫШИ / СТРЕЛКИ - СПИСОК",346,1.4f,.7f,.7f,.7f);button("ИГРАТЬ",159,372,256,34,()->{if(!worlds.isEmpty())game.openWorld(worlds.get(selected),false);},!worlds.isEmpty(),mouseX,mouseY);button("СОЗДАТЬ НОВЫЙ МИР",439,372,256,34,()->show(Page.CREATE),true,mouseX,mouseY);button("НАЗАД",277,425,300,30,()->show(Page.MAIN),true,mouseX,mouseY);}
        else if(page==Page.CREATE){Ui.center("СОЗДАНИЕ МИРА",45,4,1,1,1);Ui.text("НАЗВАНИЕ МИРА",217,123,2,.85f,.85f,.85f);field(name,144,focus==0);Ui.text("СИД МИРА",217,196,2,.85f,.85f,.85f);field(seed,217,focus==1);Ui.text("ПУСТОЕ ПОЛЕ — СЛУЧАЙНЫЙ СИД. МОЖНО ВВЕСТИ СЛОВО.",217,266,1.4f,.7f,.7f,.7f);button("ТИП: "+WorldGenerator.TYPES[type],217,305,420,34,()->type=(type+1)%WorldGenerator.TYPES.length,true,mouseX,mouseY);Ui.center("МИР: 8762×8762. ВЫСОТА: 128 БЛОКОВ.",358,1.6f,.8f,.8f,.8f);Ui.center("ЛЕСА, ВОДА, ПЕЩЕРЫ И РУДЫ. ЗАГРУЗКА ПО ЧАНКАМ.",381,1.4f,.8f,.75f,.6f);button("СОЗДАТЬ МИР",217,403,202,35,()->create(game),true,mouseX,mouseY);button("ОТМЕНА",435,403,202,35,()->show(Page.WORLDS),true,mouseX,mouseY);}
        else if(page==Page.PAUSE){Ui.center("МЕНЮ ИГРЫ",73,4,1,1,1);Ui.center(game.currentSave!=null?game.currentSave.name():"СЕТЕВАЯ ИГРА",118,2,.8f,.9f,.7f);button("ВЕРНУТЬСЯ В ИГРУ",257,170,340,34,()->{page=null;game.setMouseCaptured(true);},true,mouseX,mouseY);button("НАСТРОЙКИ",257,218,164,34,()->showSettings(Page.PAUSE),true,mouseX,mouseY);button("ДОСТИЖЕНИЯ",433,218,164,34,()->{back=Page.PAUSE;show(Page.ACHIEVEMENTS);},true,mouseX,mouseY);button("СОХРАНИТЬ И В ГЛАВНОЕ МЕНЮ",257,266,340,34,game::leaveWorld,true,mouseX,mouseY);button("СОХРАНИТЬ И ВЫЙТИ",257,314,340,34,()->{if(game.saveSoloWorld())GLFW.glfwSetWindowShouldClose(game.window,true);},true,mouseX,mouseY);Ui.center(game.time.text()+"    ЛУНА: "+WorldTime.MOON_NAMES[game.time.moonPhase()],367,1.5f,.8f,.85f,.95f);if(game.currentSave!=null)Ui.center("СИД: "+game.currentSave.seed(),393,1.5f,.75f,.75f,.75f);game.hud.drawCalendar(game.time,427,423,1.6f,854);}
        else if(page==Page.ACHIEVEMENTS){Ui.center("ДОСТИЖЕНИЯ",48,4,1,1,1);Ui.center("ОТКРЫТО: "+game.achievements.count()+" / "+Achievements.ALL.length,91,2,.8f,.85f,.75f);for(int index=0;index<Achievements.ALL.length;index++){var achievement=Achievements.ALL[index];boolean open=game.achievements.has(achievement[0]);float y=131+index*33;Ui.rect(227,y,400,27,open?.16f:.09f,open?.29f:.09f,.09f,.9f);Ui.fit((open?"[+] ":"[ ] ")+achievement[1],243,y+8,365,2,open?.7f:.5f,open?1:.5f,open?.6f:.5f);}button("НАЗАД",277,423,300,32,()->show(Page.PAUSE),true,mouseX,mouseY);}
        else if(page==Page.HELP){Ui.center("УПРАВЛЕНИЕ",48,4,1,1,1);String[] help={"W A S D - ПЕРЕДВИЖЕНИЕ. CTRL - СПРИНТ","ПРОБЕЛ - ПРЫЖОК / ПОДЪЁМ ПО ЛЕСТНИЦЕ","SHIFT - ПРИСЕСТЬ / ДЕРЖАТЬСЯ НА ЛЕСТНИЦЕ","ЛКМ - КОПАТЬ. ПКМ - ПОСТАВИТЬ БЛОК.","E - ИНВЕНТАРЬ. 1-9 / КОЛЕСО - СЛОТ.","ПКМ ПО ВЕРСТАКУ / ПЕЧИ - ОТКРЫТЬ.","F5 - КАМЕРА. Q / CTRL+Q - БРОСИТЬ ПРЕДМЕТ.","ESC - ПАУЗА. F11 - ПОЛНЫЙ ЭКРАН."};for(int index=0;index<help.length;index++)Ui.center(help[index],117+index*30,2,.9f,.9f,.9f);Ui.center("В СЕТИ ИСПОЛЬЗУЮТСЯ БЛОКИ И НАСТРОЙКИ СТАРОГО СЕРВЕРА",376,1.5f,.75f,.8f,.7f);button("ГОТОВО",277,423,300,32,()->show(back),true,mouseX,mouseY);}
        // The error line and the OresCreation and LanPlay overlays are drawn last so they sit
        // above the page.
        if(!error.isEmpty())Ui.center(error,465,1.5f,1,.5f,.4f);OresCreation.render(this,game,mouseX,mouseY);LanPlay.menu(game,mouseX,mouseY);
    }
    private void connectSelected(Game game) {
        // The bounds check guards an index that may be -1 on an empty list or stale after a
        // removal.
        if (serverSelected >= 0 && serverSelected < game.servers.entries.size())
            game.startOnline(game.servers.entries.get(serverSelected).address());
    }

    private void submitServer(Game game) {
        try {
            // The typed address is replaced by its parsed endpoint form. IllegalArgumentException
            // is caught alongside IOException, and its message is shown as the error.
            String address = ServerList.parse(serverAddress).endpoint();
            if (page == Page.ADD_SERVER) {
                game.servers.add(serverName, address);
                // Selects the last entry. With 8 entries, selected is 7 and scroll is 3, so it
                // lands in the bottom visible row.
                serverSelected = game.servers.entries.size() - 1;
                serverScroll = Math.max(0, serverSelected - 4);
                show(Page.SERVERS);
            } else {
                // DIRECT_CONNECT connects without saving an entry.
                game.startOnline(address);
            }
        } catch (IOException | IllegalArgumentException error) {
            this.error = error.getMessage();
        }
    }

    private void addAccount(Game game) {
        try {
            game.accounts.add(nick, skin);
            // Jumps to the last five-row page of the profile list; render clamps the value again.
            accountScroll = Math.max(0, game.accounts.profiles.size() - 5);
            error = "";
        } catch (IOException e) { error = e.getMessage(); }
    }

    /**
     * y is the top of the inner box, matching the click rectangles. The frame is brighter when
     * focused, and only the focused field shows the blinking cursor.
     */
    private void field(String value,float y,boolean active){Ui.rect(215,y-2,424,39,active?.8f:.35f,active?.8f:.35f,active?.8f:.35f,1);Ui.rect(217,y,420,35,.03f,.03f,.03f,1);Ui.fit(value+(active&&System.nanoTime()/500_000_000L%2==0?"_":""),227,y+11,399,2,1,1,1);}
}
