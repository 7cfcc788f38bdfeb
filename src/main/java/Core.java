/*
 * Holds the game's shared static state: the loaded text table and language, the one music player
 * and its volume, and the commands on the soft keys. init must run first, because it stores the
 * MIDlet that getProperty asks and loads the texts that getText returns. Texts, images and sounds
 * come from JAR resources, and records come from RMS stores that are opened and closed on each
 * call. Key presses pass through keyPressed, which records the command that getPressedSoftkey
 * reports. getGameAction turns any key into a keypad digit code, so callers treat number keys and
 * navigation keys alike.
 */
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Static services of the game: texts, images, records, sound, keys and soft keys, and the
 * deployment's settings.
 */
public final class Core {

    // Rows of {name, code}; each code has a text file /lang/<code>.txt of "id=text" lines.
    private static final String[][] LANGUAGES = {{"English", "en"}, {"Deutsch", "de"}};
    // Key codes of the left and right soft keys.
    static final int LEFT_SOFTKEY = -6;
    static final int RIGHT_SOFTKEY = -7;
    /**
     * Set by init; until then getProperty returns null.
     */
    private static MIDlet midlet;
    private static int languageIndex;
    /**
     * Indexed by text id; it starts empty, so getText returns "" before any language is loaded.
     */
    private static String[] texts = new String[0];
    /**
     * The one sound in play; playMusic closes any earlier one first, so this field holds at most
     * one player.
     */
    private static Player player;
    // Volume steps 0 (off) to 5; MMAPI levels are 20 times that.
    private static int volume = 3;
    // Command on each soft key slot: 1 is the left soft key, 3 and 4 the right one.
    private static final int[] softkeys = {-1, -1, -1, -1, -1};
    /**
     * Command of the last key press as keyPressed set it, kept until the next press; -1 when that
     * key was neither a soft key with a command nor a FIRE-like key.
     */
    private static int pressedSoftkey = -1;
    /**
     * Made on the first getMenuController call and shared after that.
     */
    private static MenuController menuController;

    private Core() { }

    static void init(MIDlet owner) {
        midlet = owner;
        // The phone's own language when there is a text file for it, else the first one.
        String locale = System.getProperty("microedition.locale");
        languageIndex = 0;
        // The loop does not stop at the first match, so the last matching code wins; a locale of
        // "de-DE" starts with "de" and picks index 1.
        for(int i = 0; locale != null && i < LANGUAGES.length; i++) {
            if(locale.startsWith(LANGUAGES[i][1])) {
                languageIndex = i;
            }
        }
        setLanguage(LANGUAGES[languageIndex][1]);
    }

    public static String getText(int id) {
        // Unknown ids, empty slots and lookups before any texts are loaded all give "" rather than
        // null, so the result can be drawn directly.
        if(id < 0 || id >= texts.length || texts[id] == null) {
            return "";
        }
        return texts[id];
    }

