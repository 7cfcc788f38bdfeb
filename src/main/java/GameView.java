/*
 * Runs one race at a time and keeps the player's progress between runs. init reads the record and
 * save writes it in exactly the same field order. loadStep prepares a race over several calls
 * (setup, road rows, images), and then the caller drives update and paint every frame. update is a
 * state machine on playState: a countdown, then step, which moves the player and every car and
 * ends in finishRace, which passes the result to applyResult for awards, career progress and the
 * map's result text. keyEvent and onBack only set flags that update reads on the next frame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race and the player's progress. A race is a road seen from above that scrolls down the
 * screen: UP (2) or FIRE (5) drives, DOWN (8) brakes, LEFT (4) and RIGHT (6) steer. Rivals race
 * along, traffic is in the way, and leaving the road or hitting a car slows the car down.
 * Progress (open tracks, car 0, the career's saved place, best results and awards) is kept in
 * the record "progress".
 */
public final class GameView {

    // The road is a row of centre offsets ROW px of distance apart; one segment's race is ROWS
    // rows long. Distances are kept in thousandths of a px, so speed (px/s) times ms adds up.
    private static final int ROW = 64;
    private static final int ROWS = 375;
    /**
     * 24000 px, so at car 0's top speed of 600 px/s a clean segment takes 40 s.
     */
    private static final int LENGTH = ROW * ROWS;
    // Half the road's width, and the distance of the two lanes from the road's centre, in px.
    private static final int HALF_ROAD = 44;
    /**
     * Lanes lie half way between the centre and each edge. Car offsets in carX are measured from
     * the road's centre, while the player's x is measured in screen px.
     */
    private static final int LANE = 22;
    // Rivals come first in the car arrays, traffic after them.
    private static final int CARS = 9;
    // The stars of the car menu (speed, acceleration, grip) for car 0 and car 1.
    private static final int[][] CAR_STATS = {{5, 3, 4}, {3, 5, 5}};
    // Off-road colours of the three tracks, light and dark bands.
    private static final int[][] GRASS = {{0x78a856, 0x6b9a4b}, {0xd9b26a, 0xcca35c}, {0x6f8f5a, 0x62804f}};
    // Fields 0..2 count up, 3..6 are times in seconds where lower is better.
    private static final int FIRST_TIME_FIELD = 3;

    /**
     * 0 score mode, 1 endurance, 2 time trial, 3 single race, 6 career; -1 initially.
     */
    public static int gameMode = -1;
    /**
     * setupRace clamps it to a level of 2..4.
     */
    public static int difficulty = 2;
    /**
     * Indexes CAR_STATS and the first two carImages; car 0 can only be chosen once carUnlocked is
     * set.
     */
    public static int selectedCar = 1;
    /**
     * Static, so the static drawPair can use it; the constructor sets it.
     */
    public static GameFont smallFont;
    // Per award field and medal: the best result that earned the medal (0 while it is not earned).
    public static int[][] bestScores = new int[7][3];
    // Field 0 score-mode points, 1 endurance metres, 2 career routes completed, 3..5 time trial
    // seconds on track 0..2, 6 seconds of a single race won; bronze, silver, gold.
    public static int[][] targetScores = {
        {3500, 5500, 7500}, {4800, 9600, 14400}, {1, 5, 10},
        {60, 52, 47}, {62, 54, 49}, {64, 56, 51}, {60, 54, 48}
    };
    /**
     * Scratch row for fillAlpha, grown to the widest rectangle asked for and reused after that.
     */
    private static int[] alphaRow;

    /**
     * Index field * 3 + medal. init derives it from non-zero bestScores, and award sets it when a
     * target is first met.
     */
    public boolean[] achieved = new boolean[21];
    /**
     * Raised by applyResult after every race; nothing in this class clears it.
     */
    public boolean saveRequested;
    /**
     * canContinue follows this value in init, clearSavedGame and advanceCareer.
     */
    public boolean hasSavedGame;
    public boolean canContinue;
    // The highest open track: track i is locked while unlockedTracks < i.
    public byte unlockedTracks;
    // 0 racing, 1 no race, 2 finished, 3 counting down to the start.
    public int playState = 1;
    /**
     * 0..2; selects the GRASS colours, the bestTimes row and part of the road seed.
     */
    public int trackIndex;
    public int route;
    /**
     * The segment within the route. -1 means no segment: getBestTime then sums the whole route,
     * and setupRace uses segment 0.
     */
    public int checkpoint;

    // Progress: career segments won per route, bits of the routes completed per track, best
    // result per award field, time trial seconds per track and route * 8 + segment.
    boolean carUnlocked;
    /**
     * Per track and route: the highest career checkpoint won, plus 1.
     */
    byte[][] reached = new byte[3][6];
    /**
     * Bit r is set once route r of that track has been completed.
     */
    int[] routesDone = new int[3];
    int[] best = new int[7];
    /**
     * 48 slots per track are 6 routes of 8 segments each; 0 means no time yet.
     */
    short[][] bestTimes = new short[3][48];
    /**
     * Where startDefault resumes the career.
     */
    int savedTrack;
    int savedRoute;
    int savedCheckpoint;
    // Set by the route map before a race: the route's number of segments and curviness (1..3).
    int routeLength = 6;
    int curves = 2;
    /**
     * When set, applyResult marks it for a reset after every race.
     */
    RouteMap map;
    /**
     * Set by advanceCareer when a route's last segment is won, and cleared by startDefault.
     */
    boolean routeComplete;
    // The last result, for the map: title and lines (null once shown), seconds and value.
    String resultTitle;
    String[] resultLines;
    int lastTime;
    int lastValue;

