/*
 * Screens slash lines typed into chat before the rest of the game sees them. submit handles /help
 * and /clear itself, answers unknown names with a system message, and returns false for plain text
 * and for known commands so another handler can run them. commands builds the help list from the
 * current session, so what /help shows depends on being online, a LAN guest, an admin, or having
 * cheats on.
 */
package cytato;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class ChatCommands {
  static final String UNKNOWN = "Не известная команда, используйте другую команду или узнайте в /help!";
  private static final Set<String> KNOWN = Set.of("help", "clear", "gamemode", "kill", "give", "time",
      "say", "kick", "weather", "minver", "reset", "tp");
  private static final int PAGE_SIZE = 3;

  /**
   * Lowercasing with Locale.ROOT keeps matching independent of the user's locale, so "/GIVE" and
   * "/give" hit the same entry.
   */
  static boolean known(String name) { return KNOWN.contains(name.toLowerCase(Locale.ROOT)); }
  /**
   * Returns true when the line is fully dealt with here, and blank input counts as dealt with. A
   * bare "/" leaves an empty name, which is not known and so gets the unknown-command message.
   */
  static boolean submit(Game g, String line) {
    if (line == null || line.isBlank()) return true;
    String text = line.trim();
    if (!text.startsWith("/")) return false;
    String[] parts = text.substring(1).trim().split("\\s+", 2);
    String command = parts[0].toLowerCase(Locale.ROOT);
    String args = parts.length == 2 ? parts[1].trim() : "";
    if (command.equals("help")) {
      int page = 1;
      // A page number too large for int also throws NumberFormatException and gets the usage line.
      if (!args.isEmpty()) try { page = Integer.parseInt(args); }
      catch (NumberFormatException e) { g.chat.system("Использование: /help [страница]"); return true; }
      List<String> lines = commands(g);
      // Ceiling division with a floor of one page: 7 lines give (7 + 2) / 3 = 3 pages, and page 3
      // then prints only the line at index 6.
      int pages = Math.max(1, (lines.size() + PAGE_SIZE - 1) / PAGE_SIZE);
      if (page < 1 || page > pages) { g.chat.system("Страницы справки: 1–" + pages + ". Использование: /help [страница]"); return true; }
      g.chat.system("Команды — страница " + page + "/" + pages);
      for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, lines.size()); i++) g.chat.system(lines.get(i));
      if (page < pages) g.chat.system("Далее: /help " + (page + 1));
      return true;
    }
    if (command.equals("clear")) { g.chat.clear(); return true; }
    if (!known(command)) { g.chat.system(UNKNOWN); return true; }
    return false;
  }
  static List<String> commands(Game g) {
    List<String> out = new ArrayList<>();
    out.add("/help [страница] — список команд");
    out.add("/clear — очистить свой чат");
    boolean guest = LanPlay.guest(g);
    if (!g.net.online && !guest) {
      String cheat = OresSystems.state(g.player).cheats ? "" : " [нужны читы]";
      out.add("/gamemode creative|survival — режим игры" + cheat);
      out.add("/kill — смерть персонажа" + cheat);
      out.add("/time set day|night — время суток" + cheat);
    }
    if (Admin.isAdmin() && !guest) {
      if (g.net.online) {
        out.add("/give [N] — выдать блоки себе [админ]");
        out.add("/give all [N] — выдать блоки всем [админ]");
        out.add("/say <текст> — объявление [админ]");
        out.add("/tp <ник> — телепорт к игроку [админ]");
        out.add("/kick <ник> — отключить игрока [админ]");
        out.add("/weather rain|clear|auto — погода [админ]");
        out.add("/time morning|day|evening|night|+часы [админ]");
        out.add("/minver <версия>|off — доступ версий [админ]");
        out.add("/reset — сбросить платформу сервера [админ]");
      } else {
        out.add("/tp — телепорт в центр платформы [админ]");
        out.add("/reset — сбросить мир до платформы [админ]");
      }
    }
    return out;
  }
}
