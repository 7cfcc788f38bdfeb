/*
 * These tests change settings through the settings screen (main-menu slot 3, state 3) and check
 * that they outlast a restart. The live value is first overwritten in Core, then a new GameScreen
 * is built, and its construction reads the settings record back. Each test ends at the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest {

    private static Engine engine;

    @BeforeClass
    public static void toMainMenu() {
        engine = Phone.toMainMenu();
    }

    // A new GameScreen, as at the next start of the program, reads the settings record.
    private static void startAgain() {
        // Only the constructor's effects matter here; the object itself is dropped.
        new GameScreen((DCRide) Phone.field(engine, "midlet"), MenuList.fonts[1], MessageBox.textFont, MenuList.fonts[0]);
    }

    @Test
    public void volumeIsChangedAndKept() {
        Phone.choose(3);
        Phone.waitFor(3);
        int volume = Core.getVolume();
        // RIGHT raises the volume by one step.
        Phone.press(Canvas.RIGHT);
        Phone.sleep(100);
        assertEquals(volume + 1, Core.getVolume());
        Phone.key(Phone.RIGHT_SOFTKEY);
        Phone.waitFor(0);
        // Zeroing the volume first means the check after startAgain passes only if the record kept
        // volume + 1.
        Core.setVolume(0);
        startAgain();
        assertEquals(volume + 1, Core.getVolume());
    }

    @Test
    public void languageIsChangedAndKept() {
        Phone.choose(3);
        Phone.waitFor(3);
        Phone.choose(3);
        // Slot 3 opens the language list (state 8), where slot 1 is German.
        Phone.waitFor(8);
        Phone.choose(1);
        Phone.waitFor(3);
        assertEquals("de", Core.getLanguageCode());
        Phone.key(Phone.RIGHT_SOFTKEY);
        Phone.waitFor(0);
        Core.setLanguage("en");
        startAgain();
        assertEquals("de", Core.getLanguageCode());
        // This leaves English set in Core for the tests that follow.
        Core.setLanguage("en");
    }

    @Test
    public void cheatCodeShowsNoticeForTwoSeconds() {
        int[] keys = {'7', '8', '6', '3', '2', '2', '4', '3', '2', '8'};
        for(int i = 0; i < keys.length; i++) {
            Phone.key(keys[i]);
        }
        // The notice is held in popup, which is cleared after about two seconds while the main
        // menu stays on.
        assertNotNull(Phone.field(engine.game, "popup"));
        Phone.sleep(2200);
        assertNull(Phone.field(engine.game, "popup"));
        assertEquals(0, engine.state);
    }
}
