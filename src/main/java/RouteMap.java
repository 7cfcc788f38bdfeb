/*
 * Holds the route map for three areas. load parses /map.txt into tiles, points, segments and
 * routes, picks the starting route and segment for the game mode and aims the scroll. keyEvent
 * changes game.route and game.checkpoint, calling aim to retarget the scroll, and leaves requests
 * in pendingCommand and commandReady for GameScreen; reset then clears them and builds the race
 * result overlay. While the overlay or popup is up, it takes every key. The map shares the game's
 * route, checkpoint and reached progress, and the constructor registers it as game.map.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The route map of state 36: the map tiles, the points and segments of the roads and up to six
 * routes of segments in each of the three areas, read from /map.txt. UP and DOWN choose the
 * route, LEFT and RIGHT the segment (not in the career, which goes along its route), FIRE or the
 * left soft key races the segment. GameScreen paints the map from these fields.
 */
public final class RouteMap {

    private static final int AREAS = 3;

    public GameView game;
    public int area;
    // Per area: x, y pairs in map pixels; pairs of point indices; routes of segment indices.
    public short[][] points;
    public short[][] segments;
    public short[][][] routes;
    // Six per area: routeNames[route + area * 6], "" where there is no route.
    public String[] routeNames;
    // All map tiles row by row, tilesPerRow to a row.
    public Image[] tiles;
    public int tilesPerRow;
    public int tileWidth;
    public int tileHeight;
    // Per area: first column, first row, column count, row count of its tiles.
    private short[][] regions;
    // Per area: the scroll range {left, top, right, bottom} that keeps the view on the area.
    public int[][] outlines;
    // Per area and route: how winding its roads are, 1 to 3.
    public byte[][] routeInfo;
    // The result of the last race, framed over the map until a key is pressed.
    public MenuList overlay;
    public MessageBox popup;
    public boolean showingPopup;
    public boolean needsReset;
    public int previousState;
    // 5 (Back) or 13 (Menu) when that soft key was pressed, else -1.
    public int pendingCommand = -1;
    // FIRE or another soft key: GameScreen reads the pressed one (0 or 15 race, 1 closes popup).
    public boolean commandReady;
    /**
     * Current scroll position; aim sets the target, and load jumps straight to it.
     */
    public int scrollX;
    public int scrollY;
    public int targetX;
    public int targetY;
    public int scrollTime;
    public int blinkTime;
    public int blinkPeriod = 400;
    public boolean blinkOn;
    // Seconds of the last time trial on the selected segment; 0 hides it.
    public int lapTime;
    public int scoreHeight;
    public Image marker;
    public Image flagImage;
    public Image clockImage;
    public Image arrowLeft;
    public Image arrowRight;
    public Image helpTop;
    public Image helpBottom;
    public Image startImage;
    public Image finishImage;

    public RouteMap(GameView game) {
        this.game = game;
        game.map = this;
    }