    // Puts args[n] in the place of each %n.
    public static String format(String text, String[] args) {
        StringBuffer out = new StringBuffer();
        for(int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // n is the character after the current one taken as a digit, or -1 at the end of the
            // text, so only a '%' followed by a digit below args.length is replaced: "%0 of %1"
            // with {"3", "5"} gives "3 of 5", while "%7" with two arguments stays as written.
            int n = i + 1 < text.length() ? text.charAt(i + 1) - '0' : -1;
            if(c == '%' && n >= 0 && n < args.length) {
                out.append(args[n]);
                // Skips the digit so it is not copied after the argument.
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static String[][] getLanguages() {
        // Returns the table itself, so a change by the caller changes the languages for every
        // later lookup.
        return LANGUAGES;
    }

    public static int getLanguageIndex() {
        return languageIndex;
    }

    public static String getLanguageCode() {
        return LANGUAGES[languageIndex][1];
    }

    public static void setLanguage(String code) {
        // An unknown code leaves both the language and the texts as they were.
        for(int i = 0; i < LANGUAGES.length; i++) {
            if(LANGUAGES[i][1].equals(code)) {
                languageIndex = i;
                texts = loadTexts(code);
            }
        }
    }

    private static String[] loadTexts(String code) {
        // Ids index this array directly, so it holds ids 0 to 299; ids without a line stay null,
        // and getText turns those into "".
        String[] table = new String[300];
        String[] lines = split(readText("/lang/" + code + ".txt"), '\n');
        for(int n = 0; n < lines.length; n++) {
            String line = lines[n];
            int split = line.indexOf('=');
            // split > 0 skips lines without '=' and lines that begin with it; the id and the text
            // are both trimmed, so "12 = Play" stores "Play" at index 12.
            if(split > 0) {
                table[Integer.parseInt(line.substring(0, split).trim())] = line.substring(split + 1).trim();
            }
        }
        return table;
    }

    // A UTF-8 resource as one string; empty when it is missing.
    static String readText(String name) {
        StringBuffer text = new StringBuffer();
        try {
            InputStream in = Core.class.getResourceAsStream(name);
            if(in != null) {
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                for(int c = reader.read(); c != -1; c = reader.read()) {
                    // Carriage returns are dropped, so files with CRLF line ends split cleanly on
                    // '\n' alone.
                    if(c != '\r') {
                        text.append((char) c);
                    }
                }
                reader.close();
            }
        } catch(Exception e) { }
        return text.toString();
    }

    // The parts of text between separators.
    static String[] split(String text, char separator) {
        int count = 1;
        // Counts the separators first to size the array: n separators give n + 1 parts, empty ones
        // included, so "a,,b" split on ',' gives "a", "", "b".
        for(int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, i + 1)) {
            count++;
        }
        String[] parts = new String[count];
        int start = 0;
        for(int i = 0; i < count; i++) {
            int end = text.indexOf(separator, start);
            parts[i] = end < 0 ? text.substring(start) : text.substring(start, end);
            // After the last part end is -1, which sets start back to 0, but the loop ends there.
            start = end + 1;
        }
        return parts;
    }

    // A setting of the deployment: the JAD attribute "Property-<id>", null when absent.
    public static String getProperty(int id) {
        return midlet == null ? null : midlet.getAppProperty("Property-" + id);
    }

    // Image resource id (kind 1 in the high word) as /img/<number>.png; null when missing.
    public static Image loadImage(int id) {
        try {
            // Only the low 16 bits form the file name: id 0x10005 loads /img/5.png. Any failure
            // gives null.
            return Image.createImage("/img/" + (id & 0xFFFF) + ".png");
        } catch(Exception e) {
            return null;
        }
    }

    // Record 1 of the store, or null when there is none.
    public static byte[] loadRecord(String name) {
        try {
            // With false, a store that does not exist throws rather than being created, so it
            // yields null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            // RMS record ids start at 1; only the first record is ever read here.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch(Exception e) {
            return null;
        }
    }

    public static void saveRecord(String name, byte[] data, int recordId) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // setRecord needs the id to exist already, so empty records are added until it does:
            // saving record 3 in a new store adds records 1 to 3 empty, then fills record 3.
            while(store.getNumRecords() < recordId) {
                store.addRecord(new byte[0], 0, 0);
            }
            store.setRecord(recordId, data, 0, data.length);
            store.closeRecordStore();
        } catch(Exception e) { }
    }

    // Plays sound resource id (kind 9) from /snd/<number>.wav; loops -1 repeats forever.
    public static void playMusic(int id, int loops) {
        // Stopping first makes a new piece replace the old one; at volume 0 the old piece stops
        // and nothing new starts.
        stopMusic();
        if(volume == 0) {
            return;
        }
        try {
            player = Manager.createPlayer(Core.class.getResourceAsStream("/snd/" + (id & 0xFFFF) + ".wav"),
                    "audio/x-wav");
            // realize must come before applyVolume, because getControl throws on a player that is
            // not realized.
            player.realize();
            player.setLoopCount(loops);
            applyVolume();
            player.start();
        } catch(Exception e) {
            // After any failure there is no player, so stopMusic and applyVolume have nothing to
            // act on.
            player = null;
        }
    }

