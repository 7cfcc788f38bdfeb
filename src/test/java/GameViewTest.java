/*
 * GameView is built here without the menus. Before each applyResult call the test sets gameMode,
 * trackIndex, route, checkpoint and routeLength, so every result is judged against the place the
 * test names. Medals are read back by award field and medal index (0 bronze, 1 silver, 2 gold), as
 * achieved[field * 3 + medal] shows. A restart is mimicked by a second view whose init reads the
 * record that save wrote. The last two tests run real races through loadStep, keyEvent and update,
 * and reach private members by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of GameView's progress: career steps, open tracks and car 0, medals from results,
 * and the record "progress". Results go in through applyResult, the method a finished race calls.
 */
public class GameViewTest {

    private GameView view;

    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    // Each test starts as a new player: a view with no progress, written to the record.
    @Before
    public void newPlayer() {
        // save comes before init so that the record holds empty progress and nothing earned by an
        // earlier test is read back.
        view = new GameView(MenuList.fonts[1], MessageBox.textFont);
        view.save();
        view.init();
    }

    // A new view reading the record, as at the next start of the program.
    private static GameView startAgain() {
        // init reads the record, so this view sees only what the other view last saved.
        GameView again = new GameView(MenuList.fonts[1], MessageBox.textFont);
        again.init();
        return again;
    }

    private void career(int track, int route, int segments) {
        // Mode 6 is the career throughout these tests, and checkpoint 0 is the route's first
        // segment.
        GameView.gameMode = 6;
        view.trackIndex = track;
        view.route = route;
        view.checkpoint = 0;
        view.routeLength = segments;
    }

    // Wins every segment of a career route in first place.
    private void winRoute(int track, int route, int segments) {
        career(track, route, segments);
        for(int i = 0; i < segments; i++) {
            // applyResult takes a flag, the time in milliseconds, a score and the place. A true
            // flag with place 1 counts as a won segment.
            view.applyResult(true, 50000, 0, 1);
        }
    }

    @Test
    public void careerWinsGoAlongTheRouteAndOpenTrackAndCar() {
        career(0, 1, 6);
        // Neither this second place nor the false result below moves the checkpoint or creates a
        // saved game.
        view.applyResult(true, 50000, 0, 2);
        view.applyResult(false, 75000, 0, 1);
        assertEquals("lost and timed out segments stay", 0, view.checkpoint);
        assertFalse(view.hasSavedGame);
        view.applyResult(true, 50000, 0, 1);
        assertEquals(1, view.checkpoint);
        // The first won segment is what creates the saved game.
        assertTrue(view.hasSavedGame);
        for(int i = 1; i < 5; i++) {
            view.applyResult(true, 50000, 0, 1);
        }
        assertEquals(5, view.checkpoint);
        assertEquals(0, view.unlockedTracks);
        assertFalse(view.isCarUnlocked(0));
        // This is the sixth win on a six-segment route, so the checkpoint is capped at routeLength
        // - 1 = 5. Finishing the route opens track 1 and car 0 and earns field 2's bronze.
        view.applyResult(true, 50000, 0, 1);
        assertEquals("checkpoint stays on the route", 5, view.checkpoint);
        assertEquals(1, view.unlockedTracks);
        assertTrue(view.isCarUnlocked(0));
        assertTrue("one route: bronze of field 2", view.hasMedal(2, 0));
        assertFalse(view.hasMedal(2, 1));
        // Progress changed, so the view asks to be saved; the test itself writes nothing here.
        assertTrue(view.saveRequested);
        view.startDefault();
        assertEquals("the career goes on at the next track", 1, view.trackIndex);
        assertEquals(0, view.route);
        assertEquals(0, view.checkpoint);
    }

    @Test
    public void lastTrackEndsTheCareerAndKeepsTwoAsHighestTrack() {
        // Track 2 is the last of the three tracks. Winning its route leaves unlockedTracks at 2
        // and ends the career, so there is no saved game and nothing to continue.
        winRoute(2, 3, 7);
        assertEquals(2, view.unlockedTracks);
        assertFalse(view.hasSavedGame);
        assertFalse(view.canContinue);
    }

