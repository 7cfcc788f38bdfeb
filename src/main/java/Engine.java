/*
 * Runs the game on its own thread as a state machine driven by tables. Each frame, run calls step,
 * which does either one resource-loading step or the current state's update, then repaints; the
 * frame lasts 40 ms plus any delay GameScreen gives for the state. An update code, a chosen menu
 * item or a soft key picks a target from EXITS or MENUS. go releases the groups the target names,
 * starts loading a group when asked, and resolves condition nodes through GameScreen. enter then
 * sets up the state, its menu and its soft keys. step, paint, key events and setHidden all
 * synchronize on the engine, so keys and frames never overlap.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The screen engine: runs the loop and the flow of states, makes the menus, loads resource groups
 * and draws the soft key bar. GameScreen's public methods are its hooks.
 */
public final class Engine extends Canvas implements Runnable {

    // A flow target is a node (a state, or a condition 37 to 45) in the low 20 bits, plus
    // LOAD * (group + 1) to load a resource group before it and RELEASE << group for each group
    // released on the way.
    private static final int NODE = 0xFFFFF;
    /**
     * LOAD * (g + 1) fills bits 20 to 23: target 24 + 5 * LOAD loads group 4 and then enters state
     * 24.
     */
    private static final int LOAD = 1 << 20;
    /**
     * RELEASE << g sets bit 24 + g; go checks only groups 0 to 6.
     */
    private static final int RELEASE = 1 << 24;
    // States that are not menus: {state, next (-2), back (-3), then code and target pairs}.
    private static final int[][] EXITS = {
        {24, 25, -1},
        {25, 37 + (RELEASE << 4), -1},
        {26, -1, 0},
        {27, -1, 0},
        {28, RELEASE << 3, -1},
        {31, 36 + (RELEASE << 2), -1, 4, 9 + LOAD},
        {36, -1, 15, 15, 31 + 3 * LOAD, 6, RELEASE << 5, 16, 12 + (RELEASE << 5)}
    };
    // Conditions: {condition, target when true, target when false}.
    private static final int[][] CONDITIONS = {
        {37, 7, 39},
        {38, RELEASE << 3, 28},
        {39, 6, 26}
    };
    // Menus: {state, next (soft key 0 with no item, and items that initMenu makes), back, title
    // text, style, then for each item slot, kind, text, target, command}.
    private static final int[][] MENUS = {
        {0, -1, -1, -1, 0,
            0, MenuList.PLAIN, -1, 38 + 4 * LOAD, -1,
            1, MenuList.PLAIN, 2, 12, -1,
            2, MenuList.PLAIN, 41, 16 + 7 * LOAD, -1,
            3, MenuList.PLAIN, 3, 3, -1,
            5, MenuList.PLAIN, 4, 27, -1,
            8, MenuList.PLAIN, 6, -1, 3},
        {3, -1, 0, 3, 0,
            1, MenuList.RANGE, 7, -1, 25,
            3, MenuList.PLAIN, 8, 8, -1,
            4, MenuList.PLAIN, 9, -1, 28},
        {6, -1, -1, 10, 0,
            0, MenuList.PLAIN, 11, 26, 29,
            1, MenuList.PLAIN, 12, 26, 30},
        {7, 39, -1, 8, 0},
        {8, 3, 3, 8, 0},
        {9, -1, 23, 14, 5,
            0, MenuList.PLAIN, 16, 23, -1,
            1, MenuList.PLAIN, 17, 31 + RELEASE, 10,
            3, MenuList.RANGE, 7, -1, 11,
            5, MenuList.PLAIN, 21, RELEASE + (RELEASE << 2) + (RELEASE << 5), 14},
        {12, -1, 0, 22, 0,
            0, MenuList.PLAIN, 15, 15 + 6 * LOAD, -1,
            1, MenuList.PLAIN, 24, 15 + 6 * LOAD, -1,
            2, MenuList.PLAIN, 25, 13, -1,
            3, MenuList.PLAIN, 26, 13, -1,
            4, MenuList.PLAIN, 27, 13, -1,
            5, MenuList.PLAIN, 28, 13, 2},
        {13, -1, 12, 29, 0,
            0, MenuList.PLAIN, 30, 14, 20,
            1, MenuList.PLAIN, 31, 14, 21,
            2, MenuList.PLAIN, 32, 14, 22},
        {14, -1, 13, 33, 0,
            0, MenuList.PLAIN, 34, 15 + 6 * LOAD, -1,
            1, MenuList.PLAIN, 35, 15 + 6 * LOAD, -1,
            2, MenuList.PLAIN, 36, 15 + 6 * LOAD, -1},
        {15, -1, 12 + (RELEASE << 5), -1, 0,
            0, MenuList.PLAIN, -1, 36, -257},
        {16, -1, RELEASE << 6, 41, 0},
        {23, 31 + RELEASE, -1, -1, 0}
    };
    // Highest volume step of the volume items.
    private static final int MAX_VOLUME = 5;
    /**
     * Set by the constructor; Core.getGameAction and openUrl read it, so both need the engine to
     * exist first.
     */
    static Engine instance;
    // Set when the whole screen must be painted; this engine paints all of it every frame.
    static boolean repaintAll;
    boolean quitRequested;
    private final DCRide midlet;
    final GameScreen game;
    /**
     * Stays -1 until the first state is entered; until then paint draws nothing and keys are
     * dropped.
     */
    int state = -1;
    /**
     * The EXITS and MENUS rows of the current state, set together by enter; either one may be
     * null.
     */
    private int[] exits;
    private int[] menuRow;
    MenuList menu;
    /**
     * -1 while nothing is loading; during a load, step does only loading work and key events are
     * dropped.
     */
    private int loadGroup = -1;
    private int loadTarget;
    private int loadStep;
    private int loadSteps;
    private boolean hidden;
    private boolean running = true;