    public static void stopMusic() {
        if(player != null) {
            try {
                // stop may throw on a player that never started; close runs either way.
                player.stop();
            } catch(Exception e) { }
            player.close();
            player = null;
        }
    }

    public static void setVolume(int level) {
        volume = level;
        // Setting 0 stops the music, and nothing here restarts it; a higher volume set later is
        // only heard from the next playMusic.
        if(volume == 0) {
            stopMusic();
        }
        applyVolume();
    }

    public static int getVolume() {
        return volume;
    }

    private static void applyVolume() {
        if(player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if(control != null) {
                // Step 3 gives MMAPI level 60 of 100.
                control.setLevel(volume * 20);
            }
        }
    }

    // The key as a keypad digit code: digits as they are, UP 50, LEFT 52, FIRE 53, RIGHT 54,
    // DOWN 56, else 0. The OK soft key of a message box (command 1) acts as FIRE.
    public static int getGameAction(int key) {
        // Key codes 48 to 57 are the characters '0' to '9' and are returned unchanged.
        if(key >= 48 && key <= 57) {
            return key;
        }
        int command = getSoftkeyCommand(key);
        // Soft keys never reach the canvas's own action mapping: a soft key gives 53 only while it
        // holds command 1, and 0 otherwise.
        if(command != -1 || key == LEFT_SOFTKEY || key == RIGHT_SOFTKEY) {
            return command == 1 ? 53 : 0;
        }
        // Needs the engine to exist; the canvas maps every other key to a game action.
        switch(Engine.instance.getGameAction(key)) {
            case Canvas.UP:
                return 50;
            case Canvas.LEFT:
                return 52;
            case Canvas.FIRE:
                return 53;
            case Canvas.RIGHT:
                return 54;
            case Canvas.DOWN:
                return 56;
            default:
                return 0;
        }
    }

    public static int getSoftkeyCommand(int key) {
        if(key == LEFT_SOFTKEY) {
            return softkeys[1];
        }
        if(key == RIGHT_SOFTKEY) {
            // The right soft key uses slot 3, and slot 4 only while slot 3 is empty; slots 0 and 2
            // are never read here.
            return softkeys[3] != -1 ? softkeys[3] : softkeys[4];
        }
        return -1;
    }

    // Records the soft key command of a key press; FIRE counts as the left soft key, or as 0
    // where that holds none.
    static void keyPressed(int key) {
        pressedSoftkey = getSoftkeyCommand(key);
        // FIRE and the '5' key both give 53, so either one confirms by taking the left soft key's
        // command, or 0 when that slot is empty.
        if(pressedSoftkey == -1 && getGameAction(key) == 53) {
            pressedSoftkey = softkeys[1] == -1 ? 0 : softkeys[1];
        }
    }

    public static int getPressedSoftkey() {
        return pressedSoftkey;
    }

    public static void setSoftkey(int command, int slot) {
        // slot must be 0 to 4, the bounds of the array.
        softkeys[slot] = command;
    }

    public static void clearSoftkeys() {
        for(int i = 0; i < softkeys.length; i++) {
            softkeys[i] = -1;
        }
    }

    public static int getSoftkeyHeight() {
        // The height of MenuList.fonts[1] plus 4 pixels; the fonts must be set before this is
        // called, and DCRide sets them before the engine exists.
        return MenuList.fonts[1].getHeight() + 4;
    }

    public static MenuController getMenuController() {
        if(menuController == null) {
            menuController = new MenuController();
        }
        return menuController;
    }
}