    private GameFont bigFont;
    private Image[] carImages;
    private Image treeImage;
    /**
     * Centre offset of each row in px, kept within ±70; null after unload.
     */
    private short[] road;
    /**
     * random drives traffic and is reseeded in begin. roadRandom drives only the road's shape, so
     * traffic draws never change the road.
     */
    private Random random;
    private Random roadRandom;
    /**
     * Road-building state carried from one buildRoad call to the next: the current centre, its
     * change per row, the rows left in the current section, and the steepest change allowed.
     */
    private int roadCentre;
    private int roadSlope;
    private int sectionLeft;
    private int maxSlope;
    private int seed;
    private int level;
    /**
     * Top speed in px/s, acceleration in px/s² and full steering rate in px/s, all derived from
     * CAR_STATS.
     */
    private int maxSpeed;
    private int accel;
    private int steer;
    /**
     * Race time limit and endurance checkpoint bonus, both in ms.
     */
    private int limit;
    private int bonus;
    /**
     * The first rivalCount entries of the car arrays are rivals; entries up to carCount are
     * traffic.
     */
    private int rivalCount;
    private int carCount;
    /**
     * Player distance and screen x, both in thousandths of a px; speed is in px/s.
     */
    private int dist;
    private int x;
    private int speed;
    private int raceMs;
    private int timeLeft;
    /**
     * In thousandths of a point; the HUD shows points / 1000.
     */
    private int points;
    /**
     * Endurance checkpoints passed in this run.
     */
    private int legs;
    /**
     * While positive, no new crash can happen and the player's car blinks.
     */
    private int crashMs;
    private int countdownMs;
    private int messageMs;
    private String message;
    /**
     * ms since the result appeared; keyEvent needs it to be over 600 before the result can be
     * dismissed.
     */
    private int endMs;
    private boolean up;
    private boolean down;
    private boolean left;
    private boolean right;
    /**
     * Set by input handlers and consumed by the next update.
     */
    private boolean pauseRequested;
    private boolean acknowledged;
    /**
     * Per car: distance (thousandths of a px), offset from the road centre (thousandths of a px),
     * speed (px/s), a rival's cruising speed, lane (±LANE), the raceMs at which a rival finished
     * (0 = not yet), and whether a traffic car was ahead of the player last frame.
     */
    private final int[] carDist = new int[CARS];
    private final int[] carX = new int[CARS];
    private final int[] carSpeed = new int[CARS];
    private final int[] carTarget = new int[CARS];
    private final int[] carLane = new int[CARS];
    private final int[] carFinish = new int[CARS];
    private final boolean[] carAhead = new boolean[CARS];

    public GameView(GameFont bigFont, GameFont font) {
        this.bigFont = bigFont;
        smallFont = font;
        // This resets the static bestScores, so the constructor must run before init loads them.
        bestScores = new int[7][3];
    }