    public Engine(DCRide midlet, GameScreen game) {
        this.midlet = midlet;
        this.game = game;
        instance = this;
        setFullScreenMode(true);
        // The first target loads group 4 before entering state 24, so the first frames show the
        // loading screen.
        go(24 + 5 * LOAD);
    }

    public static boolean openUrl(String url) {
        // A link without a scheme cannot be handed to the phone.
        if(url.indexOf("://") < 0) {
            return false;
        }
        try {
            instance.midlet.platformRequest(url);
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    // The program is in front again: GameScreen chooses its music anew, and a race pauses.
    public void refresh() {
        game.requestRefresh();
    }

    void start() {
        new Thread(this).start();
    }

    public void run() {
        long last = System.currentTimeMillis();
        while(running) {
            long now = System.currentTimeMillis();
            synchronized(this) {
                // elapsed is the real time since the previous frame, sleep included, so updates
                // keep pace even when frames run late.
                step((int) (now - last));
            }
            last = now;
            repaint();
            serviceRepaints();
            // Cleared once the frame is painted, so a request for a full paint lasts for one
            // paint.
            repaintAll = false;
            // Aims at 40 ms per frame, minus the time this frame took, plus the state's delay; it
            // always sleeps at least 5 ms, even when a frame runs late.
            long wait = 40 - (System.currentTimeMillis() - now) + GameScreen.getStateDelay(state);
            try {
                Thread.sleep(Math.max(5, wait));
            } catch(InterruptedException e) { }
        }
    }

    // One frame: a loading step, or the state's update and what it leads to.
    private void step(int elapsed) {
        if(hidden || !running) {
            return;
        }
        if(loadGroup != -1) {
            // One step per frame, so paint can show progress between steps.
            if(loadStep < loadSteps) {
                game.loadResources(loadGroup, loadStep++);
                return;
            }
            // After the last step the loading screen is cleared and the stored node is entered;
            // the node has no release or load bits, so go does not repeat them.
            loadGroup = -1;
            game.clearLoading();
            game.skipFrame();
            go(loadTarget);
            return;
        }
        int code = game.update(state, elapsed);
        if(code == -2 || code == -3) {
            // -2 takes the next exit and -3 the back exit, from the state's EXITS row when it has
            // one, else from its menu row.
            int[] row = exits != null ? exits : menuRow;
            follow(row[code == -2 ? 1 : 2]);
            return;
        }
        // Positive codes are matched against the code and target pairs from index 3 on: code 4 in
        // state 31 loads group 0 and then enters state 9.
        for(int i = 3; code > 0 && exits != null && i < exits.length; i += 2) {
            if(exits[i] == code) {
                follow(exits[i + 1]);
                return;
            }
        }
        int[] chosen = menu != null ? menu.update(elapsed) : null;
        if(chosen == null) {
            return;
        }
        // A first value of -1 means no item was chosen; the second value is then a soft key
        // command, and only 0 and 5 lead anywhere.
        if(chosen[0] == -1) {
            // Soft key 0 with nothing chosen is the menu's next exit, soft key 5 its back exit.
            if(chosen[1] == 0 || chosen[1] == 5) {
                follow(menuRow[chosen[1] == 0 ? 1 : 2]);
            }
            return;
        }
        if(chosen[1] != -1) {
            // The item's command runs first, so a quit request or a dialog it raises decides
            // whether the menu is left.
            game.handleCommand(chosen[1]);
        }
        if(quitRequested) {
            quit();
        } else if(!game.isDialogPending()) {
            int target = menuRow[1];
            // Slots without a row take the menu's next exit, and a row target of -1 keeps the menu
            // open, as with the volume item and slot 8 of state 0. The last matching row wins.
            for(int i = 5; i < menuRow.length; i += 5) {
                if(menuRow[i] == chosen[0]) {
                    target = menuRow[i + 3];
                }
            }
            follow(target);
        }
    }

    // Leaves the current state for target; -1 stays.
    private void follow(int target) {
        if(target != -1) {
            // The current state always hears of its exit, with 1, before any release or load.
            game.handleExit(state, 1);
            go(target);
        }
    }

    private void go(int target) {
        for(int group = 0; group < 7; group++) {
            // Releases come first, even when the target then loads a group, so a group is released
            // before the next one loads.
            if((target & RELEASE << group) != 0) {
                game.releaseResources(group);
            }
        }
        int node = target & NODE;
        int group = (target >> 20 & 15) - 1;
        // A load puts everything else off: the node is entered, or a condition node resolved, only
        // after the last step.
        if(group >= 0) {
            loadGroup = group;
            loadTarget = node;
            loadStep = 0;
            loadSteps = game.getLoadSteps(group);
            game.prepareLoading(group);
            return;
        }
        for(int i = 0; i < CONDITIONS.length; i++) {
            if(CONDITIONS[i][0] == node) {
                // A condition's target can be another condition, or carry releases of its own: 37
                // when false goes on to 39, which picks 6 or 26, and 38 when true releases group 3
                // and enters state 0.
                go(CONDITIONS[i][game.checkCondition(node) ? 1 : 2]);
                return;
            }
        }
        enter(node);
    }

    private void enter(int node) {
        int previous = state;
        state = node;
        exits = find(EXITS, node);
        menuRow = find(MENUS, node);
        menu = null;
        // Cleared for every state, so a state without a menu shows no soft key commands unless
        // GameScreen sets some.
        Core.clearSoftkeys();
        if(menuRow != null && game.isMenuAvailable(node)) {
            menu = makeMenu(menuRow);
            // State 15 puts the back command on slot 4 rather than 3, and offers command 0 only
            // when the selected car is unlocked.
            if(node == 15) {
                if(game.isSelectedCarUnlocked()) {
                    Core.setSoftkey(0, 1);
                }
                Core.setSoftkey(5, 4);
            } else {
                // A menu with items or a next exit gets command 0 on the left soft key; a back
                // exit puts command 5 on the right one.
                if(menuRow.length > 5 || menuRow[1] != -1) {
                    Core.setSoftkey(0, 1);
                }
                if(menuRow[2] != -1) {
                    Core.setSoftkey(5, 3);
                }
            }
        } else if(menuRow != null) {
            // A menu that is not available is passed as if its next exit was taken.
            state = previous;
            go(menuRow[1]);
            return;
        } else if(node == 26 || node == 27) {
            NewsScreen.open();
        }
        // GameScreen gets a null menu when the state has none.
        game.enterState(previous, node, menu);
    }

    private static int[] find(int[][] table, int node) {
        for(int i = 0; i < table.length; i++) {
            if(table[i][0] == node) {
                return table[i];
            }
        }
        return null;
    }

    // Builds the menu of a state through GameScreen's hooks.
    private MenuList makeMenu(int[] row) {
        int node = row[0];
        int count = 0;
        for(int i = 5; i < row.length; i += 5) {
            // The count is the highest slot plus one, so gaps in the slots stay free: state 0 uses
            // slots 0, 1, 2, 3, 5 and 8, giving 9.
            count = Math.max(count, row[i] + 1);
        }
        MenuList m = new MenuList();
        game.initMenu(node, m, 0, count, Graphics.HCENTER);
        if(row[3] != -1) {
            GameScreen.setTitle(m, Core.getText(row[3]), null, Graphics.HCENTER);
        }
        for(int i = 5; i < row.length; i += 5) {
            int slot = row[i];
            String label = game.getItemText(node, row[i + 2], slot);
            if(row[i + 1] == MenuList.RANGE) {
                // Range items run from 0 to MAX_VOLUME, the same steps as Core's volume.
                game.addRangeItem(node, m, slot, label, null, null, 0, MAX_VOLUME, row[i + 4]);
            } else {
                game.addItem(node, m, slot, MenuList.PLAIN, label, null, null, row[i + 4]);
            }
            if(GameScreen.isSpecialItem(node, slot)) {
                game.setItemFlag(m, 1, slot);
            }
            // Tracks past the unlocked ones are marked locked.
            if(node == 13 && slot > game.getUnlockedTracks()) {
                game.setItemFlag(m, 2, slot);
            }
        }
        GameScreen.setMenuStyle(m, row[4]);
        // Phase 1 sees the menu before layoutMenu measures it, and phase 2 sees it after.
        game.setupMenu(node, m, 1);
        game.layoutMenu(m);
        game.setupMenu(node, m, 2);
        return m;
    }

    private void quit() {
        // Cleared before notifyDestroyed, so exit, should destroyApp still run, does not shut the
        // game down twice.
        running = false;
        game.shutdown();
        midlet.notifyDestroyed();
    }

    protected synchronized void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if(loadGroup != -1) {
            // Progress in percent: step 3 of 12 gives 25; a group with no steps shows 100 instead
            // of dividing by zero.
            game.paintLoading(g, loadSteps == 0 ? 100 : loadStep * 100 / loadSteps, loadGroup);
            return;
        }
        if(state == -1) {
            return;
        }
        if(menu != null) {
            game.paintMenu(state, g, menu);
            GameScreen.paintHeader(g);
        } else {
            game.paint(state, g);
        }
        // The bar is drawn last, over the state's own painting, along the bottom of the 240 by 320
        // screen.
        if(GameScreen.showsSoftkeys(state)) {
            int height = Core.getSoftkeyHeight();
            // The clip is reset because the paint hooks may have narrowed it.
            g.setClip(0, 0, 240, 320);
            g.setColor(3740165);
            g.fillRect(0, 320 - height, 240, height);
            int left = Core.getSoftkeyCommand(Core.LEFT_SOFTKEY);
            int right = Core.getSoftkeyCommand(Core.RIGHT_SOFTKEY);
            if(left != -1) {
                // Soft key commands double as text ids, so the label is the text of the command
                // itself.
                MenuList.fonts[2].drawString(g, Core.getText(left), 4, 318, Graphics.BOTTOM | Graphics.LEFT);
            }
            if(right != -1) {
                MenuList.fonts[2].drawString(g, Core.getText(right), 236, 318, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    protected void keyPressed(int key) {
        keyEvent(key, 0);
    }

    protected void keyRepeated(int key) {
        keyEvent(key, 1);
    }

    protected void keyReleased(int key) {
        keyEvent(key, 3);
    }

    // Keys go to the menu, unless a message box waits, then to GameScreen.
    private synchronized void keyEvent(int key, int type) {
        // Keys are dropped while a group loads, before the first state, and while GameScreen
        // reports a transition.
        if(loadGroup != -1 || state == -1 || game.isTransitioning()) {
            return;
        }
        if(type == 0) {
            // Only presses update Core's pressed soft key; repeats and releases leave it as it is.
            Core.keyPressed(key);
        }
        if(menu != null && !game.isDialogPending()) {
            menu.keyEvent(key, type);
        }
        // Kept so that a language change made by GameScreen while handling this key can be
        // spotted.
        int language = Core.getLanguageIndex();
        game.keyEvent(state, key, type);
        // A language chosen in the list shows its title at once.
        if(language != Core.getLanguageIndex() && menu != null && menuRow[3] != -1) {
            GameScreen.setTitle(menu, Core.getText(menuRow[3]), null, Graphics.HCENTER);
        }
    }

    protected void hideNotify() {
        setHidden(true);
    }

    protected void showNotify() {
        setHidden(false);
    }

    // The MIDlet is paused or hidden, or back in front.
    synchronized void setHidden(boolean hide) {
        if(hide != hidden) {
            // Only a real change reaches GameScreen, so repeated hide or show calls suspend or
            // resume it once.
            hidden = hide;
            game.suspend(hide);
        }
    }

    synchronized void exit() {
        // Only the first call shuts the game down; later calls, and calls after quit, do nothing.
        if(running) {
            running = false;
            game.shutdown();
        }
    }
}
