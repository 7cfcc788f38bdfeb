/*
 * These tests work the news screen through real key presses on one shared engine, in name order.
 * The first test starts at the news shown after start-up; the others reach the screen from
 * main-menu slot 5. LEFT and RIGHT flip pages and FIRE acts on the current page. NewsScreen's
 * static fields are read throughout, and two tests change them to force the error page and an
 * empty list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewsTest {

    private static Engine engine;

    // Up to the start news; the pages of news.txt: a "nolink" page, then one with a web link.
    @BeforeClass
    public static void toStartNews() {
        engine = Phone.toStartNews();
    }

    private static void toMoreGames() {
        // Every later test starts from the main menu, and the screen opens as state 27.
        Phone.waitFor(0);
        Phone.choose(5);
        Phone.waitFor(27);
    }

    @Test
    public void firstPagesFlipWithWrapAroundAndNoLinkShowsNoticeThenBackLeaves() {
        Phone.sleep(100);
        assertSame(NewsScreen.pages[0], NewsScreen.current);
        // With two pages, LEFT from the first page wraps to the last.
        Phone.press(Canvas.LEFT);
        Phone.sleep(100);
        assertSame(NewsScreen.pages[1], NewsScreen.current);
        Phone.press(Canvas.RIGHT);
        Phone.sleep(100);
        assertSame(NewsScreen.pages[0], NewsScreen.current);
        Phone.press(Canvas.FIRE);
        Phone.sleep(100);
        // shownIndex -2 is the notice for a page without a link; -1 in the next test is the error
        // page.
        assertEquals(-2, NewsScreen.shownIndex);
        Phone.press(Canvas.FIRE);
        Phone.sleep(150);
        assertSame(NewsScreen.pages[0], NewsScreen.current);
        Phone.key(Phone.RIGHT_SOFTKEY);
        Phone.waitFor(0);
    }

    @Test
    public void linkThatCannotOpenShowsErrorPageWhichEndsTheScreen() {
        toMoreGames();
        // A link without a scheme cannot be opened, which brings up the error page.
        NewsScreen.links[1] = "no-scheme";
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);
        Phone.sleep(100);
        assertEquals(-1, NewsScreen.shownIndex);
        Phone.press(Canvas.FIRE);
        Phone.waitFor(0);
    }

    @Test
    public void openedLinkLeavesAndKeepsTheMusic() {
        toMoreGames();
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);
        Phone.waitFor(0);
        assertTrue((Boolean) Phone.field(engine.game, "linkOpened"));
    }

    @Test
    public void noPagesEndTheScreenAtOnce() {
        toMoreGames();
        // An empty link list ends the screen, so the main menu returns without any key.
        NewsScreen.links = new String[0];
        Phone.waitFor(0);
    }
}
