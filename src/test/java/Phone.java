/*
 * These helpers drive a headless MicroEmulator run of the DCRide MIDlet. start launches it once,
 * and every later call reuses the static Engine.instance. The key helpers send a press and a
 * release to the engine, then sleep so its thread can act. waitFor polls the engine's state number
 * and fails the test if that state isn't reached. field and set reach private fields by
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator without a window, once for each test class, and works its keys
 * as a player does.
 */
final class Phone {

    /**
     * These are raw key codes handed straight to keyPressed, not game actions.
     */
    static final int LEFT_SOFTKEY = -6;
    static final int RIGHT_SOFTKEY = -7;

    private Phone() { }

    // Starts the MIDlet with test.jad (settings 5 and 16) and waits for the engine.
    static Engine start() {
        // The emulator is started only while no engine exists, so all test classes in one JVM
        // share a single running game. The system class loader lets the tests see the game's own
        // static fields.
        if(Engine.instance == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "--propertiesjad",
                    "src/test/resources/test.jad", "DCRide"});
        }
        // This allows up to 200 waits of 25 ms, 5 s in all; null comes back if the engine never
        // appears.
        for(int i = 0; i < 200 && Engine.instance == null; i++) {
            sleep(25);
        }
        return Engine.instance;
    }

    // From the start to the news: splash, intro, language list and sound prompt, each with FIRE.
    static Engine toStartNews() {
        Engine engine = start();
        int[] states = {24, 25, 7, 6};
        for(int i = 0; i < states.length; i++) {
            // Each state is awaited before FIRE, so the key reaches that screen and not the one
            // before it.
            waitFor(states[i]);
            press(Canvas.FIRE);
        }
        waitFor(26);
        return engine;
    }

    static Engine toMainMenu() {
        Engine engine = toStartNews();
        // The right soft key skips the news and leads to the main menu, state 0.
        key(RIGHT_SOFTKEY);
        waitFor(0);
        return engine;
    }

    static void press(int gameAction) {
        key(Engine.instance.getKeyCode(gameAction));
    }

    // Presses and lets go of a key once the screen has stopped sliding.
    static void key(int code) {
        Engine engine = Engine.instance;
        // This checks up to 100 times, 20 ms apart, so a key is sent once the slide ends or after
        // 2 s at most.
        for(int i = 0; i < 100 && isSliding(engine); i++) {
            sleep(20);
        }
        engine.keyPressed(code);
        engine.keyReleased(code);
        // The 200 ms pause gives the game thread time to act before the test asserts.
        sleep(200);
    }

    // Asked under the engine's lock, so that a state being entered has set up its slide.
    private static boolean isSliding(Engine engine) {
        synchronized(engine) {
            return engine.game.isTransitioning();
        }
    }

    // Moves down the current menu to the item in slot and chooses it.
    static void choose(int slot) {
        Engine engine = Engine.instance;
        // Only DOWN is used, so the loop ends only when the selection reaches slot.
        while(engine.menu.selectedIndex != slot) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
    }

    static void waitFor(int state) {
        // 300 polls of 20 ms give each state up to 6 s before the assert fails.
        for(int i = 0; i < 300 && Engine.instance.state != state; i++) {
            sleep(20);
        }
        assertEquals("state", state, Engine.instance.state);
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses, and any
            // failure fails the test.
            Field found = owner.getClass().getDeclaredField(name);
            found.setAccessible(true);
            return found.get(owner);
        } catch(Exception e) {
            fail(e.toString());
            return null;
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            Field found = owner.getClass().getDeclaredField(name);
            found.setAccessible(true);
            found.set(owner, value);
        } catch(Exception e) {
            fail(e.toString());
        }
    }

    static void sleep(int ms) {
        try {
            // An interrupt just cuts the wait short.
            Thread.sleep(ms);
        } catch(InterruptedException e) { }
    }
}