    // Reads /map.txt; its first lines tell the format.
    public void load(int track) {
        points = new short[AREAS][];
        segments = new short[AREAS][];
        regions = new short[AREAS][];
        outlines = new int[AREAS][];
        routes = new short[AREAS][][];
        routeInfo = new byte[AREAS][];
        Vector[] found = new Vector[AREAS];
        Image[] kinds = new Image[10];
        String text = Core.readText("/map.txt");
        // Index of the current area, -1 until the first a line. Each area's p, s and r lines must
        // follow its a line, and the g line must precede any m or a line, since those use the tile
        // sizes.
        int a = -1;
        int tileRow = 0;
        String[] lines = Core.split(text, '\n');
        for(int l = 0; l < lines.length; l++) {
            String line = lines[l];
            if(line.length() == 0) {
                continue;
            }
            char kind = line.charAt(0);
            if(kind == 'm') {
                for(int c = 0; c < tilesPerRow; c++) {
                    // Each character from the third on is a one-digit tile kind; each kind's image
                    // is loaded once and shared by all its tiles.
                    int k = line.charAt(2 + c) - '0';
                    if(kinds[k] == null) {
                        kinds[k] = Core.loadImage(65574 + k);
                    }
                    tiles[tileRow * tilesPerRow + c] = kinds[k];
                }
                tileRow++;
                continue;
            }
            short[] v = numbers(line);
            if(kind == 'g') {
                tileWidth = v[0];
                tileHeight = v[1];
                tilesPerRow = v[2];
                tiles = new Image[v[2] * v[3]];
            } else if(kind == 'a') {
                regions[++a] = v;
                found[a] = new Vector();
                int left = v[0] * tileWidth;
                int top = v[1] * tileHeight;
                // Scroll range for a 240 by 320 view: an area at column 2, row 1, 10 by 8 tiles of
                // 48 by 64 gives {96, 64, 336, 256}.
                outlines[a] = new int[] {left, top, left + v[2] * tileWidth - 240, top + v[3] * tileHeight - 320};
            } else if(kind == 'p') {
                points[a] = v;
            } else if(kind == 's') {
                segments[a] = v;
            } else if(kind == 'r') {
                found[a].addElement(v);
            }
        }
        routeNames = new String[AREAS * 6];
        for(a = 0; a < AREAS; a++) {
            int count = found[a].size();
            routes[a] = new short[count][];
            routeInfo[a] = new byte[count];
            for(int r = 0; r < count; r++) {
                short[] v = (short[]) found[a].elementAt(r);
                // An r line holds the curviness first, then the route's segment indices.
                routeInfo[a][r] = (byte) v[0];
                routes[a][r] = new short[v.length - 1];
                System.arraycopy(v, 1, routes[a][r], 0, v.length - 1);
            }
            // Route names are texts 240 + r + area * 6.
            for(int r = 0; r < 6; r++) {
                routeNames[a * 6 + r] = r < count ? Core.getText(240 + a * 6 + r) : "";
            }
        }
        marker = Core.loadImage(65581);
        flagImage = Core.loadImage(65582);
        clockImage = Core.loadImage(65583);
        startImage = Core.loadImage(65584);
        finishImage = Core.loadImage(65585);
        // The score row is as tall as the small font or the first score icon, whichever is taller.
        scoreHeight = GameView.smallFont.getHeight();
        if(GameScreen.iconA != null) {
            scoreHeight = Math.max(scoreHeight, GameScreen.iconA.getHeight());
        }
        popup = new MessageBox();
        area = track;
        // A valid selection for the mode: the career keeps its place, time trials start with no
        // segment (-1), the other modes with the route's first segment.
        if(game.route >= routes[area].length) {
            // A route index past this area's routes falls back to route 0.
            game.route = 0;
        }
        if(GameView.gameMode == 2) {
            game.checkpoint = -1;
        } else if(GameView.gameMode != 6 || game.checkpoint >= routes[area][game.route].length
                || game.checkpoint < 0) {
            game.checkpoint = 0;
        }
        game.routeComplete = false;
        reset();
        // Jumps straight to the target so the map opens without scrolling.
        scrollX = targetX;
        scrollY = targetY;
        needsReset = true;
    }

    // The numbers of a data line after its first letter.
    private static short[] numbers(String line) {
        // Only digits count: any other character ends a number. "p 10 20" (7 characters) has room
        // for 3 and yields {10, 20}; the space supplied past the end flushes the last number.
        short[] out = new short[line.length() / 2];
        int count = 0;
        int value = -1;
        for(int i = 1; i <= line.length(); i++) {
            char c = i < line.length() ? line.charAt(i) : ' ';
            if(c >= '0' && c <= '9') {
                value = (value < 0 ? 0 : value * 10) + c - '0';
            } else if(value >= 0) {
                out[count++] = (short) value;
                value = -1;
            }
        }
        short[] exact = new short[count];
        System.arraycopy(out, 0, exact, 0, count);
        return exact;
    }

    public short getRegion(int area, int index) {
        return regions[area][index];
    }

    public short[] getRoute(int area, int route) {
        return routes[area][route];
    }