    @Test
    public void timeTrialKeepsBestTimeAndEarnsMedals() {
        GameView.gameMode = 2;
        view.trackIndex = 1;
        view.route = 2;
        view.checkpoint = 3;
        // Field 4 is track 1's time trial. 58 s earns bronze only, and the best time is kept in
        // whole seconds (58000 ms gives 58).
        view.applyResult(true, 58000, 0, 1);
        assertTrue(view.hasMedal(4, 0));
        assertFalse(view.hasMedal(4, 1));
        assertEquals(58, view.getBestTime());
        view.applyResult(true, 48000, 0, 1);
        // achieved is laid out as field * 3 + medal, so index 14 is field 4's gold, which 48 s
        // reaches.
        assertTrue(view.achieved[4 * 3 + 2]);
        view.applyResult(true, 70000, 0, 1);
        assertEquals("a slower time keeps the best", 48, view.getBestTime());
        // Rows of bestScores follow the award fields; entries 0 and 2 of row 4 both hold the best
        // time, 48.
        assertEquals(48, GameView.bestScores[4][0]);
        assertEquals(48, GameView.bestScores[4][2]);
        assertFalse("other tracks' fields", view.hasMedal(3, 0));
    }

    @Test
    public void scoreAndEnduranceMedalsFromTheirValues() {
        GameView.gameMode = 0;
        // A score equal to the silver target earns silver and the bronze below it, so reaching a
        // target counts and medals build on each other.
        view.applyResult(false, 56000, GameView.targetScores[0][1], 1);
        assertTrue(view.hasMedal(0, 0));
        assertTrue(view.hasMedal(0, 1));
        assertFalse(view.hasMedal(0, 2));
        GameView.gameMode = 1;
        // In mode 1 (field 1), a score one point short of the bronze target earns nothing.
        view.applyResult(false, 90000, GameView.targetScores[1][0] - 1, 1);
        assertFalse(view.hasMedal(1, 0));
        GameView.gameMode = 3;
        // Mode 3 feeds field 6, where only a first place counts; 47 s in first place earns gold.
        view.applyResult(true, 47000, 0, 2);
        assertFalse("second place wins no single race medal", view.hasMedal(6, 0));
        view.applyResult(true, 47000, 0, 1);
        assertTrue(view.hasMedal(6, 2));
    }

    @Test
    public void progressAndSavedGameSurviveARestart() {
        // The test wins career track 0 and then one segment of track 1, with routeLength set to 6
        // again after startDefault. It then drives a 55 s time trial on track 0, which earns field
        // 3's bronze.
        winRoute(0, 0, 6);
        view.startDefault();
        view.routeLength = 6;
        view.applyResult(true, 50000, 0, 1);
        GameView.gameMode = 2;
        view.trackIndex = 0;
        view.route = 0;
        view.checkpoint = 2;
        view.applyResult(true, 55000, 0, 1);
        view.save();
        GameView again = startAgain();
        assertEquals(1, again.unlockedTracks);
        assertTrue(again.isCarUnlocked(0));
        assertTrue(again.hasSavedGame);
        assertTrue(again.canContinue);
        assertTrue(again.hasMedal(2, 0));
        assertTrue(again.hasMedal(3, 0));
        // getBestTime reads the best time for the track, route and checkpoint set on the view, so
        // these are set before asking.
        again.trackIndex = 0;
        again.route = 0;
        again.checkpoint = 2;
        assertEquals(55, again.getBestTime());
        // The saved game, not the checkpoint 2 set just above, decides where startDefault resumes.
        again.startDefault();
        assertEquals(6, GameView.gameMode);
        assertEquals(1, again.trackIndex);
        assertEquals(1, again.checkpoint);
    }

    @Test
    public void clearedSavedGameStaysClearedAndProgressStays() {
        winRoute(0, 0, 6);
        // clearSavedGame removes only the saved game; the unlocked track and car stay and are
        // written by save.
        view.clearSavedGame();
        assertFalse(view.hasSavedGame);
        view.save();
        GameView again = startAgain();
        assertFalse(again.hasSavedGame);
        assertEquals(1, again.unlockedTracks);
        assertTrue(again.isCarUnlocked(0));
    }

