/*
 * Builds the news pages as MenuLists: each is a centred text item above a plain link item whose
 * command is linkCommand. An error page and a notice page are built the same way, with command 0
 * on their item. open builds them all and resets the page state; release drops the menus and
 * images. All state is static, so there is a single news screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The news pages: one page for each line of /news.txt, a text with a link, flipped with left and
 * right. A link that cannot be opened shows the error page; the link "nolink" shows a notice.
 */
public final class NewsScreen {

    // Command of each page's link item.
    static final int linkCommand = 42;
    static int time;
    static String[] links = new String[0];
    static String link;
    static MenuList[] pages;
    static MenuList errorPage;
    static MenuList noLinkPage;
    static MenuList current;
    static int pageCount;
    // Page on screen and page asked for: 0 or more a page, -1 the error page, -2 the notice.
    static int shownIndex;
    static int selected;
    static int returnIndex;
    static Image arrowLeft;
    static Image arrowRight;

    private NewsScreen() { }

    // Makes the pages from /news.txt: lines of a text id and a link.
    static void open() {
        arrowLeft = Core.loadImage(65558);
        arrowRight = Core.loadImage(65559);
        String[] lines = Core.split(Core.readText("/news.txt"), '\n');
        Vector found = new Vector();
        for(int i = 0; i < lines.length; i++) {
            String[] fields = Core.split(lines[i], ' ');
            // A line counts only with exactly two space-separated fields and no leading #; the
            // first field must be a number for parseInt below.
            if(fields.length == 2 && !lines[i].startsWith("#")) {
                found.addElement(fields);
            }
        }
        pageCount = found.size();
        links = new String[pageCount];
        pages = new MenuList[pageCount];
        // With several pages, each leaves room for the arrows at its sides.
        int width = 240 - (pageCount > 1 ? 2 * (arrowRight.getWidth() + 5) : 0);
        for(int i = 0; i < pageCount; i++) {
            String[] fields = (String[]) found.elementAt(i);
            links[i] = fields[1];
            pages[i] = makePage(Integer.parseInt(fields[0]), 43, linkCommand, width);
        }
        errorPage = makePage(44, 1, 0, 240);
        noLinkPage = makePage(45, 1, 0, 240);
        time = 0;
        selected = 0;
        shownIndex = 0;
        current = null;
        Core.setSoftkey(0, 1);
        Core.setSoftkey(5, 3);
    }

    // A page of text and one item.
    private static MenuList makePage(int text, int label, int command, int width) {
        MenuList page = new MenuList();
        // Two slots in line layout, centred; the text slot cannot be selected, so setBounds puts
        // the cursor on the link item.
        page.setup(0, 2, Graphics.HCENTER);
        page.setTitle(Core.getText(46), null, Graphics.HCENTER);
        page.setItem(0, MenuList.TEXT, Core.getText(text), null, -1);
        page.setItem(1, MenuList.PLAIN, Core.getText(label), null, command);
        page.setBounds(0, 0, width, 320);
        return page;
    }

    public static void release() {
        pages = null;
        errorPage = null;
        noLinkPage = null;
        current = null;
        arrowLeft = null;
        arrowRight = null;
        // links goes back to an empty array, not null, as at class load.
        links = new String[0];
    }
}
