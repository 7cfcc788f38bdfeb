/*
 * These tests play through the game with key presses on one engine. They run in name order, a to
 * g, because each leaves the game where the next one expects it, mostly back at the main menu. The
 * GameView behind the race is taken from engine.game once and read or altered directly, as finish
 * does to end a race at once. Effects on the stored records are checked by building new GameScreen
 * or GameView objects that read those records.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play from the main menu: menus, map, race, pause, results, saved game and awards, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

    private static Engine engine;
    private static GameView view;

    @BeforeClass
    public static void toMainMenu() {
        engine = Phone.toMainMenu();
        // view is the race's live GameView, reused by every test.
        view = (GameView) Phone.field(engine.game, "view");
    }

    // From the car menu's open car to a running race.
    private static void raceFromCarMenu() {
        Phone.waitFor(15);
        // The left soft key is OK on the car menu and leads to the map (state 36); FIRE from there
        // opens the race screen (31).
        Phone.key(Phone.LEFT_SOFTKEY);
        Phone.waitFor(36);
        Phone.press(Canvas.FIRE);
        Phone.waitFor(31);
        // playState 0 is the running race, and up to 6 s are given for loading and the countdown.
        for(int i = 0; i < 300 && view.playState != 0; i++) {
            Phone.sleep(20);
        }
    }

    // Puts the car just before the finish line and lets the race end there.
    private static void finish() {
        // dist is set one unit before LENGTH * 1000, so with speed 100 the car crosses the line on
        // the next frame.
        Phone.set(view, "dist", ((Integer) Phone.field(view, "LENGTH")).intValue() * 1000 - 1);
        Phone.set(view, "speed", 100);
        for(int i = 0; i < 100 && view.playState != 2; i++) {
            Phone.sleep(20);
        }
        // The 700 ms wait lets the result appear before FIRE closes it and the map returns.
        Phone.sleep(700);
        Phone.press(Canvas.FIRE);
        Phone.waitFor(36);
    }

    @Test
    public void aLockedTrackShowsMessageAndOnlyOpenCarGetsOk() {
        // Main-menu slot 1 and then slot 2 select mode 0 and the track list, state 13.
        Phone.choose(1);
        Phone.waitFor(12);
        Phone.choose(2);
        Phone.waitFor(13);
        assertEquals(0, GameView.gameMode);
        // Slot 1 is a locked track: a dialog opens over state 13, and FIRE closes it.
        Phone.choose(1);
        assertTrue((Boolean) Phone.field(engine.game, "dialogShowing"));
        assertEquals(13, engine.state);
        Phone.press(Canvas.FIRE);
        assertFalse((Boolean) Phone.field(engine.game, "dialogShowing"));
        Phone.choose(0);
        Phone.waitFor(14);
        // Slot 1 of state 14 sets difficulty 3 and opens the car menu.
        Phone.choose(1);
        Phone.waitFor(15);
        assertEquals(3, GameView.difficulty);
        Phone.press(Canvas.RIGHT);
        assertEquals(0, GameView.selectedCar);
        // -1 means the left soft key carries no command while the locked car is shown.
        assertEquals("locked car: no OK", -1, Core.getSoftkeyCommand(Phone.LEFT_SOFTKEY));
        Phone.press(Canvas.LEFT);
        assertEquals(0, Core.getSoftkeyCommand(Phone.LEFT_SOFTKEY));
    }

    @Test
    public void bRaceKeysDriveAndPauseMenuResumesThroughGetReady() {
        raceFromCarMenu();
        // UP is held for a second rather than tapped, so speed and points can build up.
        Engine.instance.keyPressed(Engine.instance.getKeyCode(Canvas.UP));
        Phone.sleep(1000);
        Engine.instance.keyReleased(Engine.instance.getKeyCode(Canvas.UP));
        assertTrue((Integer) Phone.field(view, "speed") > 0);
        assertTrue((Integer) Phone.field(view, "points") > 0);
        // The right soft key pauses (state 9). FIRE resumes through state 23, and FIRE again
        // returns to the race, which restarts its countdown.
        Phone.key(Phone.RIGHT_SOFTKEY);
        Phone.waitFor(9);
        Phone.press(Canvas.FIRE);
        Phone.waitFor(23);
        Phone.press(Canvas.FIRE);
        Phone.waitFor(31);
        assertEquals("countdown after the pause", 3, view.playState);
    }

    @Test
    public void cHidingDuringRaceOpensPauseMenuAndQuitLeadsToMainMenu() {
        // Hiding and showing the canvas mid-race pauses the game, and slot 5 of the pause menu
        // quits to the main menu.
        engine.setHidden(true);
        engine.setHidden(false);
        Phone.waitFor(9);
        Phone.choose(5);
        Phone.waitFor(0);
    }

    @Test
    public void dCareerResultShowsOnMapAndSavedGameContinuesAfterNewStart() {
        Phone.choose(1);
        Phone.waitFor(12);
        // Main-menu slot 1 and then slot 1 start the career, mode 6.
        Phone.choose(1);
        raceFromCarMenu();
        assertEquals(6, GameView.gameMode);
        finish();
        // previousState 31 shows that the map was entered from the race.
        assertEquals(31, ((RouteMap) Phone.field(engine.game, "routeMap")).previousState);
        Phone.sleep(100);
        assertEquals(15, Core.getSoftkeyCommand(Phone.LEFT_SOFTKEY));
        assertEquals(13, Core.getSoftkeyCommand(Phone.RIGHT_SOFTKEY));
        assertEquals(1, view.checkpoint);
        // A new GameScreen reads the stored records, so its view shows what the finished career
        // segment saved.
        GameView again = (GameView) Phone.field(new GameScreen((DCRide) Phone.field(engine, "midlet"),
                MenuList.fonts[1], MessageBox.textFont, MenuList.fonts[0]), "view");
        assertTrue(again.hasSavedGame);
        // Clearing the checkpoint in memory shows that startDefault takes it from the saved game.
        again.checkpoint = 0;
        again.startDefault();
        assertEquals(1, again.checkpoint);
        // The first key closes the result; then the Menu soft key.
        Phone.press(Canvas.FIRE);
        Phone.key(Phone.RIGHT_SOFTKEY);
        Phone.waitFor(0);
    }

    @Test
    public void eAwardsListTwentyOneLines() {
        Phone.choose(2);
        Phone.waitFor(16);
        // Each RIGHT moves the cursor one line, and after 21 presses it wraps back to 0.
        for(int i = 0; i < 21; i++) {
            assertEquals(i, ((Integer) Phone.field(engine.game, "menuCursor")).intValue());
            Phone.press(Canvas.RIGHT);
        }
        assertEquals(0, ((Integer) Phone.field(engine.game, "menuCursor")).intValue());
        Phone.key(Phone.RIGHT_SOFTKEY);
        Phone.waitFor(0);
    }

    @Test
    public void fDeleteSavedGameRemovesIt() {
        Phone.choose(3);
        Phone.waitFor(3);
        // Settings slot 4 deletes the saved game, both in the live view and in the record, as the
        // fresh view's init shows.
        Phone.choose(4);
        Phone.sleep(100);
        assertFalse(view.hasSavedGame);
        GameView again = new GameView(MenuList.fonts[1], MessageBox.textFont);
        again.init();
        assertFalse(again.hasSavedGame);
        Phone.key(Phone.RIGHT_SOFTKEY);
        Phone.waitFor(0);
    }

    @Test
    public void gAfterCheatCodeProgressIsNotSaved() {
        // The cheat sequence is typed at the main menu as raw digit key codes.
        int[] keys = {'7', '8', '6', '3', '2', '2', '4', '3', '2', '8'};
        for(int i = 0; i < keys.length; i++) {
            Phone.key(keys[i]);
        }
        // The record is read before the race so that its bytes afterwards can be compared with it.
        byte[] saved = Core.loadRecord("progress");
        Phone.choose(1);
        Phone.waitFor(12);
        Phone.choose(1);
        raceFromCarMenu();
        finish();
        assertEquals(1, view.checkpoint);
        assertArrayEquals(saved, Core.loadRecord("progress"));
    }
}
