/*
 * Checks the main menu's first item, labelled Extras, on one shared engine left at the main menu.
 * With entries, the item opens a list (state 28) that DOWN moves through and the right soft key
 * closes. With no entries, choosing it returns straight to state 0.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order is needed because the second test empties the controller's entries and disables it,
 * which would spoil the first test if it ran later.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {

    private static Engine engine;

    @BeforeClass
    public static void toMainMenu() {
        engine = Phone.toMainMenu();
    }

    @Test
    public void itemZeroShowsTitleAndOpensMenuThatCanBeUsedAndLeft() {
        MenuController controller = Core.getMenuController();
        assertEquals("Extras", ((String[]) Phone.field(engine.menu, "labels"))[0]);
        Phone.choose(0);
        // Slot 0 leads to state 28, where the controller's menu is live and DOWN moves its
        // selection from 0 to 1.
        Phone.waitFor(28);
        Phone.sleep(100);
        Phone.press(Canvas.DOWN);
        assertEquals(1, controller.menu.selectedIndex);
        Phone.key(Phone.RIGHT_SOFTKEY);
        // The right soft key leaves the list, and the controller drops its menu on the way back to
        // state 0.
        Phone.waitFor(0);
        assertEquals(null, controller.menu);
    }

    @Test
    public void menuWithoutEntriesIsSkippedAndWithoutTitleHidden() {
        MenuController controller = Core.getMenuController();
        Phone.set(controller, "entries", new String[0]);
        Phone.choose(0);
        Phone.sleep(300);
        Phone.waitFor(0);
        assertEquals(null, controller.menu);
        controller.enabled = false;
        Phone.choose(3);
        Phone.waitFor(3);
        Phone.key(Phone.RIGHT_SOFTKEY);
        Phone.waitFor(0);
        // After a trip to the settings screen and back, the disabled controller leaves -1 as the
        // kind of the first slot.
        assertEquals(-1, ((int[]) Phone.field(engine.menu, "kinds"))[0]);
    }
}