    @Test
    public void timeTrialIsDrivenToTheFinish() {
        GameView.gameMode = 2;
        // Car 1 is open from the start, whereas car 0 needs the first career route.
        GameView.selectedCar = 1;
        view.trackIndex = 0;
        view.route = 0;
        view.checkpoint = 0;
        // loadStep prepares the race one step at a time: 100 steps are run here and 91 in the last
        // test.
        for(int step = 0; step < 100; step++) {
            view.loadStep(step);
        }
        // Key 2 held down drives, without steering, off the road at a third of the top speed.
        view.keyEvent('2', 0);
        // update advances the race in 50 ms steps and returns 0 while the race goes on. The cap of
        // 10000 steps allows 500 s of race time.
        for(int i = 0; i < 10000 && view.playState != 2; i++) {
            assertEquals(0, view.update(50));
        }
        // A second argument of 3 lets the key go, and 0 presses it.
        view.keyEvent('2', 3);
        assertEquals("finished", 2, view.playState);
        for(int i = 0; i < 20; i++) {
            assertEquals(0, view.update(50));
        }
        view.keyEvent('5', 0);
        assertEquals("FIRE leaves the race", 2, view.update(50));
        assertTrue("no faster than the top speed allows", view.getBestTime() >= 40);
        assertTrue(view.saveRequested);
    }

    // A clean drive: UP held, always steered to the road's centre, taking the crashes that come.
    // It wins every career segment with the car open on its track, 3 s or more ahead of every rival.
    @Test
    public void cleanDrivingWinsEveryCareerSegment() throws Exception {
        // centreAt and LENGTH are private, so they are reached by reflection. LENGTH compares with
        // dist / 1000.
        Method centreAt = GameView.class.getDeclaredMethod("centreAt", int.class);
        centreAt.setAccessible(true);
        int length = ((Integer) Phone.field(view, "LENGTH")).intValue();
        RouteMap map = new RouteMap(view);
        GameView.gameMode = 6;
        for(int track = 0; track < 3; track++) {
            // The test uses car 1 on track 0 and car 0 on the later tracks; car 0 is opened by
            // finishing track 0's first route.
            GameView.selectedCar = track == 0 ? 1 : 0;
            for(int route = 0; route < 6; route++) {
                view.trackIndex = track;
                view.route = route;
                view.checkpoint = 0;
                // If load moves view.route away from the route asked for, the loop leaves this
                // track.
                map.load(track);
                if(view.route != route) {
                    break;
                }
                for(int segment = 0; segment < view.routeLength; segment++) {
                    String where = track + "/" + route + "/" + segment;
                    for(int step = 0; step <= 90; step++) {
                        view.loadStep(step);
                    }
                    view.keyEvent('2', 0);
                    while(view.playState != 2) {
                        // x and dist are kept in thousandths. centreAt takes the distance and
                        // returns an offset that is added to 120 to compare with x.
                        int x = ((Integer) Phone.field(view, "x")).intValue() / 1000;
                        int at = ((Integer) Phone.field(view, "dist")).intValue() / 1000;
                        int centre = 120 + ((Integer) centreAt.invoke(view, at)).intValue();
                        // The car is steered with a dead band of 2 on each side. '4' is held while
                        // x is beyond centre + 2 and '6' while x is below centre - 2, and both are
                        // let go inside the band. For example, x 125 against centre 121 holds '4'
                        // only.
                        view.keyEvent('4', x > centre + 2 ? 0 : 3);
                        view.keyEvent('6', x < centre - 2 ? 0 : 3);
                        view.update(50);
                    }
                    view.keyEvent('2', 3);
                    // The checkpoint steps once per won segment but stays at routeLength - 1 on
                    // the last one, so six segments give 1, 2, 3, 4, 5, 5.
                    assertEquals("won " + where, Math.min(segment + 1, view.routeLength - 1), view.checkpoint);
                    int[] dist = (int[]) Phone.field(view, "carDist");
                    int[] target = (int[]) Phone.field(view, "carTarget");
                    for(int i = 0; i < ((Integer) Phone.field(view, "rivalCount")).intValue(); i++) {
                        // length * 1000 - dist[i] is the rival's distance still to go, and 3000 *
                        // target[i] is what it covers in 3 s at its target rate. For example, a
                        // target of 20 needs 60000 or more left.
                        assertTrue("rival " + i + " 3 s behind at " + where, length * 1000 - dist[i] >= 3000 * target[i]);
                    }
                }
            }
        }
    }
}
