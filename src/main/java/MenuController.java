/*
 * Loads the optional game menu's definition once at construction, then runs the menu on demand.
 * The first update builds the MenuList and its softkeys; each later update passes the frame time
 * to it and acts on a choice. Choosing an entry hands its link to Engine.openUrl; the back command
 * leaves. Either way cancel drops the list, so the next update builds it again.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The extra game menu that main menu item 0 opens: its title and entries come from
 * /gamemenu.txt, the title's text id on the first line, then a text id and a link for each entry.
 * Choosing an entry opens its link.
 */
public final class MenuController {

    // True when there is a game menu; its title then shows on the main menu.
    boolean enabled;
    // True while a chosen link is being handed to the phone.
    boolean busy;
    /**
     * Null until the first update and again after cancel.
     */
    MenuList menu;
    private int title = -1;
    private String[] entries = new String[0];

    MenuController() {
        String[] lines = Core.split(Core.readText("/gamemenu.txt").trim(), '\n');
        // When the first line is empty the menu stays disabled and has no entries.
        if(lines[0].length() > 0) {
            title = Integer.parseInt(lines[0]);
            enabled = true;
            // Each remaining line is "textId link", split at spaces, so the link is the second
            // field and cannot contain a space.
            entries = new String[lines.length - 1];
            System.arraycopy(lines, 1, entries, 0, entries.length);
        }
    }

    public String getTitle() {
        return enabled ? Core.getText(title) : null;
    }

    // 0 while the menu is open; 4 when it is left, 1 when an entry's link was opened.
    public int update(int elapsed) {
        if(menu == null) {
            menu = new MenuList();
            menu.setup(0, entries.length, Graphics.HCENTER);
            menu.setTitle(getTitle(), null, Graphics.HCENTER);
            for(int i = 0; i < entries.length; i++) {
                String[] fields = Core.split(entries[i], ' ');
                // The item's tag is its index, which comes back in chosen[0] and selects the
                // line's link.
                menu.setItem(i, MenuList.PLAIN, Core.getText(Integer.parseInt(fields[0])), null, i);
            }
            menu.setBounds(0, 0, 240, 320);
            Core.clearSoftkeys();
            Core.setSoftkey(0, 1);
            Core.setSoftkey(5, 3);
        }
        int[] chosen = menu.update(elapsed);
        if(chosen == null) {
            return 0;
        }
        int result = 0;
        // A negative chosen[0] means a softkey command was used instead, given in chosen[1].
        if(chosen[0] >= 0) {
            busy = true;
            // Returns 1 only when the phone accepted the link; otherwise the result stays 0 and
            // the menu stays open.
            result = Engine.openUrl(Core.split(entries[chosen[0]], ' ')[1]) ? 1 : 0;
        } else if(chosen[1] == 5) {
            // 5 is the softkey command set when the menu was built.
            result = 4;
        }
        // The menu ends here; the next opening makes it anew.
        if(result != 0) {
            cancel();
        }
        busy = false;
        return result;
    }

    public void cancel() {
        menu = null;
        busy = false;
    }

    // What 2 asks: whether the menu can be skipped, having no entries. Other questions: no.
    public boolean check(int question) {
        // Questions other than 2 always get false.
        return question == 2 && entries.length == 0;
    }
}