    /**
     * Open segments: in the career, the segments of its route up to the current one, and on
     * other routes the ones won before; in the other modes every segment won in the career and
     * the one after it, so each route's first segment is always open.
     */
    public boolean isSegmentOpen(int area, int route, int n) {
        // reached counts the segments won on the route: with 2 won, other modes open segments 0 to
        // 2, while the career on another route opens 0 and 1.
        int won = game.reached[area][route];
        if(GameView.gameMode == 6) {
            if(route == game.route) {
                return n <= game.checkpoint;
            }
            return n < won;
        }
        return n <= won;
    }

    // The career's route is finished.
    public boolean isComplete() {
        return GameView.gameMode == 6 && game.routeComplete;
    }

    // The up and down hint shows while UP and DOWN can change the route.
    public boolean showsHelp() {
        return overlay == null && !showingPopup && canChangeRoute();
    }

    private boolean canChangeRoute() {
        return routes[area].length > 1
                && (GameView.gameMode != 6 || game.checkpoint == 0 && !game.routeComplete);
    }

    /**
     * Called by GameScreen at a command and when needsReset is set: clears the commands, aims
     * the scroll at the selection and shows a new race result.
     */
    public void reset() {
        if(pendingCommand == 5) {
            // GameScreen goes to route 0 on Back; its first segment is valid on every route.
            game.checkpoint = GameView.gameMode == 2 ? -1 : 0;
            // Setting needsReset asks for another reset.
            needsReset = true;
            lapTime = 0;
        }
        pendingCommand = -1;
        commandReady = false;
        aim();
        if(game.resultTitle != null) {
            // Only time trials keep the last time to show.
            lapTime = GameView.gameMode == 2 ? game.lastTime : 0;
            String[] lines = game.resultLines;
            overlay = new MenuList();
            overlay.setup(0, lines.length, Graphics.HCENTER);
            for(int i = 0; i < lines.length; i++) {
                // Result lines are text items, so none is highlighted.
                overlay.setItem(i, 1, lines[i], null, -1);
            }
            overlay.setTitle(game.resultTitle, null, 0);
            overlay.setStyle(4);
            // Measured once at full height, then centred at the height it needs.
            overlay.setBounds(20, 0, 200, 320);
            int h = overlay.totalHeight;
            // The second layout at height h leaves maxListHeight equal to listHeight, so the box
            // never scrolls; with h at 120, the box sits at y 100.
            overlay.setBounds(20, 320 - h >> 1, 200, h);
            game.resultTitle = null;
        }
    }

    // The scroll target: the selected segment (the route's first with none) in the middle of the
    // screen, kept on the area. The game learns the route's length and curviness.
    private void aim() {
        game.routeLength = routes[area][game.route].length;
        game.curves = routeInfo[area][game.route];
        short[] p = points[area];
        short[] s = segments[area];
        // A checkpoint of -1 aims at the route's first segment; the segment's two point indices
        // sit at seg and seg + 1.
        int seg = routes[area][game.route][Math.max(0, game.checkpoint)] << 1;
        int[] o = outlines[area];
        // The segment's midpoint is centred on the 240 by 320 screen and clamped to the area:
        // midpoint (400, 300) with outline {96, 64, 336, 256} gives a target of (280, 140).
        int cx = p[s[seg] << 1] + p[s[seg + 1] << 1] >> 1;
        int cy = p[(s[seg] << 1) + 1] + p[(s[seg + 1] << 1) + 1] >> 1;
        targetX = Math.max(o[0], Math.min(o[2], cx - 120));
        targetY = Math.max(o[1], Math.min(o[3], cy - 160));
        scrollTime = 0;
    }

