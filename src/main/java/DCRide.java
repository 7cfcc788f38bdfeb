/*
 * Starts the game once and then only resumes it. The first startApp builds four GameFonts from
 * system fonts, hands them to MenuList, MessageBox and GameScreen, initialises Core, and shows the
 * Engine canvas, whose start launches the loop thread. Later startApp calls and pauseApp only
 * switch the engine's hidden state, and destroyApp stops the engine.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: sets up the core services and the fonts, makes GameScreen and the engine, and shows
 * the engine.
 */
public final class DCRide extends MIDlet {

    private Engine engine;

    protected void startApp() {
        // startApp runs again after every pause; by then the engine exists, so only its hidden
        // state is cleared.
        if(engine != null) {
            engine.setHidden(false);
            return;
        }
        GameFont menuFont = null;
        GameFont textFont = null;
        GameFont titleFont = null;
        GameFont selectedFont = null;
        Font bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        try {
            // Dark brown texts and orange titles on the sand background; sand on dark bars.
            menuFont = new GameFont(null, null, bold, 0, 3740165);
            textFont = new GameFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, 3740165);
            titleFont = new GameFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), 0, 11418372);
            selectedFont = new GameFont(null, null, bold, 0, 14596182);
        } catch(IOException e) { }
        MenuList.fonts = new GameFont[] {titleFont, menuFont, selectedFont};
        MessageBox.titleFont = menuFont;
        MessageBox.textFont = textFont;
        // Must come before the Engine is made, because the Engine constructor already starts the
        // state flow.
        Core.init(this);
        engine = new Engine(this, new GameScreen(this, menuFont, textFont, titleFont));
        Display.getDisplay(this).setCurrent(engine);
        engine.start();
    }

    // Slot -1 keeps the current language.
    public void changeLanguage(int slot) {
        // Negative slots are ignored; any other slot indexes the language table directly.
        if(slot >= 0) {
            Core.setLanguage(Core.getLanguages()[slot][1]);
        }
    }

    protected void pauseApp() {
        engine.setHidden(true);
    }

    protected void destroyApp(boolean unconditional) {
        engine.exit();
    }
}
