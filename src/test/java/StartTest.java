/*
 * This test walks a first start key by key from the splash screen to the main menu. It checks that
 * moving through the language list switches Core's texts at once and that answering No at the
 * sound prompt sets the volume to 0. It then checks that the main menu and the settings record
 * reflect that.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

    @Test
    public void startLeadsThroughSplashIntroLanguageAndSoundPromptToMainMenu() {
        Engine engine = Phone.start();
        Phone.waitFor(24);
        Phone.press(Canvas.FIRE);
        Phone.waitFor(25);
        Phone.press(Canvas.FIRE);
        // No language chosen yet: the first-start list, where moving switches the texts at once.
        Phone.waitFor(7);
        // DOWN alone switches the language; FIRE only confirms it.
        Phone.press(Canvas.DOWN);
        assertEquals("de", Core.getLanguageCode());
        assertEquals("Sprache", Core.getText(8));
        Phone.press(Canvas.UP);
        assertEquals("Language", Core.getText(8));
        Phone.press(Canvas.FIRE);
        Phone.waitFor(6);
        // DOWN then FIRE answers No.
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        assertEquals("No turns the sound off", 0, Core.getVolume());
        Phone.waitFor(26);
        Phone.key(Phone.RIGHT_SOFTKEY);
        Phone.waitFor(0);
        assertEquals(0, Core.getSoftkeyCommand(Phone.LEFT_SOFTKEY));
        assertTrue("Play is the special item", engine.menu.itemFlags[1] == 1);
        // After No, the first byte of the settings record is 0.
        assertEquals(0, Core.loadRecord("settings")[0]);
    }
}