    public void keyEvent(int key, int type) {
        if(type == 3) {
            return;
        }
        int command = Core.getSoftkeyCommand(key);
        int action = Core.getGameAction(key);
        if(overlay != null) {
            // Any key closes the race result.
            if(type == 0) {
                overlay = null;
            }
            return;
        }
        if(showingPopup) {
            // With the popup up, FIRE or any soft key marks a command ready; other keys page the
            // popup text.
            if(type == 0 && (command != -1 || action == 53)) {
                commandReady = true;
            } else {
                popup.keyEvent(key, type);
            }
            return;
        }
        if(type == 0 && (command == 5 || command == 13)) {
            // Back and Menu are left for GameScreen to handle.
            pendingCommand = command;
        } else if(type == 0 && (command == 0 || command == 15 || action == 53)) {
            choose();
        } else if((action == 50 || action == 56) && canChangeRoute()) {
            int count = routes[area].length;
            // Adding count - 1 modulo count steps back one route; a new route starts at segment 0,
            // or -1 in time trials.
            game.route = (game.route + (action == 56 ? 1 : count - 1)) % count;
            game.checkpoint = GameView.gameMode == 2 ? -1 : 0;
            lapTime = 0;
            aim();
        } else if((action == 52 || action == 54) && GameView.gameMode != 6) {
            // Segments wrap around; time trials also pass through "no segment" (-1).
            int first = GameView.gameMode == 2 ? -1 : 0;
            int last = routes[area][game.route].length - 1;
            int n = game.checkpoint + (action == 54 ? 1 : -1);
            // Segments wrap: with last at 4, right on 4 gives first, and left on first gives 4.
            game.checkpoint = n > last ? first : n < first ? last : n;
            lapTime = 0;
            aim();
        }
    }

    // Races the selected segment, or explains in the popup why it cannot.
    private void choose() {
        String title = null;
        int text = -1;
        if(isComplete()) {
            text = 222;
        } else if(game.checkpoint < 0) {
            text = 221;
        } else if(!isSegmentOpen(area, game.route, game.checkpoint)) {
            title = Core.getText(53);
            text = 220;
        }
        if(text != -1) {
            // The finish icon goes with the finished-career text and the start icon with the
            // others; only a locked segment gets a title.
            popup.show(title, Core.getText(text), text == 222 ? finishImage : startImage, 200, 200);
            showingPopup = true;
            return;
        }
        // The segment is open; GameScreen reads commandReady together with the pressed key.
        commandReady = true;
    }

    // kind 0 a node of the selected route, 1 a highlighted one, 2 any other point.
    public void drawNode(Graphics g, int x, int y, int kind) {
        if(kind == 1) {
            g.drawImage(marker, x, y, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        int color = g.getColor();
        // Kind 0 is a white disc of radius 4 ringed in dark grey, kind 2 a dark grey disc of
        // radius 2; the caller's colour is restored afterwards.
        int r = kind == 0 ? 4 : 2;
        g.setColor(kind == 0 ? 0xffffff : 0x303030);
        g.fillArc(x - r, y - r, 2 * r + 1, 2 * r + 1, 0, 360);
        if(kind == 0) {
            g.setColor(0x303030);
            g.drawArc(x - r, y - r, 2 * r, 2 * r, 0, 360);
        }
        g.setColor(color);
    }

    // A line three pixels thick in the current colour.
    public static void drawThickLine(Graphics g, int x1, int y1, int x2, int y2) {
        // Offsets of -1, 0 and 1 across and down give six lines, the middle one drawn twice.
        for(int d = -1; d <= 1; d++) {
            g.drawLine(x1 + d, y1, x2 + d, y2);
            g.drawLine(x1, y1 + d, x2, y2 + d);
        }
    }

    // The last and the best result (GameView.getScoreInfo), each after its icon, from the left.
    public void drawScore(Graphics g, int[] info, int y) {
        // Each value follows its icon after a 3-pixel gap, and the next pair starts 12 pixels
        // after the text; a missing icon leaves just the number.
        int x = 5;
        g.setColor(0);
        for(int i = 0; i < 2; i++) {
            Image icon = i == 0 ? GameScreen.iconA : GameScreen.iconB;
            if(icon != null) {
                g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
                x += icon.getWidth() + 3;
            }
            String s = Integer.toString(info[i]);
            GameView.smallFont.drawString(g, s, x, y, Graphics.TOP | Graphics.LEFT);
            x += GameView.smallFont.stringWidth(s) + 12;
        }
    }
}