    // Reads the record "progress" once at program start.
    public void init() {
        byte[] data = Core.loadRecord("progress");
        if(data == null) {
            return;
        }
        // A record shorter than this layout ends the reading with an EOFException, which is an
        // IOException. Fields read before that point keep their loaded values, and the rest keep
        // what they held.
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The layout version byte that save writes as 1.
            in.readByte();
            unlockedTracks = in.readByte();
            carUnlocked = in.readBoolean();
            hasSavedGame = in.readBoolean();
            savedTrack = in.readByte();
            savedRoute = in.readByte();
            savedCheckpoint = in.readByte();
            for(int a = 0; a < 3; a++) {
                routesDone[a] = in.readByte();
                for(int r = 0; r < 6; r++) {
                    reached[a][r] = in.readByte();
                }
            }
            for(int f = 0; f < 7; f++) {
                best[f] = in.readInt();
                for(int m = 0; m < 3; m++) {
                    bestScores[f][m] = in.readInt();
                    // A medal counts as earned whenever a result is stored for it; award never
                    // stores values ≤ 0.
                    achieved[f * 3 + m] = bestScores[f][m] != 0;
                }
            }
            for(int a = 0; a < 3; a++) {
                for(int i = 0; i < 48; i++) {
                    bestTimes[a][i] = in.readShort();
                }
            }
        } catch(IOException e) { }
        canContinue = hasSavedGame;
    }

    /**
     * The writes must stay in the same order and use the same widths as the reads in init.
     */
    public void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Version 1 of the layout that init reads.
            out.writeByte(1);
            out.writeByte(unlockedTracks);
            out.writeBoolean(carUnlocked);
            out.writeBoolean(hasSavedGame);
            out.writeByte(savedTrack);
            out.writeByte(savedRoute);
            out.writeByte(savedCheckpoint);
            for(int a = 0; a < 3; a++) {
                out.writeByte(routesDone[a]);
                for(int r = 0; r < 6; r++) {
                    out.writeByte(reached[a][r]);
                }
            }
            for(int f = 0; f < 7; f++) {
                out.writeInt(best[f]);
                for(int m = 0; m < 3; m++) {
                    out.writeInt(bestScores[f][m]);
                }
            }
            for(int a = 0; a < 3; a++) {
                for(int i = 0; i < 48; i++) {
                    out.writeShort(bestTimes[a][i]);
                }
            }
        } catch(IOException e) { }
        Core.saveRecord("progress", bytes.toByteArray(), 1);
    }

    public void stop() {
        Core.stopMusic();
    }

    // The saved career: mode 6 on its track, route and segment.
    public void startDefault() {
        gameMode = 6;
        trackIndex = savedTrack;
        route = savedRoute;
        checkpoint = savedCheckpoint;
        routeComplete = false;
    }

    // Only the saved place in the career goes; open tracks, the car and awards stay.
    public void clearSavedGame() {
        hasSavedGame = false;
        canContinue = false;
    }

    public boolean isCarUnlocked(int car) {
        // Car 1 is always available. Car 0 opens when the first career route is completed.
        return car == 1 || carUnlocked;
    }

    public boolean hasMedal(int field, int medal) {
        return achieved[field * 3 + medal];
    }

    // Last and best result for the map: time trial seconds of the selected segment, else the
    // mode's award field.
    public int[] getScoreInfo() {
        if(gameMode == 2) {
            return new int[] {lastTime, getBestTime()};
        }
        // Returns {last, best}. Mode 1 reads field 1, mode 3 reads field 6, and every other mode
        // reads field 0.
        return new int[] {lastValue, best[gameMode == 1 ? 1 : gameMode == 3 ? 6 : 0]};
    }

    // Best time trial seconds of the selected segment; with no segment (-1) the sum over the
    // route once every segment has a time, else 0.
    public int getBestTime() {
        if(checkpoint >= 0) {
            // Example: route 1, checkpoint 2 reads slot 1 * 8 + 2 = 10.
            return bestTimes[trackIndex][route * 8 + checkpoint];
        }
        int sum = 0;
        for(int n = 0; n < routeLength; n++) {
            int t = bestTimes[trackIndex][route * 8 + n];
            // One segment without a time makes the whole route count as having no time.
            if(t == 0) {
                return 0;
            }
            sum += t;
        }
        return sum;
    }

    // Resource group 2: step 0 sets the race up, steps 1..90 build the road, then the images.
    public void loadStep(int step) {
        // Steps must come in order: step 0 seeds and allocates the road, and buildRoad needs its
        // rows in sequence from row 0.
        if(step == 0) {
            setupRace();
        } else if(step <= 90) {
            // Each step's end is the next step's start, so the rows are covered exactly once.
            // Example: step 1 builds rows 0..3 (375 / 90 = 4), and step 90 builds rows 370..374.
            buildRoad((step - 1) * ROWS / 90, step * ROWS / 90);
        } else if(step == 91) {
            carImages = new Image[4];
            // Slots 0 and 1 are the two player cars, slot 2 is the rivals and slot 3 is traffic,
            // as paint uses them.
            for(int i = 0; i < 4; i++) {
                carImages[i] = Core.loadImage(65586 + i);
            }
            treeImage = Core.loadImage(65590);
        }
    }

    public void unload() {
        carImages = null;
        treeImage = null;
        road = null;
        // Back to "no race", so update neither steps nor counts down.
        playState = 1;
    }

    private void setupRace() {
        // The career gets harder track by track; the other modes use the chosen difficulty.
        level = gameMode == 6 ? 2 + trackIndex : difficulty;
        // Career track 0 gives level 2 and track 2 gives level 4. Any difficulty outside 2..4 is
        // clamped.
        level = Math.max(2, Math.min(4, level));
        int[] stats = CAR_STATS[selectedCar];
        // Car 0: 600 px/s, 150 px/s², 160 px/s of steering. Car 1: 520 px/s, 210 px/s², 185 px/s.
        maxSpeed = 400 + 40 * stats[0];
        accel = 60 + 30 * stats[1];
        steer = 60 + 25 * stats[2];
        // Rivals race only in single races and career. At level 4 there are 3 rivals plus 5
        // traffic cars, 8 of the CARS slots. A time trial has no cars at all.
        rivalCount = gameMode == 3 || gameMode == 6 ? level - 1 : 0;
        carCount = rivalCount + (gameMode == 2 ? 0 : level + 1);
        // Time limits in ms; 0 is none. Endurance adds bonus at each checkpoint.
        limit = 0;
        if(gameMode == 6) {
            // Example: career at level 4 has (75 - 10) * 1000 = 65000 ms.
            limit = (75 - 5 * (level - 2)) * 1000;
        } else if(gameMode == 0) {
            limit = (60 - 4 * (level - 2)) * 1000;
        } else if(gameMode == 1) {
            limit = (55 - 3 * (level - 2)) * 1000;
        }
        // Level 2 gives 45 s per endurance checkpoint, level 4 gives 39 s.
        bonus = (45 - 3 * (level - 2)) * 1000;
        // Example: curves 2 on track 0 lets the centre move 22 px per row.
        maxSlope = 8 + 7 * curves + 3 * trackIndex;
        seed = seedOf(Math.max(0, checkpoint));
        // Only allocated here; loadStep steps 1..90 fill it. begin does not read it.
        road = new short[ROWS];
        begin();
    }

    // The same segment always gets the same road, so times on it compare.
    private int seedOf(int segment) {
        // Distinct for every track, route and segment while route and segment stay below 8.
        // Example: track 1, route 2, segment 3 gives (8 + 2) * 8 + 4 = 84.
        return (trackIndex * 8 + route) * 8 + segment + 1;
    }

    // Builds road rows from..to-1, in order from row 0: straight at the start, curves of random
    // length and bend, and back to the middle at the end so the next segment's road joins on.
    private void buildRoad(int from, int to) {
        for(int i = from; i < to; i++) {
            if(i == 0) {
                // Row 0 reseeds, so building the road again gives the same rows.
                roadRandom = new Random(seed);
                roadCentre = 0;
                roadSlope = 0;
                sectionLeft = 8;
            }
            if(--sectionLeft <= 0) {
                // Sections last 6..23 rows, and one in three of them is straight.
                sectionLeft = 6 + roadRandom.nextInt(18);
                roadSlope = roadRandom.nextInt(3) == 0 ? 0 : roadRandom.nextInt(2 * maxSlope + 1) - maxSlope;
            }
            if(ROWS - i <= 16) {
                // In the last 16 rows the slope aims back at 0, limited to maxSlope. Because
                // maxSlope is at least 8, 16 rows cover the 70 px limit, so row 374 is 0 like row
                // 0 and the wrap in centreAt joins without a step.
                roadSlope = Math.max(-maxSlope, Math.min(maxSlope, -roadCentre));
            }
            roadCentre += roadSlope;
            // At the ±70 px limit the centre stops and the bend turns back the other way.
            if(roadCentre > 70 || roadCentre < -70) {
                roadCentre = roadCentre > 0 ? 70 : -70;
                roadSlope = -roadSlope;
            }
            road[i] = (short) roadCentre;
        }
    }

    // The road centre's offset from the screen's middle at distance px; straight before the
    // start, and the road repeats after its end.
    private int centreAt(int px) {
        if(px < 0) {
            return road[0];
        }
        // Linear interpolation between rows. Example: px 100 lies in row 1 with 36 px into it;
        // with road[1] = 10 and road[2] = 30 the result is 10 + 20 * 36 / 64 = 21.
        int i = px / ROW;
        int a = road[i % ROWS];
        int b = road[(i + 1) % ROWS];
        return a + (b - a) * (px % ROW) / ROW;
    }

    // Puts every car on the grid and starts the countdown.
    private void begin() {
        // Seeded from the segment, so traffic follows the same pattern on every run of that
        // segment.
        random = new Random(seed * 31);
        dist = 0;
        // Screen px 142, the right lane, because road[0] is always 0.
        x = (120 + LANE) * 1000;
        speed = 0;
        raceMs = 0;
        timeLeft = limit;
        points = 0;
        legs = 0;
        crashMs = 0;
        messageMs = 0;
        endMs = 0;
        releaseKeys();
        pauseRequested = false;
        acknowledged = false;
        for(int i = 0; i < carCount; i++) {
            if(i < rivalCount) {
                // Rivals start 50, 100 and 150 px ahead in alternating lanes (left, right, left).
                carDist[i] = (50 + 50 * i) * 1000;
                carLane[i] = (i & 1) == 0 ? -LANE : LANE;
                carX[i] = carLane[i] * 1000;
                carSpeed[i] = 0;
                // Well below the cars' top speeds, so a clean drive wins despite a few crashes.
                carTarget[i] = 360 + 10 * level + 10 * i;
                carFinish[i] = 0;
            } else {
                // Traffic starts at 320, 580, 840 … px ahead.
                spawn(i, (320 + 260 * (i - rivalCount)) * 1000);
            }
        }
        countdownMs = 3000;
        playState = 3;
    }

    // A traffic car at distance at; past the finish of a one-segment race it is parked unseen.
    private void spawn(int i, int at) {
        carLane[i] = random.nextInt(2) == 0 ? -LANE : LANE;
        carX[i] = carLane[i] * 1000;
        // 170..259 px/s plus 10 per level, always slower than the rivals' cruising speeds.
        carSpeed[i] = 170 + random.nextInt(90) + 10 * level;
        carDist[i] = at;
        if(gameMode != 1 && at > (LENGTH - 150) * 1000) {
            // Far enough ahead that paint skips the car and moveCar never finds it behind the
            // player, so it is never respawned. Endurance keeps respawning traffic because its
            // road continues.
            carDist[i] = Integer.MAX_VALUE >> 1;
            carSpeed[i] = 0;
        }
        carAhead[i] = true;
    }

    /**
     * Returns 1 to ask for the pause, 2 once the result has been dismissed, and 0 otherwise.
     */
    public int update(int ms) {
        if(ms > 100) {
            // A long frame is capped at 100 ms so cars cannot jump across each other.
            ms = 100;
        }
        // The softkeys are rebuilt every frame. Command 200 is the pause that keyEvent looks for.
        Core.clearSoftkeys();
        if(playState == 2) {
            Core.setSoftkey(1, 1);
        } else {
            Core.setSoftkey(200, 3);
        }
        if(pauseRequested) {
            pauseRequested = false;
            // Keys are released so none stays held across the pause.
            releaseKeys();
            return 1;
        }
        if(messageMs > 0) {
            messageMs -= ms;
        }
        if(playState == 2) {
            endMs += ms;
            if(acknowledged) {
                acknowledged = false;
                playState = 1;
                return 2;
            }
        } else if(playState == 3) {
            countdownMs -= ms;
            if(countdownMs <= 0) {
                playState = 0;
                message = Core.getText(201);
                messageMs = 800;
            }
        } else if(playState == 0) {
            step(ms);
        }
        return 0;
    }

    // One frame of racing.
    private void step(int ms) {
        // ms is at most 100 here, so speed * ms stays far below int overflow.
        raceMs += ms;
        if(limit > 0) {
            timeLeft -= ms;
        }
        if(crashMs > 0) {
            crashMs -= ms;
        }
        // Example: car 1 accelerating over a 50 ms frame gains 210 * 50 / 1000 = 10 px/s. Braking
        // removes 420 px/s² and coasting 60 px/s².
        if(up) {
            speed += accel * ms / 1000;
        } else if(down) {
            speed -= 420 * ms / 1000;
        } else {
            speed -= 60 * ms / 1000;
        }
        int at = dist / 1000;
        // Off the road the car slows down to a third of its top speed.
        boolean off = Math.abs(x / 1000 - 120 - centreAt(at)) > HALF_ROAD - 4;
        speed = Math.max(0, Math.min(maxSpeed, speed));
        if(off && speed > maxSpeed / 3) {
            // Example: car 0 off the road at 600 px/s loses 700 px/s² until it reaches 200 px/s.
            speed = Math.max(maxSpeed / 3, speed - 700 * ms / 1000);
        }
        // Steering is full from 120 px/s up; its rate is the car's grip.
        int rate = steer * Math.min(speed, 120) / 120;
        if(left) {
            x -= rate * ms;
        }
        if(right) {
            x += rate * ms;
        }
        // Keeps the car between screen px 10 and 230.
        x = Math.max(10000, Math.min(230000, x));
        // px/s times ms gives thousandths of a px.
        dist += speed * ms;
        if(gameMode == 0) {
            // A tenth of a point per px driven.
            points += speed * ms / 10;
        }
        // Cars move before the finish check, so a rival that crosses in the same frame ranks ahead
        // of the player.
        for(int i = 0; i < carCount; i++) {
            moveCar(i, ms);
        }
        if(dist >= LENGTH * 1000) {
            // Example: checkpoint 0 on a 6-segment route passes legs 1..5 and finishes at the end
            // of the sixth segment.
            if(gameMode == 1 && checkpoint + legs + 1 < routeLength) {
                // Endurance checkpoint: the next segment's road, with the cars moved along.
                legs++;
                dist -= LENGTH * 1000;
                for(int i = 0; i < carCount; i++) {
                    carDist[i] -= LENGTH * 1000;
                }
                seed = seedOf(checkpoint + legs);
                // The whole next road is built in this frame, from the seed of the next segment.
                buildRoad(0, ROWS);
                timeLeft += bonus;
                message = Core.getText(216);
                messageMs = 1500;
            } else {
                finishRace(true);
            }
        } else if(limit > 0 && timeLeft <= 0) {
            timeLeft = 0;
            finishRace(false);
        }
    }

    private void moveCar(int i, int ms) {
        int at = carDist[i] / 1000;
        if(i < rivalCount) {
            // Rivals slow down for bends they cannot steer through and change lanes for traffic.
            int target = carTarget[i];
            // Example: a bend of 40 px in one row caps the rival at 190 * 64 / 40 = 304 px/s; a
            // rival cruising at 380 px/s feels bends only above 32 px.
            int bend = Math.abs(centreAt(at + ROW) - centreAt(at));
            if(bend * target > 190 * ROW) {
                target = 190 * ROW / bend;
            }
            for(int j = rivalCount; j < carCount; j++) {
                int gap = carDist[j] - carDist[i];
                // Traffic in the rival's lane less than 140 px ahead makes the rival switch lanes.
                if(carLane[j] == carLane[i] && gap > 0 && gap < 140000) {
                    carLane[i] = -carLane[i];
                }
            }
            // A rival speeds up at 160 px/s² but drops to a lower target at once.
            carSpeed[i] = carSpeed[i] < target ? Math.min(target, carSpeed[i] + 160 * ms / 1000) : target;
            if(carFinish[i] == 0 && carDist[i] >= LENGTH * 1000) {
                carFinish[i] = raceMs;
            }
        } else {
            // Traffic more than 260 px behind the player reappears 520..919 px ahead.
            if(carDist[i] < dist - 260000) {
                spawn(i, dist + (520 + random.nextInt(400)) * 1000);
            }
            boolean ahead = carDist[i] > dist;
            // Points come only from passing a car, that is, going from behind it to ahead; spawn
            // marks every new car as ahead.
            if(carAhead[i] && !ahead && gameMode == 0) {
                // An overtake is worth 100 points.
                points += 100000;
            }
            carAhead[i] = ahead;
        }
        carDist[i] += carSpeed[i] * ms;
        int lane = carLane[i] * 1000;
        int move = 70 * ms;
        // The car slides toward its lane at 70 px/s.
        carX[i] = carX[i] < lane ? Math.min(lane, carX[i] + move) : Math.max(lane, carX[i] - move);
        // A crash halves the speed of the car behind and moves the cars apart.
        int dx = 120 + centreAt(at) + carX[i] / 1000 - x / 1000;
        int dy = at - dist / 1000;
        // A hit box 15 px wide and 27 px long, with no new crash within 600 ms of the last one.
        if(crashMs <= 0 && Math.abs(dx) < 15 && Math.abs(dy) < 27) {
            if(dy > 0) {
                speed >>= 1;
                carDist[i] += 20000;
            } else {
                carSpeed[i] >>= 1;
                carDist[i] -= 20000;
            }
            // The player is also pushed 8 px away from the other car.
            x += dx > 0 ? -8000 : 8000;
            crashMs = 600;
            points = Math.max(0, points - 50000);
        }
    }

    private void finishRace(boolean completed) {
        // 1 plus the number of rivals that have finished.
        int position = 1;
        for(int i = 0; i < rivalCount; i++) {
            if(carFinish[i] != 0) {
                position++;
            }
        }
        int value = 0;
        if(gameMode == 0) {
            // Finishing adds 50 points for each second left.
            value = points / 1000 + (completed ? timeLeft / 1000 * 50 : 0);
        } else if(gameMode == 1) {
            // In metres, px / 10. Example: legs 2 and 12000 px into the third segment give (48000
            // + 12000) / 10 = 6000, above the 4800 bronze target, which is two full segments.
            value = (legs * LENGTH + Math.min(LENGTH, dist / 1000)) / 10;
        }
        releaseKeys();
        Core.stopMusic();
        applyResult(completed, raceMs, value, position);
    }

    /**
     * The rules of a finished race: completed (the finish was reached), the race's time in ms,
     * its value (score-mode points or endurance metres) and the finishing position. Sets the
     * awards, the career's next segment, open tracks and car 0, and the result for the map.
     */
    void applyResult(boolean completed, int timeMs, int value, int position) {
        playState = 2;
        endMs = 0;
        // Rounds to whole seconds: 47499 ms gives 47 s, 47500 ms gives 48 s.
        lastTime = (timeMs + 500) / 1000;
        lastValue = value;
        Vector lines = new Vector();
        int title = completed ? 211 : 210;
        // Score mode and endurance are awarded even when the time ran out.
        if(gameMode == 0 || gameMode == 1) {
            lines.addElement(text(gameMode == 0 ? 206 : 207, value));
            award(gameMode, value, lines);
        } else if(completed) {
            if(gameMode != 2) {
                lines.addElement(text(204, position));
                // Single races and career segments are won in first place.
                title = position == 1 ? 208 : 209;
            }
            lines.addElement(text(205, lastTime));
            if(gameMode == 2) {
                int slot = route * 8 + checkpoint;
                // 0 means no time yet, so any time replaces it.
                if(bestTimes[trackIndex][slot] == 0 || lastTime < bestTimes[trackIndex][slot]) {
                    bestTimes[trackIndex][slot] = (short) lastTime;
                }
                // Time trial fields 3..5 follow trackIndex.
                award(FIRST_TIME_FIELD + trackIndex, lastTime, lines);
            } else if(position == 1 && gameMode == 3) {
                award(6, lastTime, lines);
            } else if(position == 1 && gameMode == 6) {
                advanceCareer(lines);
            }
        }
        resultTitle = Core.getText(title);
        resultLines = new String[lines.size()];
        lines.copyInto(resultLines);
        saveRequested = true;
        if(map != null) {
            map.needsReset = true;
        }
    }

    // A won career segment: the next one, or at the end of the route the next track and car 0.
    private void advanceCareer(Vector lines) {
        // Only raised, so replaying an earlier segment never lowers progress.
        if(reached[trackIndex][route] < checkpoint + 1) {
            reached[trackIndex][route] = (byte) (checkpoint + 1);
        }
        hasSavedGame = true;
        if(checkpoint + 1 < routeLength) {
            checkpoint++;
            savedTrack = trackIndex;
            savedRoute = route;
            savedCheckpoint = checkpoint;
        } else {
            routeComplete = true;
            lines.addElement(Core.getText(212));
            routesDone[trackIndex] |= 1 << route;
            // Counts the routes completed on all tracks; three routes on track 0 and one on track
            // 1 make 4, which passes bronze (1) but not silver (5).
            int count = 0;
            for(int a = 0; a < 3; a++) {
                for(int r = 0; r < 6; r++) {
                    count += routesDone[a] >> r & 1;
                }
            }
            award(2, count, lines);
            if(unlockedTracks < Math.min(2, trackIndex + 1)) {
                // Opens the next track, but never past track 2.
                unlockedTracks = (byte) Math.min(2, trackIndex + 1);
                lines.addElement(Core.getText(213));
            }
            if(!carUnlocked) {
                carUnlocked = true;
                lines.addElement(Core.getText(214));
            }
            // The career goes on at the start of the next track; after the last one it is over.
            hasSavedGame = trackIndex < 2;
            savedTrack = trackIndex + 1;
            savedRoute = 0;
            savedCheckpoint = 0;
        }
        canContinue = hasSavedGame;
    }

    // A result for award field f: keeps the best, and earns each medal whose target it meets.
    private void award(int f, int value, Vector lines) {
        boolean lower = f >= FIRST_TIME_FIELD;
        // Values ≤ 0 are ignored, so 0 keeps meaning "no result" in best and bestScores.
        if(value <= 0) {
            return;
        }
        if(best[f] == 0 || (lower ? value < best[f] : value > best[f])) {
            best[f] = value;
        }
        for(int m = 0; m < 3; m++) {
            // Example: 50 s on field 3, with targets 60/52/47, earns bronze and silver but not
            // gold.
            if(lower ? value <= targetScores[f][m] : value >= targetScores[f][m]) {
                if(!achieved[f * 3 + m]) {
                    achieved[f * 3 + m] = true;
                    // The award line is added only the first time a medal is earned.
                    lines.addElement(Core.format(Core.getText(215), new String[] {
                        Core.getText(Tables.awardTextIds[f][0]), Core.getText(Tables.medalTextIds[m + 1])}));
                }
                int old = bestScores[f][m];
                if(old == 0 || (lower ? value < old : value > old)) {
                    bestScores[f][m] = value;
                }
            }
        }
    }

    private static String text(int id, int value) {
        // Puts the number into the text with that id through Core.format.
        return Core.format(Core.getText(id), new String[] {Integer.toString(value)});
    }

    public void keyEvent(int key, int type) {
        // The pause command acts on a press, except while the result is showing.
        if(type == 0 && Core.getSoftkeyCommand(key) == 200 && playState != 2) {
            pauseRequested = true;
            return;
        }
        int action = Core.getGameAction(key);
        if(playState == 2) {
            // The result stays at least 600 ms, so a held key does not skip it.
            if(type == 0 && action == 53 && endMs > 600) {
                acknowledged = true;
            }
            return;
        }
        // Type 1 is ignored; type 0 sets a key and any other type clears it.
        if(type == 1) {
            return;
        }
        boolean pressed = type == 0;
        if(action == 50 || action == 53) {
            // Two action codes drive, so releasing either one stops driving.
            up = pressed;
        } else if(action == 56) {
            down = pressed;
        } else if(action == 52) {
            left = pressed;
        } else if(action == 54) {
            right = pressed;
        }
    }

    private void releaseKeys() {
        up = down = left = right = false;
    }

    public void onBack() {
        if(playState != 2) {
            // The pause takes effect in the next update.
            pauseRequested = true;
        }
    }

    // After the pause: a short countdown, with every key up.
    public void resume() {
        releaseKeys();
        // A race in progress goes back to a 2 s countdown; a finished race or no race stays as it
        // is.
        if(playState == 0 || playState == 3) {
            playState = 3;
            countdownMs = 2000;
        }
    }

    public void restart() {
        // Goes back to the chosen segment, so endurance restarts from its first leg.
        seed = seedOf(Math.max(0, checkpoint));
        buildRoad(0, ROWS);
        begin();
    }

    public void quit() {
        releaseKeys();
        playState = 1;
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // The screen is 240 × 320 px with the softkey bar at the bottom.
        int bottom = 320 - Core.getSoftkeyHeight();
        // The player's car row, 40 px above the softkey bar.
        int baseY = bottom - 40;
        int at = dist / 1000;
        int[] grass = GRASS[trackIndex];
        for(int y = 0; y < bottom; y += 8) {
            // The distance shown at screen row y: rows above baseY show road further ahead.
            int d = at + baseY - y;
            int c = 120 + centreAt(d);
            // Bit 6 of the distance alternates the grass bands every 64 px.
            g.setColor(grass[d >> 6 & 1]);
            g.fillRect(0, y, 240, 8);
            g.setColor(0x5a5a5a);
            g.fillRect(c - HALF_ROAD, y, 2 * HALF_ROAD, 8);
            // The kerbs alternate colour every 32 px.
            g.setColor((d >> 5 & 1) == 0 ? 0xd02020 : 0xf0f0f0);
            g.fillRect(c - HALF_ROAD - 4, y, 4, 8);
            g.fillRect(c + HALF_ROAD, y, 4, 8);
            // Tests bit 5 of d, giving centre dashes 32 px long with 32 px gaps.
            if((d >> 4 & 2) == 0) {
                g.setColor(0xf0f0f0);
                g.fillRect(c - 1, y, 2, 8);
            }
            // The finish (and in endurance each checkpoint) is a chequered band.
            if(d >= LENGTH - 8 && d < LENGTH + 8) {
                for(int k = 0; k < 2 * HALF_ROAD; k += 8) {
                    // 8 px squares alternate across the road and along it.
                    g.setColor(((k >> 3) + (d >> 3)) % 2 == 0 ? 0 : 0xffffff);
                    g.fillRect(c - HALF_ROAD + k, y, 8, 8);
                }
            }
        }
        // Trees every 160 px, on alternate sides.
        for(int t = (at - 80) / 160 * 160; t < at + baseY + 20; t += 160) {
            int side = (t / 160 & 1) == 0 ? -1 : 1;
            // Trees stand 20..43 px outside the road edge; t / 160 * 7 % 24 varies the gap from
            // tree to tree.
            int tx = 120 + centreAt(t) + side * (HALF_ROAD + 20 + t / 160 * 7 % 24);
            g.drawImage(treeImage, tx, baseY - (t - at), Graphics.HCENTER | Graphics.VCENTER);
        }
        for(int i = 0; i < carCount; i++) {
            int cd = carDist[i] / 1000;
            int cy = baseY - (cd - at);
            // Cars more than 20 px off screen are skipped, parked traffic included.
            if(cy > -20 && cy < bottom + 20) {
                g.drawImage(carImages[i < rivalCount ? 2 : 3], 120 + centreAt(cd) + carX[i] / 1000, cy,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        // The player's car blinks after a crash.
        if(crashMs <= 0 || (crashMs / 100 & 1) == 0) {
            g.drawImage(carImages[selectedCar], x / 1000, baseY, Graphics.HCENTER | Graphics.VCENTER);
        }
        paintHud(g, bottom);
    }

    private void paintHud(Graphics g, int bottom) {
        int h = smallFont.getHeight();
        fillAlpha(g, 0, 0, 240, 2 * h + 4, 14596182, 190);
        // Shows time left when the race has a limit, otherwise the time elapsed.
        int shown = limit > 0 ? timeLeft : raceMs;
        // Tenths of a second: 12345 ms shows as 12.3.
        drawPair(g, Core.getText(202), (shown / 1000) + "." + (shown % 1000 / 100), 4, Graphics.LEFT);
        // Uses the same px / 10 metres as the distance shown, per second, times 3.6.
        drawPair(g, Core.getText(217), Integer.toString(speed * 36 / 100), 120, Graphics.HCENTER);
        String label;
        String value;
        if(gameMode == 0) {
            label = Core.getText(203);
            value = Integer.toString(points / 1000);
        } else if(gameMode == 1 || gameMode == 2) {
            label = Core.getText(219);
            // Endurance counts metres driven, time trial the metres to go.
            value = Integer.toString(gameMode == 1 ? (legs * LENGTH + dist / 1000) / 10 : (LENGTH - dist / 1000) / 10);
        } else {
            // Positions are counted live: 1 plus the rivals further along than the player.
            int position = 1;
            for(int i = 0; i < rivalCount; i++) {
                if(carDist[i] > dist) {
                    position++;
                }
            }
            label = Core.getText(218);
            value = position + "/" + (rivalCount + 1);
        }
        drawPair(g, label, value, 236, Graphics.RIGHT);
        String big = null;
        if(playState == 3) {
            // Rounds up: 3000..2001 ms show 3 and 1..1000 ms show 1.
            big = Integer.toString((countdownMs + 999) / 1000);
        } else if(playState == 2) {
            big = resultTitle;
        } else if(messageMs > 0) {
            big = message;
        }
        if(big != null) {
            int w = bigFont.stringWidth(big) + 16;
            fillAlpha(g, 120 - w / 2, 120, w, bigFont.getHeight() + 8, 14596182, 190);
            bigFont.drawString(g, big, 120, 124, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void drawPair(Graphics g, String label, String value, int x, int anchor) {
        smallFont.drawString(g, label, x, 2, Graphics.TOP | anchor);
        smallFont.drawString(g, value, x, 2 + smallFont.getHeight(), Graphics.TOP | anchor);
    }

    // A rectangle of colour rgb over what is there, alpha 0 (none) to 255 (solid).
    public static void fillAlpha(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
        // Kept inside the clip by hand: drawRGB of some phones writes past it.
        int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
        // Both edges are clipped; y is raised to the clip top only after this.
        int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
        x = Math.max(x, g.getClipX());
        y = Math.max(y, g.getClipY());
        w = right - x;
        // Nothing is drawn when fully transparent or clipped away sideways; rows below bottom are
        // never drawn.
        if(alpha <= 0 || w <= 0) {
            return;
        }
        if(alphaRow == null || alphaRow.length < w) {
            alphaRow = new int[w];
        }
        // Alpha is capped at 255 and packed above the 24 colour bits.
        int argb = Math.min(alpha, 255) << 24 | rgb & 0xffffff;
        for(int i = 0; i < w; i++) {
            alphaRow[i] = argb;
        }
        // One row at a time reuses the single-row buffer, with alpha processing on.
        for(; y < bottom; y++) {
            g.drawRGB(alphaRow, 0, w, x, y, w, 1, true);
        }
    }
}
