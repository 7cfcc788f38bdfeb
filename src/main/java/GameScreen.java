/*
 * Runs the front-end screens of a game: a splash countdown, an animated intro, news pages, states
 * driven by an external menu controller, menus with car, award and track dialogs, the in-game view
 * and a route map. The host calls enterState when the state changes, then update and paint once
 * per frame with the same state number, and sends keys to keyEvent and menu selections to
 * handleCommand; the codes that update returns tell the host where to go next. Resources are built
 * in numbered groups of steps through getLoadSteps and loadResources and dropped again by
 * releaseResources. slideOffset is set to 240 on entering most states and eased back to 0 by
 * update; it shifts menus and header bars, and keys are ignored until it settles. Settings and
 * progress are kept in stored records, and progress is written only until the secret key sequence
 * has been entered.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps every screen's state in fields because the host calls back again and again with only a
 * state number. Most fields serve one state: the intro timeline serves 25, dialog serves 13, 16,
 * 23 and 65536, and routeMap serves 36.
 */
public final class GameScreen {

    private DCRide ride;
    private GameView view;
    private Image splashImage;
    /**
     * Milliseconds left on the splash in state 24. update returns -2 once this drops below 0, and
     * a confirm key sets it to 0, so the next update with a positive elapsed ends the splash.
     */
    private int countdownMs = 3000;
    private MenuList currentOptions;
    /**
     * The state last passed to enterState. Only shutdown reads it; update, paint and keyEvent take
     * the state as an argument instead.
     */
    private int state;
    /**
     * Set by requestRefresh. The next update clears it and picks the music again, or returns 4 at
     * once when the state is 31.
     */
    private boolean refreshRequested;
    /**
     * Music id last chosen by updateMusic, -1 for silence. playMusic is skipped when the new id
     * equals this one, so setting it to -1 makes the next choice start the track again.
     */
    private int lastSoundId = -1;
    /**
     * True after a news page opened a link. While it is set, updateMusic leaves the music alone in
     * state 27 and when leaving it.
     */
    private boolean linkOpened;
    /**
     * Chosen language index, -1 while none has been chosen. Condition 37 and the availability of
     * menu 7 depend on it, and saveSettings stores it as the first byte of the settings record.
     */
    private int selectedSlot = -1;
    // Secret key sequence; entering it shows a notice and stops progress from being saved.
    private static final int[] CHEAT_SEQUENCE = {55, 56, 54, 51, 50, 50, 52, 51, 50, 56};
    /**
     * Once true, saveProgress stops calling view.save for the rest of this object's life.
     */
    private boolean cheatActivated;
    /**
     * Ring buffer of the last ten game actions pressed in state 0. It is indexed by cheatIndex
     * modulo the sequence length and created on the first key.
     */
    private int[] cheatHistory;
    private int cheatIndex;
    /**
     * Notice built when the sequence matches. update counts popupTimer down from 2000 ms and
     * closes the notice at zero, and paintMenu draws it only in state 0.
     */
    private MenuList popup;
    private int popupTimer;
    private boolean newsItemVisible;
    /**
     * Starts as gameMenu.enabled. After a menu-controller state ends, it becomes whether that
     * controller's update returned 4, and getItemText uses it to replace the text of slot 0 in
     * menu 2.
     */
    private boolean useShortMenu = false;
    private MenuController gameMenu;
    /**
     * False after entering state 0 and true after entering state 31. While false, update asks the
     * engine to repaint the whole screen every frame.
     */
    private boolean inputReady;
    /**
     * Set in load group 3 step 0 from gameMenu.check(2) and reported by condition 38; when true,
     * step 1 cancels the controller.
     */
    private boolean canSkip;
    /**
     * Set by skipFrame. The next update clears it and returns 0 before any transition-free state
     * work runs.
     */
    private boolean skipPending;
    private GameFont defaultFont;
    private GameFont menuFont;
    /**
     * True while load group 0 is held, from loadResources until releaseResources. getLoadSteps
     * then reports no steps for group 0.
     */
    private boolean isPaused;
    private Image leftSprite;
    private Image rightSprite;
    private Image topSprite;
    private Image extraSpriteA;
    private Image extraSpriteB;
    private Image bannerImage;
    /**
     * Full-screen background composed once in load group 4 steps 0 to 4 through
     * backBufferGraphics, which is set to null after step 4. paintBackground and paintLoading copy
     * it.
     */
    private Image backBuffer;
    private Graphics backBufferGraphics;
    private Image bottomBar;
    public static Image iconA;
    public static Image iconB;
    public static Image iconC;
    private RouteMap routeMap;
    private Image[] carImages;
    private Image starImage;
    /**
     * Index into carImages of the car picture shown in state 15. 0 and 1 are the two cars and 2 is
     * the locked picture.
     */
    private int iconIndex = 1;
    private Image lockImage;
    private int subMode;
    /**
     * State before the current one, recorded by enterState. updateMusic reads it, and so does the
     * route map when choosing softkeys.
     */
    private int previousState = -1;
    private MessageBox dialog;
    private boolean dialogShowing = false;
    private Image arrowLeft;
    private Image arrowRight;
    /**
     * Public value that is 4 by default and becomes the left arrow's height when load group 6
     * first loads that image.
     */
    public static int lineHeight = 4;
    private MessageBox hintBox;
    private static Image logoA;
    private static Image logoB;
    private static Image logoC;
    private static Image logoD;
    /**
     * True while a locked-item message opened by handleCommand is up. It is cleared when the
     * confirm key closes the message and is reported by isDialogPending.
     */
    private boolean dialogPending;
    /**
     * Public flag set to true while menu 6 is set up and to false while menu 7 is set up, both in
     * setupMenu phase 1.
     */
    public static boolean soundOn = true;
    /**
     * True only while paintMenu draws state 16; the state-16 branch of keyEvent runs its cursor
     * handling only while this is false.
     */
    private boolean drawingOverlay;
    /**
     * Award shown in state 16, from 0 to 20. It wraps at both ends, and updateAwardDialog splits
     * it into a field and a medal.
     */
    private int menuCursor;
    /**
     * Horizontal offsets of three intro sprites. enterState(25) sets them to 240 and update eases
     * them to 0, starting after 200 ms for leftOffset and after 400 ms for the other two.
     */
    private int leftOffset;
    private int rightOffset;
    private int extraOffset;
    private int xOffset;
    /**
     * Intro vertical position. It starts at 160 and eases toward scrollTarget (252) after 800 ms;
     * paint places every sprite relative to scrollY - 50.
     */
    private int scrollY;
    private int scrollTarget;
    /**
     * Upper intro band: top edge, height, and the area budget that paintNoise may fill. The
     * bottom* fields play the same roles for the lower band.
     */
    private int topY;
    private int topHeight;
    private int topArea;
    private int bottomY;
    private int bottomHeight;
    private int bottomArea;
    /**
     * Starts at 160 and eases to 0 over 400 ms. The two noise halves are drawn at x = -slideX and
     * x = 120 + slideX, so they meet at the middle of the screen.
     */
    private int slideX;
    /**
     * Alpha of a white cover over the intro. It starts at 255, eases to 0 after 1700 ms and rises
     * back toward 255 after 3700 ms.
     */
    private int fadeAlpha;
    /**
     * Intro sprites blink between 1100 and 1400 ms, toggling each time frameCounter passes
     * frameLimit (50 ms). They stay hidden from 1400 to 1700 ms and are shown at all other times.
     */
    private boolean spritesVisible;
    private int elapsedTime;
    private int frameLimit;
    private int frameCounter;
    private boolean blinkToggle;
    /**
     * Random source shared by the background dots of load group 4 and by paintNoise.
     */
    private Random overlayRandom;
    /**
     * 1 while the slide-in runs, -1 while a slide-out runs, 0 when idle. transitionTime counts
     * milliseconds since enterState started the slide and is passed to Draw.ease.
     */
    private int transitionState;
    private int transitionTime;
    /**
     * Horizontal shift in pixels shared by paintHeader, the car screen and the award dialog. 240
     * equals the full screen width.
     */
    protected static int slideOffset;
    /**
     * y coordinate just below the header bars, computed in load group 4 step 7. Menus, dialogs and
     * map texts place themselves from it.
     */
    public static int contentTop;
    /**
     * Re-rolled every 100 ms. nextInt() % 2 keeps the sign of the random number, so each
     * coordinate is -1, 0 or 1.
     */
    protected static int flickerX;
    protected static int flickerY;
    private static int randomTimer;
    private Random random;
    /**
     * Star counts for the car screen: one row per car index and one column per label, texts 72 to
     * 74.
     */
    private int[][] carStars =
          {
            {5, 3, 4},
            {3, 5, 5}
          };
    /**
     * Header bar positions, all set in load group 4 step 7 and used by paintHeader.
     */
    private static int logoX;
    private static int logoHeight;
    private static int logoY;
    private static int logoTextX;

    /**
     * Builds the view and fonts and picks a starting language. Property 7 takes the current
     * language index, a single language forces slot 0, and a stored settings record overrides both
     * with its first byte and also sets the volume from its second byte. An IOException from the
     * monospace font is swallowed, which leaves defaultFont null.
     */
    public GameScreen(DCRide ride, GameFont menuFont, GameFont textFont, GameFont titleFont) {
        this.ride = ride;
        view = new GameView(menuFont, textFont);
        this.menuFont = menuFont;
        // The news menu item is shown only when property 5 exists.
        newsItemVisible = Core.getProperty(5) != null;
        gameMenu = Core.getMenuController();
        useShortMenu = gameMenu.enabled;
        try {
            defaultFont = new GameFont(null, null, Font.getFont(Font.FACE_MONOSPACE,
                    Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        } catch (IOException e) { }
        view.init();
        lastSoundId = -1;
        if(Core.getProperty(7) != null) {
            selectedSlot = Core.getLanguageIndex();
        } else if(Core.getLanguages().length == 1) {
            selectedSlot = 0;
        }
        byte[] settings;
        if((settings = Core.loadRecord("settings")) != null) {
            selectedSlot = settings[0];
            this.ride.changeLanguage(selectedSlot);
            Core.setVolume(settings[1]);
        }
    }

    /**
     * Clearing lastSoundId means the next updateMusic starts its track again even if the id is
     * unchanged.
     */
    public final void requestRefresh() {
        refreshRequested = true;
        lastSoundId = -1;
    }

    /**
     * Releases what the last entered state holds: news pages for 27, and the menu controller for
     * 28, 29, 30, 33 and 34. States 25, 26, 32 and 35 release nothing here. The view is stopped in
     * every case.
     */
    public final void shutdown() {
        if(state != 25 && (state != 35 && state != 32) && state != 26) {
            if(state == 27) {
                NewsScreen.release();
            } else if(state == 30 || state == 28 || state == 33 || state == 34 || state == 29) {
                gameMenu.cancel();
            }
        }
        view.stop();
    }

    /**
     * Advances the given state by elapsed ms and returns a code for the host: -1 to stay, 0 after
     * skipFrame, -2 or -3 to leave, and 4, 6, 7, 8, 9, 15 or 16 from the game view or the route
     * map. The steps run in order: pending save, slide transition, flicker timer, skip and refresh
     * checks, the state's own work, then the notice timer. A state that returns early skips the
     * notice timer for that frame.
     */
    public final int update(int state, int elapsed) {
        // The save runs first, so it happens even on frames that return early below.
        if(view.saveRequested) {
            saveProgress();
            view.saveRequested = false;
        }
        if(transitionState == 1) {
            if(slideOffset > 0) {
                // Eases the rest of the way to 0 over 350 ms.
                slideOffset -= Draw.ease(elapsed,
                        350, transitionTime, slideOffset);
            } else {
                transitionState = 0;
            }
        } else if(transitionState == -1) {
            // A slide-out grows slideOffset toward 240 and then puts it back to 0, so the next
            // screen starts unshifted.
            if(slideOffset < 240) {
                slideOffset += Draw.ease(elapsed,
                        350, transitionTime, 240 - slideOffset);
            } else {
                transitionState = 0;
                slideOffset = 0;
            }
        }
        // Grows even while no transition runs; enterState sets it back to 0 whenever it starts a
        // new slide.
        transitionTime += elapsed;
        if(random == null) {
            random = new Random();
        }
        // For example, with 40 ms frames the third call brings the timer to 120, which is above
        // 100, so the flicker is rolled again and the timer restarts at 0.
        if((randomTimer += elapsed) > 100) {
            randomTimer = 0;
            flickerX = random.nextInt() % 2;
            flickerY = random.nextInt() % 2;
        }
        if(!inputReady) {
            Engine.repaintAll = true;
        }
        if(skipPending) {
            skipPending = false;
            return 0;
        }
        if(refreshRequested) {
            refreshRequested = false;
            if(state == 31) {
                // In state 31 a refresh hands control back with 4 and does not pick music.
                return 4;
            }
            updateMusic(state);
        }
        switch(state) {
            case 13:
            // These menu states only animate the message box while one is shown; states 16 and 23
            // always have one.
            case 65536:
                if(dialogShowing) {
                    dialog.update(elapsed);
                }
                break;
            case 16:
                dialog.update(elapsed);
                break;
            case 23:
                dialog.update(elapsed);
                break;
            case 24:
                countdownMs -= elapsed;
                if(countdownMs < 0) {
                    return -2;
                }
                break;
            // Intro timeline in elapsedTime ms: until slideX reaches 0 the halves slide together
            // and the noise budget grows; up to 700 ms the bands collapse; the sprites slide in
            // from 200 and 400 ms and scroll from 800 ms; they blink from 1100 ms and hide from
            // 1400 to 1700 ms; the white cover fades out from 1700 ms and back in from 3700 ms;
            // the state ends after 4100 ms.
            case 25: {
                if(slideX != 0) {
                    slideX -= Draw.ease(elapsed, 400, elapsedTime, slideX);
                    // The budgets approach 120 * height, the full area of one half band.
                    topArea += Draw.ease(elapsed, 400, elapsedTime,
                            120 * topHeight - topArea);
                    bottomArea += Draw.ease(elapsed, 400, elapsedTime,
                            120 * bottomHeight - bottomArea);
                } else if(elapsedTime < 700) {
                    // Each band loses the same eased step; topY moves down by it and bottomY moves
                    // up by it.
                    int step = Draw.ease(elapsed, 300, elapsedTime - 400, topHeight);
                    topHeight -= step;
                    topY += step;
                    step = Draw.ease(elapsed, 300, elapsedTime - 400, bottomHeight);
                    bottomHeight -= step;
                    bottomY -= step;
                }
                if(leftOffset != 0 && elapsedTime > 200) {
                    leftOffset -= Draw.ease(elapsed, 300, elapsedTime - 200, leftOffset);
                }
                if(rightOffset != 0 && elapsedTime > 400) {
                    rightOffset -= Draw.ease(elapsed, 300, elapsedTime - 400, rightOffset);
                }
                if(extraOffset != 0 && elapsedTime > 400) {
                    extraOffset -= Draw.ease(elapsed, 300, elapsedTime - 400, extraOffset);
                }
                if(scrollY < scrollTarget && elapsedTime > 800) {
                    scrollY += Draw.ease(elapsed, 200, elapsedTime - 800, scrollTarget - scrollY);
                }
                if((elapsedTime > 1100) && (elapsedTime < 1400)) {
                    // Example with 30 ms frames: the counter goes 30, then 60 (toggle, back to
                    // 10), then 40, then 70 (toggle, back to 20), so the sprites switch about
                    // every second frame.
                    frameCounter += elapsed;
                    if(frameCounter > frameLimit) {
                        frameCounter -= frameLimit;
                        blinkToggle = !blinkToggle;
                    }
                    spritesVisible = blinkToggle;
                } else if((elapsedTime > 1400) && (elapsedTime < 1700)) {
                    spritesVisible = false;
                } else {
                    spritesVisible = true;
                }
                if(fadeAlpha > 0 && elapsedTime > 1700) {
                    fadeAlpha -= Draw.ease(elapsed, 400, elapsedTime - 1700, fadeAlpha);
                }
                if(elapsedTime > 3700) {
                    fadeAlpha += Draw.ease(elapsed, 300, elapsedTime - 3700, 255 - fadeAlpha);
                }
                elapsedTime += elapsed;
                // keyEvent sets elapsedTime to 4100, so the next update with a positive elapsed
                // time passes this check.
                if(elapsedTime > 4100) {
                    return -2;
                }
                break;
            }
            // News states. NewsScreen.selected names the wanted page (an index of 0 or more, -1
            // for the error page, -2 for the no-link page) and shownIndex the page on screen. When
            // current is not the wanted page, it becomes current and is reset, so a change of
            // selection shows on the next frame. An outcome of 1 (link opened) or 2 (leave)
            // returns -3 and records whether a link was opened.
            case 26:
            case 27:
            case 32:
            case 35: {
                Engine.repaintAll = true;
                int result = 0;
                NewsScreen.time += elapsed;
                int outcome;
                if(NewsScreen.links.length == 0) {
                    // With no links at all the state ends at once with outcome 2.
                    outcome = 2;
                } else {
                    MenuList page = null;
                    if(NewsScreen.selected >= 0) {
                        page = NewsScreen.pages[NewsScreen.selected];
                    } else if(NewsScreen.selected == -1) {
                        page = NewsScreen.errorPage;
                    } else if(NewsScreen.selected == -2) {
                        page = NewsScreen.noLinkPage;
                    }
                    if(NewsScreen.current != null && NewsScreen.current == page) {
                        int[] pageResult;
                        // A non-null result means the page was closed. On the no-link page it goes
                        // back to the page stored in returnIndex; on the error page it leaves with
                        // 2.
                        if((pageResult = NewsScreen.current.update(elapsed)) != null) {
                            if(NewsScreen.shownIndex < 0) {
                                if(NewsScreen.shownIndex == -2) {
                                    NewsScreen.selected = NewsScreen.returnIndex;
                                } else {
                                    result = 2;
                                }
                            } else if(pageResult[1] == NewsScreen.linkCommand) {
                                // The link string "nolink" shows the no-link page; a link that
                                // fails to open shows the error page; a successful open leaves
                                // with 1.
                                if((NewsScreen.link = NewsScreen.links[NewsScreen.shownIndex]).equals("nolink")) {
                                    NewsScreen.returnIndex = NewsScreen.shownIndex;
                                    NewsScreen.selected = -2;
                                } else if(Engine.openUrl(NewsScreen.link)) {
                                    result = 1;
                                } else {
                                    NewsScreen.selected = -1;
                                }
                            } else {
                                result = 2;
                            }
                        }
                    } else {
                        NewsScreen.shownIndex = NewsScreen.selected;
                        NewsScreen.current = page;
                        page.reset();
                    }
                    // On leaving, all static page data is cleared, so the next visit to these
                    // states must build it again.
                    if(result != 0) {
                        NewsScreen.shownIndex = 0;
                        NewsScreen.selected = 0;
                        Core.clearSoftkeys();
                        NewsScreen.current = null;
                        NewsScreen.pages = null;
                        NewsScreen.errorPage = null;
                        NewsScreen.noLinkPage = null;
                        NewsScreen.arrowLeft = null;
                        NewsScreen.arrowRight = null;
                    }
                    outcome = result;
                }
                if(outcome != 0) {
                    linkOpened = outcome == 1;
                    return -3;
                }
                break;
            }
            case 28:
            case 29:
            case 30:
            case 33:
            case 34: {
                int result;
                // Any non-zero result ends the controller's state: state 30 returns -3 and the
                // others return -2.
                if((result = gameMenu.update(elapsed)) != 0) {
                    useShortMenu = result == 4;
                    if(state == 30) {
                        return -3;
                    }
                    return -2;
                }
                break;
            }
            case 31: {
                int result;
                // Maps the view's results to host codes: 1 to 4, 2 to -2, 3 to 6, 4 to 7, 5 to 8
                // and 6 to 9; 0 or any other value stays in the state.
                if((result = view.update(elapsed)) == 1) {
                    return 4;
                }
                if(result == 2) {
                    return -2;
                }
                if(result == 3) {
                    return 6;
                }
                if(result == 4) {
                    return 7;
                }
                if(result == 5) {
                    return 8;
                }
                if(result == 6) {
                    return 9;
                }
                break;
            }
            case 36: {
                RouteMap scene = routeMap;
                // Refreshed every frame from previousState, which enterState records. The softkey
                // choice below reads it.
                scene.previousState = previousState;
                int outcome;
                // A frame that finds needsReset only resets the scene. Otherwise a pending command
                // or commandReady decides the outcome: status 5 sets the route to 0 and leaves (16
                // in mode 6, -3 otherwise), 13 returns 6, softkey 15 or 0 returns 15, and softkey
                // 1 closes the popup and the frame carries on.
                handled: {
                    if(scene.needsReset) {
                        scene.reset();
                        scene.needsReset = false;
                    } else {
                        if(scene.overlay != null) {
                            scene.overlay.update(elapsed);
                        }
                        if((scene.pendingCommand != -1) || scene.commandReady) {
                            // status is read before scene.reset() runs, and the tests below use
                            // this copy.
                            final int status = scene.pendingCommand;
                            scene.reset();
                            if(status == 5) {
                                scene.game.route = 0;
                                outcome = 1;
                                break handled;
                            }
                            if(status == 13) {
                                outcome = 3;
                                break handled;
                            }
                            if(Core.getPressedSoftkey() == 1) {
                                scene.showingPopup = false;
                                scene.popup.close();
                            } else if((Core.getPressedSoftkey() == 15) || (Core.getPressedSoftkey() == 0)) {
                                outcome = 2;
                                break handled;
                            }
                        }
                        if(scene.showingPopup) {
                            scene.popup.update(elapsed);
                        }
                        // Both scroll axes ease toward the target over 500 ms, measured from
                        // scrollTime.
                        scene.scrollX += Draw.ease(elapsed, 500, scene.scrollTime,
                                scene.targetX - scene.scrollX);
                        scene.scrollY += Draw.ease(elapsed, 500, scene.scrollTime, scene.targetY - scene.scrollY);
                        scene.scrollTime += elapsed;
                        scene.blinkTime += elapsed;
                        if(scene.blinkTime > scene.blinkPeriod) {
                            scene.blinkTime -= scene.blinkPeriod;
                            scene.blinkOn = !scene.blinkOn;
                        }
                        // Softkeys are rebuilt every frame: 1 while the popup is up; 15 and 13 in
                        // mode 6 when the map is incomplete and was entered from state 31; only 5
                        // in mode 2; otherwise 0 and 5.
                        Core.clearSoftkeys();
                        if(scene.showingPopup) {
                            Core.setSoftkey(1, 1);
                        } else if(GameView.gameMode == 6 &&
                                !scene.isComplete() && scene.previousState == 31) {
                            Core.setSoftkey(15, 1);
                            Core.setSoftkey(13, 3);
                        } else if(GameView.gameMode == 2) {
                            Core.setSoftkey(5, 3);
                        } else {
                            Core.setSoftkey(0, 1);
                            Core.setSoftkey(5, 3);
                        }
                    }
                    outcome = -1;
                }
                if(outcome == 1) {
                    if(GameView.gameMode == 6) {
                        return 16;
                    }
                    return -3;
                }
                if(outcome == 2) {
                    return 15;
                }
                if(outcome == 3) {
                    return 6;
                }
                break;
            }
            default:
                break;
        }
        // The notice timer only counts while it is positive, and the notice is closed once when it
        // reaches zero.
        if(popupTimer > 0) {
            popupTimer -= elapsed;
            if(popupTimer <= 0) {
                if(popup != null) {
                    popup.close();
                    popup = null;
                }
            }
        }
        return -1;
    }

    /**
     * Draws one frame of the given state. States without a case draw nothing here; menu states are
     * drawn by paintMenu.
     */
    public final void paint(int state, Graphics graphics) {
        switch(state) {
            case 24:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                // Anchor 3 centers the splash on the screen centre (120, 160).
                graphics.drawImage(splashImage, 120, 160, 3);
                return;
            case 25: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                // Before 400 ms the bands are drawn as random noise in two sliding halves, from
                // 400 to 700 ms as solid bands, and after that not at all.
                if(elapsedTime < 400) {
                    graphics.setColor(3740165);
                    if(topHeight > 1) {
                        paintNoise(graphics, -slideX, topY, 120, topHeight, 6, topArea);
                        paintNoise(graphics, 120 + slideX, topY, 120, topHeight, 6, topArea);
                        graphics.setColor(14596182);
                        paintNoise(graphics, -slideX, bottomY, 120, bottomHeight, 6, bottomArea);
                        paintNoise(graphics, 120 + slideX, bottomY, 120, bottomHeight, 6, bottomArea);
                    }
                } else if(elapsedTime < 700) {
                    graphics.setColor(3740165);
                    graphics.fillRect(0, topY, 240, topHeight);
                    graphics.setColor(14596182);
                    graphics.fillRect(0, bottomY, 240, bottomHeight);
                }
                boolean showBanner = elapsedTime > 1700;
                if(showBanner) {
                    graphics.drawImage(bannerImage, 120, 0, 17);
                }
                if(spritesVisible) {
                    // All sprite positions are measured from spriteY.
                    int spriteY = scrollY - 50;
                    graphics.drawImage(leftSprite, 25 + xOffset, spriteY - 18, 20);
                    graphics.drawImage(rightSprite, 68 + xOffset, spriteY + 76, 20);
                    graphics.drawImage(topSprite, 39 + leftOffset, spriteY, 20);
                    if(extraSpriteA != null) {
                        graphics.drawImage(extraSpriteA, 140 + rightOffset, spriteY + 5, 20);
                    }
                    if(extraSpriteB != null) {
                        graphics.drawImage(extraSpriteB, 16 - extraOffset, spriteY + 31, 20);
                    }
                }
                // The white cover is drawn last, so it fades the banner and the sprites together.
                if(showBanner && fadeAlpha > 0) {
                    GameView.fillAlpha(graphics, 0, 0, 240, 320, 16777215, fadeAlpha);
                }
                return;
            }
            case 26:
            case 27:
            case 32:
            case 35: {
                paintBackground(graphics);
                // The error and no-link pages are drawn at the origin without arrows.
                if(NewsScreen.shownIndex < 0) {
                    if(NewsScreen.shownIndex == -1) {
                        NewsScreen.errorPage.paintAt(graphics, 0, 0);
                    }
                    if(NewsScreen.shownIndex == -2) {
                        NewsScreen.noLinkPage.paintAt(graphics, 0, 0);
                    }
                    return;
                }
                if(NewsScreen.current != null) {
                    int x = 0;
                    // With more than one page, the page moves right by the arrow's width plus 5 to
                    // leave room for the left arrow.
                    if(NewsScreen.pageCount > 1) {
                        x = NewsScreen.arrowRight.getWidth() + 5;
                    }
                    NewsScreen.current.paintAt(graphics, x, 0);
                    if((NewsScreen.shownIndex > -1) && (NewsScreen.pageCount > 1)) {
                        // Steps from 0 to 4 every 120 ms: at time 360 the offset is 3, and at 600
                        // it is back to 0. The arrows move outward by this amount.
                        final int bounce = NewsScreen.time / 120 % 5;
                        graphics.drawImage(NewsScreen.arrowLeft, 5 - bounce, 160, 6);
                        graphics.drawImage(NewsScreen.arrowRight, bounce + 235, 160, 10);
                    }
                }
                break;
            }
            case 28:
            case 29:
            case 30:
            case 33:
            case 34: {
                paintBackground(graphics);
                if(gameMenu.enabled && !gameMenu.busy) {
                    if(gameMenu.menu != null) {
                        gameMenu.menu.paintAt(graphics, 0, 0);
                    }
                    return;
                }
                return;
            }
            case 31:
                view.paint(graphics);
                return;
            // Route map, drawn in layers: tiles, every route of the area, the selected route, the
            // current segment, all nodes, the selected route's nodes and flag, the texts, the help
            // frames, the paging arrows, the overlay and the popup.
            case 36: {
                final RouteMap scene = routeMap;
                final Graphics offscreen = graphics;
                offscreen.setClip(0, 0, 240, 320);
                offscreen.setColor(7575187);
                offscreen.fillRect(0, 0, 240, 320);
                // Map tiles covering the visible region
                short firstColumn;
                // getRegion gives the first column, first row, column count and row count of the
                // area in slots 0 to 3.
                int lastColumn = (firstColumn = scene.getRegion(scene.area, 0)) + scene.getRegion(scene.area, 2);
                int row;
                int lastRow = (row = scene.getRegion(scene.area, 1)) + scene.getRegion(scene.area, 3);
                int startX = firstColumn * scene.tileWidth;
                int tileY = row * scene.tileHeight;
                for(; row < lastRow; row++) {
                    int tileX = startX;
                    for(int column = firstColumn; column < lastColumn; column++) {
                        // Tiles are stored row by row; for example, row 2, column 3 with 5 tiles
                        // per row is tile 13.
                        int tile = row * scene.tilesPerRow + column;
                        offscreen.drawImage(scene.tiles[tile], tileX - scene.scrollX, tileY - scene.scrollY, 20);
                        tileX += scene.tileWidth;
                    }
                    tileY += scene.tileHeight;
                }
                short[] points = scene.points[scene.area];
                short[] segments = scene.segments[scene.area];
                // All routes of the area; closed segments are drawn as outlines
                if(scene.routes[scene.area].length != 0) {
                    int routeCount = scene.routes[scene.area].length;
                    offscreen.setColor(5194036);
                    if(scene.area == 2) {
                        offscreen.setColor(4473924);
                    }
                    for(int routeIndex = 0; routeIndex < routeCount; routeIndex++) {
                        short[] route = scene.getRoute(scene.area, routeIndex);
                        for(int n = 0; n < route.length; n++) {
                            // route[n] is a segment number s. segments[2s] and segments[2s+1] are
                            // its two point numbers, and a point p has x at points[2p] and y at
                            // points[2p+1]. For example, segment 3 with segments[6] = 4 starts at
                            // points[8], points[9].
                            int x1 = points[segments[route[n] << 1] << 1] - scene.scrollX;
                            int y1 = points[(segments[route[n] << 1] << 1) + 1] - scene.scrollY;
                            int x2 = points[segments[(route[n] << 1) + 1] << 1] - scene.scrollX;
                            int y2 = points[(segments[(route[n] << 1) + 1] << 1) + 1] - scene.scrollY;
                            // Open segments are drawn as thick solid lines. Closed ones use the
                            // dotted pattern four times, shifted by one pixel each way, giving a
                            // two-pixel dotted line.
                            if(scene.isSegmentOpen(scene.area, routeIndex, n)) {
                                RouteMap.drawThickLine(offscreen, x1, y1, x2, y2);
                            } else {
                                Draw.resetLineStyle();
                                Draw.setDotted();
                                Draw.drawPatternLine(offscreen, x1, y1, x2, y2);
                                Draw.drawPatternLine(offscreen, x1 + 1, y1, x2 + 1, y2);
                                Draw.drawPatternLine(offscreen, x1 + 1, y1 + 1, x2 + 1, y2 + 1);
                                Draw.drawPatternLine(offscreen, x1, y1 + 1, x2, y2 + 1);
                            }
                        }
                    }
                }
                if(scene.routes[scene.area].length != 0) {
                    // The selected route is drawn over the others; in mode 6 its segments before
                    // the checkpoint take the second color.
                    short[] route = scene.getRoute(scene.area, scene.game.route);
                    offscreen.setColor(11418372);
                    for(int i = 0; i < route.length; i++) {
                        if(GameView.gameMode == 6 && i < scene.game.checkpoint) {
                            offscreen.setColor(358149);
                        } else {
                            offscreen.setColor(11418372);
                        }
                        RouteMap.drawThickLine(offscreen,
                                points[segments[route[i] << 1] << 1] - scene.scrollX,
                                points[(segments[route[i] << 1] << 1) + 1] - scene.scrollY,
                                points[segments[(route[i] << 1) + 1] << 1] - scene.scrollX,
                                points[(segments[(route[i] << 1) + 1] << 1) + 1] - scene.scrollY);
                    }
                }
                // In mode 6 the current segment blinks between the two colors; in other modes it
                // is drawn steadily in the second color whenever the checkpoint is not -1.
                if(GameView.gameMode == 6) {
                    short[] route = scene.getRoute(scene.area, scene.game.route);
                    short currentSegment = route[scene.game.checkpoint];
                    if(scene.blinkOn) {
                        offscreen.setColor(358149);
                    } else {
                        offscreen.setColor(11418372);
                    }
                    RouteMap.drawThickLine(offscreen,
                            points[segments[currentSegment << 1] << 1] - scene.scrollX,
                            points[(segments[currentSegment << 1] << 1) + 1] - scene.scrollY,
                            points[segments[(currentSegment << 1) + 1] << 1] - scene.scrollX,
                            points[(segments[(currentSegment << 1) + 1] << 1) + 1] - scene.scrollY);
                } else if(scene.game.checkpoint != -1) {
                    short[] route = scene.getRoute(scene.area, scene.game.route);
                    short currentSegment = route[scene.game.checkpoint];
                    offscreen.setColor(358149);
                    RouteMap.drawThickLine(offscreen,
                            points[segments[currentSegment << 1] << 1] - scene.scrollX,
                            points[(segments[currentSegment << 1] << 1) + 1] - scene.scrollY,
                            points[segments[(currentSegment << 1) + 1] << 1] - scene.scrollX,
                            points[(segments[(currentSegment << 1) + 1] << 1) + 1] - scene.scrollY);
                }
                // Every point gets a style 2 node first, so the route's nodes drawn next sit on
                // top of them.
                for(int i = 0; i < points.length; i += 2) {
                    scene.drawNode(offscreen, points[i] - scene.scrollX, points[i + 1] - scene.scrollY, 2);
                }
                if(scene.routes[scene.area].length != 0) {
                    short[] route = scene.getRoute(scene.area, scene.game.route);
                    int x1 = points[segments[route[0] << 1] << 1] - scene.scrollX;
                    int y1 = points[(segments[route[0] << 1] << 1) + 1] - scene.scrollY;
                    // In mode 6 the start node uses style 1 while blinkOn is set or once the
                    // checkpoint has moved past 0.
                    if(GameView.gameMode == 6 && (scene.blinkOn || scene.game.checkpoint != 0)) {
                        scene.drawNode(offscreen, x1, y1, 1);
                    } else {
                        scene.drawNode(offscreen, x1, y1, 0);
                    }
                    offscreen.setColor(11418372);
                    for(int i = 0; i < route.length; i++) {
                        // Each iteration draws the end node of segment i. In mode 6, nodes before
                        // the checkpoint use style 1, and the newest of them blinks; outside mode
                        // 6 only the node at the checkpoint index blinks.
                        int x2 = points[segments[(route[i] << 1) + 1] << 1] - scene.scrollX;
                        int y2 = points[(segments[(route[i] << 1) + 1] << 1) + 1] - scene.scrollY;
                        if(GameView.gameMode == 6 && i < scene.game.checkpoint) {
                            if(scene.blinkOn || i != scene.game.checkpoint - 1) {
                                scene.drawNode(offscreen, x2, y2, 1);
                            } else {
                                scene.drawNode(offscreen, x2, y2, 0);
                            }
                        } else if(scene.blinkOn && i == scene.game.checkpoint) {
                            scene.drawNode(offscreen, x2, y2, 1);
                        } else {
                            scene.drawNode(offscreen, x2, y2, 0);
                        }
                        // Anchor 36 (bottom, left) stands the flag on the end point of the route's
                        // last segment.
                        if(GameView.gameMode == 6 && i == route.length - 1) {
                            offscreen.drawImage(scene.flagImage,
                                    points[segments[(route[i] << 1) + 1] << 1] - scene.scrollX,
                                    points[(segments[(route[i] << 1) + 1] << 1) + 1] - scene.scrollY, 36);
                        }
                    }
                }
                // Outside mode 6 both ends of the current segment are drawn again in style 1 over
                // everything else.
                if(GameView.gameMode != 6 && scene.game.checkpoint != -1) {
                    short[] route = scene.getRoute(scene.area, scene.game.route);
                    short currentSegment = route[scene.game.checkpoint];
                    scene.drawNode(offscreen,
                            points[segments[currentSegment << 1] << 1] - scene.scrollX,
                            points[(segments[currentSegment << 1] << 1) + 1] - scene.scrollY, 1);
                    scene.drawNode(offscreen,
                            points[segments[(currentSegment << 1) + 1] << 1] - scene.scrollX,
                            points[(segments[(currentSegment << 1) + 1] << 1) + 1] - scene.scrollY, 1);
                }
                // Texts start a quarter of a small-font line below contentTop.
                int textY = contentTop + (GameView.smallFont.getHeight() >> 2);
                if(GameView.gameMode != 2) {
                    if(GameView.gameMode == 6) {
                        // Names are stored six per area, so area 1, route 2 reads name 8.
                        if(!scene.routeNames[scene.game.route + scene.area * 6].equals("")) {
                            GameView.smallFont.drawString(offscreen,
                                    scene.routeNames[scene.game.route + scene.area * 6], 5, textY, 20);
                            textY += GameView.smallFont.getHeight();
                        }
                    } else if(GameView.gameMode == 0) {
                        scene.drawScore(offscreen, scene.game.getScoreInfo(), textY + (scene.scoreHeight >> 2));
                    }
                } else {
                    // In mode 2 with checkpoint -1, the best time is shown with the route name and
                    // clock when a best time exists. Once the route has started, the lap time is
                    // drawn right-aligned at x 240 together with the score.
                    if(scene.game.checkpoint == -1) {
                        if(scene.game.getBestTime() > 0) {
                            String best = Integer.toString(scene.game.getBestTime());
                            String name;
                            if((name = scene.routeNames[scene.game.route + scene.area * 6]).length() != 0) {
                                GameView.smallFont.drawString(offscreen, name, 0, textY, 20);
                                textY += GameView.smallFont.getHeight();
                            }
                            offscreen.drawImage(scene.clockImage, 0, textY, 20);
                            GameView.smallFont.drawString(offscreen, best, 0,
                                    textY + scene.clockImage.getHeight(), 20);
                        }
                    } else if(scene.lapTime > 0) {
                        String lap = Integer.toString(scene.lapTime);
                        GameView.smallFont.drawString(offscreen, lap, 240, textY, 24);
                        scene.drawScore(offscreen, scene.game.getScoreInfo(), textY + (scene.scoreHeight >> 2));
                    }
                }
                if(scene.showsHelp()) {
                    Draw.drawFrame(offscreen, 123, textY, 1, scene.helpTop, 17);
                    Draw.drawFrame(offscreen, 120, 320 - Core.getSoftkeyHeight(), 2, scene.helpBottom, 33);
                }
                if(GameView.gameMode != 6) {
                    // next wraps to 0 after the route's last segment, and the right arrow shows
                    // only when that segment is open.
                    int next;
                    if((next = scene.game.checkpoint + 1) > scene.getRoute(scene.area, scene.game.route).length - 1) {
                        next = 0;
                    }
                    if(scene.isSegmentOpen(scene.area, scene.game.route, next)) {
                        Draw.drawFrame(offscreen, 237, 160, 3, scene.arrowRight, 10);
                    }
                    // The left arrow shows in mode 2 from checkpoint 0 on and in other modes from
                    // checkpoint 1 on. It also shows at checkpoint -1, or at checkpoint 0 outside
                    // mode 2, when segment 5 of the route is open.
                    if(scene.game.checkpoint > -1 && GameView.gameMode == 2
                            || scene.game.checkpoint > 0 && GameView.gameMode != 2
                            || scene.game.checkpoint == -1 && scene.isSegmentOpen(scene.area, scene.game.route, 5)
                            || scene.game.checkpoint == 0 && GameView.gameMode != 2
                                && scene.isSegmentOpen(scene.area, scene.game.route, 5)) {
                        Draw.drawFrame(offscreen, 0, 160, 4, scene.arrowLeft, 6);
                    }
                }
                if(scene.overlay != null) {
                    scene.overlay.paint(graphics);
                }
                if(scene.showingPopup) {
                    scene.popup.paint(graphics, 120, 160, 3);
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Records the previous state, sets the new state's starting values, chooses its music, and
     * starts a slide-in for every state except -1 and 31. Going from state 3 to state 0 saves the
     * settings.
     */
    public final void enterState(int previous, int state, MenuList options) {
        previousState = previous;
        switch(state) {
            case 0:
                if(previous == 3) {
                    saveSettings();
                }
                inputReady = false;
                break;
            case 25:
                spritesVisible = true;
                fadeAlpha = 255;
                scrollY = 160;
                scrollTarget = 252;
                elapsedTime = 0;
                xOffset = 240;
                leftOffset = 240;
                rightOffset = 240;
                extraOffset = 240;
                slideX = 160;
                // Each band is half the top sprite's height and meets the other at scrollY 160.
                // The noise budget starts at one eighth of a half band: a sprite 40 high gives
                // bands of 20 and a budget of 120 * 20 >> 3 = 300.
                topHeight = topSprite.getHeight() >> 1;
                topY = scrollY - topHeight;
                bottomHeight = topSprite.getHeight() >> 1;
                bottomY = scrollY;
                topArea = 120 * topHeight >> 3;
                bottomArea = 120 * bottomHeight >> 3;
                frameCounter = 0;
                frameLimit = 50;
                blinkToggle = false;
                break;
            case 31:
                inputReady = true;
                break;
            default:
                break;
        }
        // Music is left unchanged only when coming back from state 27 after a link was opened.
        if(!linkOpened || previous != 27) {
            updateMusic(state);
        }
        currentOptions = options;
        this.state = state;
        // slideOffset starts one screen width away and update eases it to 0; isTransitioning
        // blocks keys until then.
        if(state != -1 && state != 31) {
            transitionState = 1;
            transitionTime = 0;
            slideOffset = 240;
        }
    }

    /**
     * Ignores keys while a slide runs. A confirm is action 53 on a press (type 0) or a softkey
     * (type 3) whose command is 0.
     */
    public final void keyEvent(int state, int key, int type) {
        if(isTransitioning()) {
            return;
        }
        final int gameAction = Core.getGameAction(key);
        boolean confirmPressed = type == 0 && gameAction == 53
                || type == 3 && Core.getSoftkeyCommand(key) == 0;
        // While the message box is up it takes every key. confirmPressed closes it and restores
        // softkeys 0 and 5.
        if(dialogShowing) {
            if(confirmPressed) {
                dialogShowing = false;
                dialog.close();
                dialogPending = false;
                Core.clearSoftkeys();
                Core.setSoftkey(0, 1);
                Core.setSoftkey(5, 3);
                return;
            }
            dialog.keyEvent(key, type);
            return;
        }
        if(state == 10 && confirmPressed) {
            view.onBack();
        }
        switch(state) {
            case 0:
                // With property 16 set, every press in state 0 ends here. The action is stored at
                // cheatIndex % 10, and the comparison starts at the slot just after the newest
                // one, which holds the oldest action. For example, after the tenth key, cheatIndex
                // is 9 and the check reads slots 0 to 9 in order.
                if(type == 0 && Core.getProperty(16) != null) {
                    if(cheatHistory == null) {
                        cheatHistory = new int[CHEAT_SEQUENCE.length];
                    }
                    cheatHistory[cheatIndex % CHEAT_SEQUENCE.length] = gameAction;
                    boolean mismatch = false;
                    for(int n = 0; n < CHEAT_SEQUENCE.length && !mismatch; n++) {
                        if(cheatHistory[(cheatIndex + n + 1) % CHEAT_SEQUENCE.length] != CHEAT_SEQUENCE[n]) {
                            mismatch = true;
                        }
                    }
                    if(!mismatch) {
                        cheatActivated = true;
                        // For example, a 20-pixel softkey bar gives a notice 220 high at y = (320
                        // - 220) >> 1 = 50.
                        final int popupHeight = 240 - Core.getSoftkeyHeight();
                        final int popupY = 320 - popupHeight >> 1;
                        popupTimer = 2000;
                        popup = new MenuList();
                        popup.setup(1, 1, 3);
                        popup.setItem(0, MenuList.TEXT, Core.getText(19), null, -1);
                        popup.itemFlags[0] = 1;
                        popup.setStyle(4);
                        popup.setBounds(30, popupY, 180, popupHeight);
                    }
                    cheatIndex++;
                    return;
                }
                break;
            case 6:
                return;
            case 7:
                // Actions 50 and 56 switch to the language whose code is in the second column of
                // the selected row.
                if(type == 0 && (gameAction == 50 || gameAction == 56)) {
                    Core.setLanguage(Core.getLanguages()[currentOptions.selectedIndex][1]);
                    return;
                }
                break;
            case 12:
                // Rows map to modes: 0 starts the default game, 1 is mode 6 with track and
                // checkpoint reset to 0, 2 is mode 0, 3 is mode 1 and 4 is mode 3.
                subMode = currentOptions.selectedIndex;
                switch(subMode) {
                    case 0:
                        view.startDefault();
                        return;
                    case 1:
                        GameView.gameMode = 6;
                        view.trackIndex = 0;
                        view.checkpoint = 0;
                        return;
                    case 2:
                        GameView.gameMode = 0;
                        return;
                    case 3:
                        GameView.gameMode = 1;
                        return;
                    case 4:
                        GameView.gameMode = 3;
                        break;
                    default:
                        break;
                }
                return;
            case 13:
                view.trackIndex = currentOptions.selectedIndex;
                return;
            case 14:
                subMode = currentOptions.selectedIndex;
                switch(subMode) {
                    case 0:
                    case 1:
                    case 2:
                        // Rows 0, 1 and 2 give difficulty 2, 3 and 4.
                        GameView.difficulty = 2 + subMode;
                        break;
                    default:
                        break;
                }
                return;
            case 15:
                if(type == 0) {
                    // Action 54 moves from car 1 to car 0 and action 52 moves back. A locked car 0
                    // shows icon 2, the locked picture loaded into carImages[2].
                    if(gameAction == 54) {
                        if(GameView.selectedCar == 1) {
                            GameView.selectedCar = 0;
                            if(!view.isCarUnlocked(GameView.selectedCar)) {
                                iconIndex = GameView.selectedCar + 2;
                            } else {
                                iconIndex = GameView.selectedCar;
                            }
                        }
                    } else if(gameAction == 52 && GameView.selectedCar == 0) {
                        GameView.selectedCar = 1;
                        iconIndex = GameView.selectedCar;
                    }
                    // An unlocked car gets softkeys 0 and 5, a locked one only 5.
                    if(view.isCarUnlocked(GameView.selectedCar)) {
                        Core.clearSoftkeys();
                        Core.setSoftkey(0, 1);
                        Core.setSoftkey(5, 4);
                        return;
                    }
                    Core.clearSoftkeys();
                    Core.setSoftkey(5, 4);
                    return;
                }
                break;
            case 16:
                if(!drawingOverlay) {
                    if(type == 0) {
                        int action;
                        // 54 and 52 count whether they arrive as a game action or a raw key code.
                        // The cursor wraps between 0 and 20, and the key is passed on to the
                        // dialog either way.
                        if((action = Core.getGameAction(key)) != 54 && key != 54) {
                            if(action == 52 || key == 52) {
                                menuCursor--;
                                if(menuCursor < 0) {
                                    menuCursor = 20;
                                }
                                updateAwardDialog(menuCursor);
                            }
                        } else {
                            menuCursor++;
                            if(menuCursor > 20) {
                                menuCursor = 0;
                            }
                            updateAwardDialog(menuCursor);
                        }
                    }
                    dialog.keyEvent(key, type);
                    return;
                }
                break;
            case 22:
                // Options here are offset by one, so row 1 selects track 0.
                view.trackIndex = currentOptions.selectedIndex - 1;
                return;
            case 23:
                // A confirm resumes the view and asks for a save, which update performs on its
                // next call. A type 3 key 7 leaves the switch without reaching the dialog.
                if(confirmPressed) {
                    view.resume();
                    view.saveRequested = true;
                    return;
                }
                if(type == 3 && key == 7) {
                    break;
                }
                dialog.keyEvent(key, type);
                return;
            case 24:
                if(confirmPressed) {
                    countdownMs = 0;
                    return;
                }
                break;
            case 25:
                if(confirmPressed) {
                    elapsedTime = 4100;
                    return;
                }
                break;
            case 26:
            case 27:
            case 32:
            case 35: {
                if(NewsScreen.current != null) {
                    if(NewsScreen.pages != null) {
                        int action = 0;
                        if(type == 0) {
                            action = Core.getGameAction(key);
                        }
                        // Left and right cycle through the pages with wrap-around, but only while
                        // a normal page is shown; the page gets the key in every case.
                        if(NewsScreen.shownIndex >= 0) {
                            if(action == 52) {
                                if(--NewsScreen.selected < 0) {
                                    NewsScreen.selected = NewsScreen.pages.length - 1;
                                }
                            } else if(action == 54 && ++NewsScreen.selected > NewsScreen.pages.length - 1) {
                                NewsScreen.selected = 0;
                            }
                        }
                    }
                    NewsScreen.current.keyEvent(key, type);
                }
                return;
            }
            case 28:
            case 29:
            case 30:
            case 33:
            case 34: {
                if(gameMenu.enabled && !gameMenu.busy) {
                    if(gameMenu.menu != null) {
                        gameMenu.menu.keyEvent(key, type);
                    }
                    return;
                }
                return;
            }
            case 31:
                view.keyEvent(key, type);
                return;
            case 36:
                routeMap.keyEvent(key, type);
                return;
            case 65536:
                // Row 0 picks car 1 and row 1 picks car 0.
                switch(currentOptions.selectedIndex) {
                    case 0:
                        GameView.selectedCar = 1;
                        return;
                    case 1:
                        GameView.selectedCar = 0;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Answers menu conditions by number. Condition 43 also switches to mode 3 when the view cannot
     * continue; numbers without a case answer false.
     */
    public final boolean checkCondition(int condition) {
        switch(condition) {
            case 37:
                if(selectedSlot == -1) {
                    return true;
                }
                return false;
            case 38:
                return canSkip;
            case 39:
                return true;
            case 40:
                return false;
            case 41:
                return gameMenu.check(3);
            case 42:
                return gameMenu.check(5);
            case 43:
                if(!view.canContinue) {
                    GameView.gameMode = 3;
                    return false;
                }
                return true;
            case 44:
                if(view.hasSavedGame) {
                    return true;
                }
                return false;
            case 45:
                if(GameView.gameMode == 1) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Popup-style menus get a white background. States 15, 16 and 23 add the car screen, the award
     * dialog or the message over the usual background, and other states get only the background.
     * The options are then drawn on top, followed by the message in states 13 and 65536 and the
     * notice in state 0.
     */
    public final void paintMenu(int state, Graphics graphics, MenuList options) {
        if(isPopup(options)) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
        } else if(state == 15) {
            paintBackground(graphics);
            final int fontHeight = menuFont.getHeight();
            final int imageHeight = carImages[iconIndex].getHeight();
            int rowHeight;
            // Each of the three rows is as tall as the larger of the font plus 5 and the star
            // image.
            final int requiredHeight = (rowHeight = Math.max(fontHeight + 5, starImage.getHeight())) * 3;
            final int availableHeight = 320 - Core.getSoftkeyHeight() - contentTop;
            // A quarter of the space left after the rows and the car picture: 250 available, 3
            // rows of 20 and a picture of 90 give (250 - 60 - 90) >> 2 = 25. The picture is placed
            // two paddings below the last row.
            final int topPadding = availableHeight - requiredHeight - imageHeight >> 2;
            int starGap = starImage.getWidth() >> 2;
            final int totalStarsWidth = 5 * (starImage.getWidth() + starGap);
            int maxLabelWidth = 0;
            for(int i = 0; i < 3; i++) {
                maxLabelWidth = Math.max(maxLabelWidth, menuFont.stringWidth(Core.getText(i + 72)));
            }
            int labelToStarsGap;
            // When the labels and five stars are wider than the screen, the gap between stars
            // becomes 1 pixel.
            if((labelToStarsGap = 240 - maxLabelWidth - totalStarsWidth) < 0) {
                starGap = 1;
            }
            // A quarter of the spare width, used as the labels' left margin and the stars' right
            // margin.
            final int starRightPadding = labelToStarsGap >> 2;
            int cursorY = contentTop + topPadding;
            for(int i = 0; i < 3; i++) {
                final String label = Core.getText(i + 72);
                menuFont.drawString(graphics, label, starRightPadding, cursorY, 20);
                // Stars are placed right to left with anchor 24 (top, right) and move with
                // slideOffset during the slide-in.
                int starX = 240 - starRightPadding + slideOffset;
                // At most five stars, limited by carStars, which holds one row per car and one
                // column per label.
                for(int star = 0; star < 5 && star < carStars[GameView.selectedCar][i]; star++) {
                    graphics.drawImage(starImage, starX, cursorY, 24);
                    starX -= starImage.getWidth() + starGap;
                }
                cursorY += rowHeight;
            }
            int iconY = cursorY + (topPadding << 1);
            graphics.drawImage(carImages[iconIndex], 120, iconY, 17);
            int lockY = iconY + (carImages[iconIndex].getHeight() >> 1);
            if(!view.isCarUnlocked(GameView.selectedCar)) {
                if(lockImage != null) {
                    graphics.drawImage(lockImage, 120, lockY, 3);
                } else {
                    menuFont.drawString(graphics, Core.getText(53), 120, lockY, 65);
                }
            }
            graphics.setColor(3740165);
            // Action 54 moves from car 1 to car 0 and 52 moves back, so the arrow is at the right
            // edge while car 1 is shown and at the left edge while car 0 is shown.
            if(GameView.selectedCar == 1) {
                Draw.fillArrow(graphics, 234, lockY, 3, 6);
            } else {
                Draw.fillArrow(graphics, 6, lockY, 4, 6);
            }
        } else if(state == 16) {
            paintBackground(graphics);
            drawingOverlay = true;
            // Shift binds after the addition, so the centre is (contentTop + 320 - softkeyHeight)
            // >> 1; for example, 60 and 20 give 180, the middle of the space between header and
            // softkeys.
            dialog.paint(graphics, 120 - slideOffset, contentTop + (320 - Core.getSoftkeyHeight()) >> 1, 3);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(3740165);
            Draw.drawFrame(graphics, 2 - slideOffset, 160, 4, arrowLeft, 6);
            Draw.drawFrame(graphics, 238 + slideOffset, 160, 3, arrowRight, 10);
            drawingOverlay = false;
        } else if(state == 23) {
            paintBackground(graphics);
            dialog.paint(graphics, 120, 320 - Core.getSoftkeyHeight() >> 1, 3);
        } else {
            paintBackground(graphics);
        }
        options.paint(graphics);
        if((state == 13 || state == 65536) && dialogShowing) {
            dialog.paint(graphics, 120, 320 - Core.getSoftkeyHeight() + contentTop >> 1, 3);
        }
        if(state == 0 && popup != null) {
            popup.paint(graphics);
        }
    }

    /**
     * Fills with the background color first, so the screen is covered even before the back buffer
     * exists; the bottom bar sits flush with the lower edge.
     */
    private void paintBackground(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(14596182);
        graphics.fillRect(0, 0, 240, 320);
        if(backBuffer != null) {
            graphics.drawImage(backBuffer, 0, 0, 20);
        }
        if(bottomBar != null) {
            graphics.drawImage(bottomBar, 0, 320 - bottomBar.getHeight(), 20);
        }
    }

    /**
     * Handles a menu command. The locked-car and locked-track cases show a message whose height is
     * the space between contentTop and the softkeys less 24, reusing the box by closing and
     * showing it again. They then offer softkey 1 and wait; unlocked selections and commands
     * without a case do nothing here.
     */
    public final void handleCommand(int menuCommand) {
        switch(menuCommand) {
            case -257:
                if(!isSelectedCarUnlocked()) {
                    if(dialog != null) {
                        dialog.close();
                        dialog.show(null, Core.getText(53), null, 204,
                                320 - Core.getSoftkeyHeight() - contentTop - 24);
                    } else {
                        dialog = new MessageBox();
                        dialog.show(null, Core.getText(53), null, 204,
                                320 - Core.getSoftkeyHeight() - contentTop - 24);
                    }
                    Core.clearSoftkeys();
                    Core.setSoftkey(1, 1);
                    dialogShowing = true;
                    dialogPending = true;
                    return;
                }
                break;
            case 1:
                return;
            case 2:
                GameView.gameMode = 2;
                return;
            case 3:
                Engine.instance.quitRequested = true;
                return;
            case 10:
            case 13:
            case 26:
                view.restart();
                return;
            case 11:
            case 12:
            case 24:
            case 25: {
                // Command 25 reads the volume from values[1] and commands 11, 12 and 24 from
                // values[3]; the chosen volume is then played with music 589825 and argument 1.
                int valueIndex = menuCommand == 25 ? 1 : 3;
                Core.setVolume(currentOptions.values[valueIndex]);
                Core.playMusic(589825, 1);
                return;
            }
            case 14:
                view.quit();
                return;
            case 20:
            case 21:
            case 22:
                // A track row is locked when its index exceeds unlockedTracks; with 2 unlocked,
                // rows 0 to 2 pass.
                if(view.unlockedTracks < currentOptions.selectedIndex) {
                    if(dialog != null) {
                        dialog.close();
                        dialog.show(Core.getText(53), Core.getText(84), null, 204,
                                320 - Core.getSoftkeyHeight() - contentTop - 24);
                    } else {
                        dialog = new MessageBox();
                        dialog.show(Core.getText(53), Core.getText(84), null, 204,
                                320 - Core.getSoftkeyHeight() - contentTop - 24);
                    }
                    Core.clearSoftkeys();
                    Core.setSoftkey(1, 1);
                    dialogShowing = true;
                    dialogPending = true;
                    return;
                }
                break;
            case 23:
                GameView.gameMode = -1;
                break;
            case 27:
                // Command 27 changes and saves the language only when it differs from the current
                // one; command 31 always does.
                selectedSlot = currentOptions.selectedIndex;
                if(selectedSlot != Core.getLanguageIndex()) {
                    ride.changeLanguage(selectedSlot);
                    saveSettings();
                    return;
                }
                break;
            case 28:
                view.clearSavedGame();
                saveProgress();
                view.hasSavedGame = false;
                return;
            case 29:
                setVolumeEnabled(true);
                return;
            case 30:
                setVolumeEnabled(false);
                return;
            case 31:
                selectedSlot = currentOptions.selectedIndex;
                ride.changeLanguage(selectedSlot);
                saveSettings();
                return;
            default:
                break;
        }
    }

    /**
     * Returns the text for a menu slot. In menu 0, slot 0 takes the controller's title, slot 9 has
     * no text and slot 2 shows text 41; other slots use their own text id.
     */
    public final String getItemText(int menu, int textId, int slot) {
        if(menu == 2) {
            // In the short menu, slot 0 of menu 2 shows text 18 instead of its own text.
            if((slot == 0) && (useShortMenu)) {
                textId = 18;
            }
        } else if(menu == 0) {
            if(slot == 0) {
                return gameMenu.getTitle();
            }
            if(slot == 9) {
                return null;
            }
            if(slot == 2) {
                return Core.getText(41);
            }
        }
        return Core.getText(textId);
    }

    /**
     * Phase 0 does nothing. Phase 1 gives menus 6 and 7 the monospace font and sets soundOn. Phase
     * 2 copies the current volume into menu 3 or 9, selects car 1 for menus 15 and 65536, and
     * builds the message for menu 23.
     */
    public final void setupMenu(int menu, MenuList options, int phase) {
        if(phase != 0) {
            if(phase == 1) {
                switch(menu) {
                    case 6:
                        options.setFonts(null, defaultFont, defaultFont);
                        soundOn = true;
                        break;
                    case 7:
                        options.setFonts(null, defaultFont, defaultFont);
                        soundOn = false;
                        return;
                    default:
                        break;
                }
                return;
            }
            if(phase == 2) {
                int volume = Core.getVolume();
                switch(menu) {
                    case 3:
                        options.values[1] = volume;
                        return;
                    case 9:
                        options.values[3] = volume;
                        return;
                    case 15:
                    case 65536:
                        GameView.selectedCar = 1;
                        iconIndex = GameView.selectedCar;
                        return;
                    case 23:
                        if(dialog != null) {
                            dialog.close();
                            dialog.show(Core.getText(20), Core.getText(83), null, 216,
                                    320 - Core.getSoftkeyHeight() - 24);
                            return;
                        }
                        dialog = new MessageBox();
                        dialog.show(Core.getText(20), Core.getText(83), null, 216,
                                320 - Core.getSoftkeyHeight() - 24);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Menus 7 and 8 are hidden when there is only one language, and menu 7 is also hidden once a
     * language has been chosen.
     */
    public final boolean isMenuAvailable(int menuIndex) {
        if(menuIndex == 7 || menuIndex == 8) {
            if(menuIndex == 7 && selectedSlot != -1) {
                return false;
            }
            if(Core.getLanguages().length == 1) {
                return false;
            }
        }
        return true;
    }

    public static boolean isSpecialItem(int menu, int slot) {
        if(menu == 0) {
            if(slot == 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Step counts per load group; loadResources is then called with steps 0 to count - 1. Group 0
     * needs no step while it is already held.
     */
    public final int getLoadSteps(int group) {
        switch(group) {
            case 0:
                if(isPaused) {
                    return 0;
                }
                return 1;
            case 2:
                return 100;
            case 3:
                return 4;
            case 4:
                return 10;
            case 5:
                return 3;
            case 6:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Most images load only while their field is null, so repeating a step reuses what is
     * already there.
     */
    public final void loadResources(int group, int step) {
        switch(group) {
            case 0:
                if(!isPaused) {
                    isPaused = true;
                }
                if(dialog == null) {
                    dialog = new MessageBox();
                    return;
                }
                break;
            case 2:
                // All 100 steps of group 2 are passed to the view.
                view.loadStep(step);
                return;
            case 3:
                if(step == 0) {
                    canSkip = gameMenu.check(2);
                    return;
                }
                if(step == 1) {
                    if(canSkip) {
                        gameMenu.cancel();
                        return;
                    }
                    break;
                }
                if(step == 3) {
                    return;
                }
                break;
            case 4:
                if(step == 0) {
                    // Steps 0 to 4 compose the back buffer in order: a flat fill, a background
                    // image at four anchors, five dots, and two corner images. backBufferGraphics
                    // exists only between step 0 and step 4.
                    backBuffer = Image.createImage(240, 320);
                    backBufferGraphics = backBuffer.getGraphics();
                    backBufferGraphics.setColor(14596182);
                    backBufferGraphics.fillRect(0, 0, 240, 320);
                } else if(step == 1) {
                    Image backImage;
                    if((backImage = Core.loadImage(65546)) != null) {
                        backBufferGraphics.drawImage(backImage, 120, 160, 3);
                        backBufferGraphics.drawImage(backImage, 0, 160, 3);
                        backBufferGraphics.drawImage(backImage, 0, 320 - backImage.getHeight(), 6);
                        backBufferGraphics.drawImage(backImage, backImage.getWidth() >> 2,
                                320 - (backImage.getHeight() >> 2), 3);
                    }
                } else if(step == 2) {
                    Image whiteDot = Core.loadImage(65547);
                    overlayRandom = new Random();
                    if(whiteDot != null) {
                        for(int i = 0; i < 5; i++) {
                            int x = Math.abs(overlayRandom.nextInt() % 240);
                            int y = Math.abs(overlayRandom.nextInt() % 320);
                            int frame = overlayRandom.nextInt() & 1;
                            // Each dot is frame 0 or 1 of a strip three frames wide, placed at a
                            // random point on the screen.
                            Draw.drawSprite(backBufferGraphics, x, y, 3, whiteDot, whiteDot.getWidth() / 3, frame);
                        }
                    }
                } else if(step == 3) {
                    Image backImage;
                    if((backImage = Core.loadImage(65548)) != null) {
                        backBufferGraphics.drawImage(backImage, 0, 0, 20);
                    }
                } else if(step == 4) {
                    Image backImage;
                    if((backImage = Core.loadImage(65549)) != null) {
                        // Anchor 40 (bottom, right) puts this image in the bottom-right corner.
                        backBufferGraphics.drawImage(backImage, 240, 320, 40);
                    }
                    backBufferGraphics = null;
                } else if(step == 5 && bottomBar == null) {
                    bottomBar = Core.loadImage(65550);
                }
                if(step == 6) {
                    if(iconA == null) {
                        iconA = Core.loadImage(65551);
                    }
                    if(iconB == null) {
                        iconB = Core.loadImage(65552);
                    }
                    if(iconC == null) {
                        iconC = Core.loadImage(65553);
                        return;
                    }
                    break;
                }
                if(step == 7) {
                    if(logoA == null) {
                        logoA = Core.loadImage(65554);
                    }
                    if(logoB == null) {
                        logoB = Core.loadImage(65555);
                    }
                    if(logoC == null) {
                        logoC = Core.loadImage(65556);
                    }
                    if(logoD == null) {
                        logoD = Core.loadImage(65557);
                    }
                    // Header layout: with logoA 30 high and logoC 24 high, logoY is 30 + 8 = 38
                    // and contentTop is 62. logoX leaves a quarter of logoB's width inside the
                    // right edge.
                    logoHeight = logoA.getHeight();
                    logoY = logoHeight + logoC.getHeight() / 3;
                    logoX = 240 - (logoB.getWidth() >> 2);
                    logoTextX = 40;
                    contentTop = logoY + logoC.getHeight();
                    return;
                }
                if(step == 8) {
                    splashImage = Core.loadImage(65538);
                    return;
                }
                if(step == 9) {
                    if(leftSprite == null) {
                        leftSprite = Core.loadImage(65543);
                    }
                    if(rightSprite == null) {
                        rightSprite = Core.loadImage(65544);
                    }
                    if(topSprite == null) {
                        // The language code "en" selects different intro images and is the only
                        // case that loads the two extra sprites.
                        if(Core.getLanguageCode().equals("en")) {
                            topSprite = Core.loadImage(65540);
                        } else {
                            topSprite = Core.loadImage(65536);
                        }
                    }
                    if(extraSpriteA == null) {
                        if(Core.getLanguageCode().equals("en")) {
                            extraSpriteA = Core.loadImage(65541);
                        } else {
                            extraSpriteA = null;
                        }
                    }
                    if(extraSpriteB == null) {
                        if(Core.getLanguageCode().equals("en")) {
                            extraSpriteB = Core.loadImage(65542);
                        } else {
                            extraSpriteB = null;
                        }
                    }
                    if(bannerImage == null) {
                        bannerImage = Core.loadImage(65545);
                    }
                    return;
                }
                break;
            case 5:
                if(step == 0) {
                    if(routeMap == null) {
                        routeMap = new RouteMap(view);
                        routeMap.load(view.trackIndex);
                        return;
                    }
                    break;
                }
                if(step == 1) {
                    GameView.selectedCar = 1;
                    iconIndex = GameView.selectedCar;
                    if(carImages == null) {
                        // One slot more than the table; slot 2 then receives the locked picture,
                        // which iconIndex 2 shows.
                        carImages = new Image[Tables.carImageIds.length + 1];
                        for(int i = 0; i < Tables.carImageIds.length; i++) {
                            carImages[i] = Core.loadImage(Tables.carImageIds[i]);
                        }
                        carImages[2] = Core.loadImage(65569);
                        return;
                    }
                    break;
                }
                if(step == 2) {
                    if(starImage == null) {
                        starImage = Core.loadImage(65562);
                        return;
                    }
                    break;
                }
                if(step == 3 && lockImage == null) {
                    lockImage = Core.loadImage(65565);
                    return;
                }
                break;
            case 6:
                if(step == 0) {
                    if(dialog == null) {
                        dialog = new MessageBox();
                    }
                    menuCursor = 0;
                    updateAwardDialog(menuCursor);
                    // Reset to 4 on each step 0, and replaced by the left arrow's height only
                    // when that image is first loaded.
                    lineHeight = 4;
                    if(arrowLeft == null) {
                        arrowLeft = Core.loadImage(65561);
                        if(arrowLeft != null) {
                            lineHeight = arrowLeft.getHeight();
                        }
                    }
                    if(arrowRight == null) {
                        arrowRight = Core.loadImage(65560);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void updateAwardDialog(int line) {
        if(dialog != null) {
            dialog.close();
        }
        int field = line / 3;
        int medal = line % 3;
        String title = Core.getText(Tables.awardTextIds[field][0]) + ' '
                + Core.getText(Tables.medalTextIds[medal + 1]);
        boolean achieved;
        String content;
        if(achieved = view.achieved[line]) {
            if(field != 0 && field != 1 && field != 2) {
                content = Core.format(Core.getText(134),
                        new String[] {Integer.toString(GameView.bestScores[field][medal])});
            } else {
                content = Core.format(Core.getText(133),
                        new String[] {Integer.toString(GameView.bestScores[field][medal])});
            }
        } else {
            content = Core.format(Core.getText(Tables.awardTextIds[field][1]),
                    new String[] {Integer.toString(GameView.targetScores[field][medal])});
        }
        Image icon;
        if(view.hasMedal(field, medal)) {
            icon = Core.loadImage(Tables.medalImageIds[medal]);
        } else {
            icon = Core.loadImage(Tables.medalImageIds[Tables.medalImageIds.length - 1]);
        }
        if(!achieved && icon == null) {
            title = Core.getText(53);
        }
        dialog.show(title, content, icon, 204, 320 - Core.getSoftkeyHeight() - contentTop);
    }

    /**
     * Group 4 drops only the splash and intro sprites; the back buffer, bottom bar, banner, icons
     * and logos stay loaded. Group 0 closes and drops the dialog and group 6 drops the award
     * dialog and arrows.
     */
    public final void releaseResources(int group) {
        switch(group) {
            case 0:
                isPaused = false;
                if(dialog != null) {
                    dialog.close();
                    dialog = null;
                    return;
                }
                break;
            case 2:
                view.unload();
                return;
            case 4:
                splashImage = null;
                extraSpriteB = null;
                extraSpriteA = null;
                topSprite = null;
                rightSprite = null;
                leftSprite = null;
                return;
            case 5:
                if(routeMap != null) {
                    RouteMap scene = routeMap;
                    // Drops every large array and image of the route map. routeMap is then null,
                    // and step 5.0 of loadResources builds a new one.
                    scene.overlay = null;
                    scene.outlines = null;
                    scene.points = null;
                    scene.segments = null;
                    scene.routes = null;
                    scene.tiles = null;
                    if(scene.popup != null) {
                        scene.popup.close();
                        scene.popup = null;
                    }
                    scene.helpBottom = null;
                    scene.arrowLeft = null;
                    scene.arrowRight = null;
                    scene.helpTop = null;
                    scene.startImage = null;
                    scene.clockImage = null;
                    scene.finishImage = null;
                    scene.routeNames = null;
                    scene.routeInfo = null;
                    routeMap = null;
                }
                carImages = null;
                starImage = null;
                lockImage = null;
                // Keeps the picture index matched to the car for when the images are loaded again.
                iconIndex = GameView.selectedCar;
                return;
            case 6:
                dialog = null;
                arrowLeft = null;
                arrowRight = null;
                menuCursor = 0;
                break;
            default:
                break;
        }
    }

    /**
     * States 22, 26, 27 and 30 report 100; every other state reports 0.
     */
    public static int getStateDelay(int state) {
        switch(state) {
            case 22:
            case 26:
            case 27:
            case 30:
                return 100;
            default:
                return 0;
        }
    }

    /**
     * Stopping the music also clears lastSoundId, so the next updateMusic starts the track again;
     * without a stop the engine is asked to refresh.
     */
    public final void suspend(boolean stopMusic) {
        if(stopMusic) {
            Core.stopMusic();
            lastSoundId = -1;
            return;
        }
        Engine.instance.refresh();
    }

    /**
     * Leaving news states 26 and 27 with id 1 releases the pages; leaving state 30 with id 1 calls
     * check(4) and then cancels the controller.
     */
    public final void handleExit(int state, int currentId) {
        switch(state) {
            case 26:
            case 27:
                if(currentId == 1) {
                    NewsScreen.release();
                    return;
                }
                break;
            case 30:
                if(currentId == 1) {
                    gameMenu.check(4);
                    gameMenu.cancel();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Enabling sets volume 3 only when it was muted, so a set volume is kept; disabling sets 0.
     */
    private static void setVolumeEnabled(boolean enable) {
        int volume = Core.getVolume();
        if(enable) {
            if(volume == 0) {
                volume = 3;
            }
        } else {
            volume = 0;
        }
        Core.setVolume(volume);
    }

    /**
     * Chooses music per state: one shared id for the menu states, the track's own id in state 31
     * unless playState is 1 or 2, and silence for the news, controller and 37 to 42 states. States
     * not listed also get silence.
     */
    private void updateMusic(int state) {
        if(linkOpened && (state == 27 || previousState == 27)) {
            return;
        }
        int sound = -1;
        switch(state) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 22:
            case 65536:
                sound = 589824;
                break;
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 32:
            case 33:
            case 34:
            case 35:
                sound = -1;
                break;
            case 31:
                if(view.playState != 1 && view.playState != 2) {
                    sound = Tables.trackMusicIds[view.trackIndex];
                    break;
                }
                sound = -1;
                break;
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
                sound = -1;
                break;
            default:
                break;
        }
        if(sound == -1) {
            Core.stopMusic();
        } else if(sound != lastSoundId) {
            Core.playMusic(sound, -1);
        }
        lastSoundId = sound;
    }

    /**
     * Three bytes: the language slot and the volume, which the constructor reads back from the
     * first two.
     */
    private void saveSettings() {
        byte[] buffer = new byte[3];
        buffer[0] = (byte) selectedSlot;
        buffer[1] = (byte) Core.getVolume();
        Core.saveRecord("settings", buffer, 1);
    }

    private void saveProgress() {
        if(!cheatActivated) {
            view.save();
        }
    }

    public final void skipFrame() {
        skipPending = true;
    }

    /**
     * Styles 4 and 5 count as popups, which are sized to their content and centred by layoutMenu.
     */
    private static boolean isPopup(MenuList options) {
        if(options.style != 4 && options.style != 5) {
            return false;
        }
        return true;
    }

    /**
     * Decides which slots addItem and its siblings create. Slots not named in a case are visible,
     * and hidden slots are simply not set.
     */
    private boolean isItemVisible(int menu, int slot) {
        switch(menu) {
            case 0:
                if(slot == 6) {
                    return false;
                }
                if(slot == 5) {
                    return newsItemVisible;
                }
                if(slot == 0) {
                    if(gameMenu.getTitle() != null) {
                        return true;
                    }
                    return false;
                }
                if(slot == 9) {
                    return false;
                }
                if(slot != 2 && slot != 3) {
                    break;
                }
                return true;
            case 3:
                if(slot == 0) {
                    return false;
                }
                if(slot == 1) {
                    return true;
                }
                if(slot == 2) {
                    return false;
                }
                if(slot == 3) {
                    if(Core.getLanguages().length > 1) {
                        return true;
                    }
                    return false;
                }
                break;
            case 9:
                if(slot == 2) {
                    return false;
                }
                if(slot == 3) {
                    return true;
                }
                if(slot == 4) {
                    return false;
                }
                if(slot == 1) {
                    if(GameView.gameMode == 1) {
                        return false;
                    }
                    return true;
                }
                break;
            case 12:
                if(slot == 0) {
                    return view.hasSavedGame;
                }
                if(slot == 3) {
                    return true;
                }
                if(slot == 4) {
                    return true;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Language menus are built from the language list, one plain item per language labelled with
     * its first column; menu 7 uses command 31 and menu 8 uses command 27.
     */
    public final void initMenu(int menu, MenuList options, int layoutType, int count, int align) {
        if(menu != 7 && menu != 8) {
            options.setup(layoutType, count, align);
        } else {
            String[][] languages = Core.getLanguages();
            options.setup(layoutType, languages.length, align);
            int command = menu == 7 ? 31 : 27;
            for(int i = 0; i < languages.length; i++) {
                options.setItem(i, MenuList.PLAIN, languages[i][0], null, command);
            }
        }
    }

    /**
     * A renderer replaces the text title; the text is used only when no renderer is given.
     */
    public static void setTitle(MenuList options, String text, ItemRenderer renderer, int align) {
        options.setTitle(renderer == null ? text : null, renderer, align);
    }

    public static void setTitleImage(MenuList options, String text, Image image, int align) {
        options.setTitleImage(image == null ? text : null, image, align);
    }

    public final void setItemFlag(MenuList options, int flag, int slot) {
        options.itemFlags[slot] = flag;
    }

    /**
     * With a renderer the item gets no images and the renderer draws it instead.
     */
    public final void addItem(int menu, MenuList options, int slot, int kind, String label,
            ItemRenderer renderer, Image[] images, int command) {
        if(isItemVisible(menu, slot)) {
            if(renderer != null) {
                options.setItem(slot, kind, label, null, command);
                options.itemRenderers[slot] = renderer;
                return;
            }
            options.setItem(slot, kind, label, images, command);
        }
    }

    public final void addChoiceItem(int menu, MenuList options, int slot, String label,
            ItemRenderer renderer, Image[] images, String[] choices, ItemRenderer valueRenderer,
            Image[] icons, int command) {
        if(isItemVisible(menu, slot)) {
            if((renderer != null) || (valueRenderer != null)) {
                options.setChoiceItem(slot, label, null, choices, null, command);
                // The item is widened to fit the value renderer if that is wider.
                options.itemWidths[slot] = Math.max(options.itemWidths[slot], (valueRenderer != null) ? valueRenderer.getWidth() : 0);
                options.itemRenderers[slot] = renderer;
                options.valueRenderers[slot] = valueRenderer;
                return;
            }
            options.setChoiceItem(slot, label, images, choices, icons, command);
        }
    }

    public final void addRangeItem(int menu, MenuList options, int slot, String label,
            ItemRenderer renderer, Image[] images, int minimum, int maximum, int command) {
        if(isItemVisible(menu, slot)) {
            if(renderer != null) {
                options.setRangeItem(slot, label, null, minimum, maximum, command);
                options.itemRenderers[slot] = renderer;
                return;
            }
            options.setRangeItem(slot, label, images, minimum, maximum, command);
        }
    }

    public static void setMenuStyle(MenuList options, int style) {
        options.setStyle(style);
    }

    /**
     * Non-popup menus fill the screen. A popup is first measured with unlimited height to find its
     * natural width, then measured again at that width. Its visible height is cut to whole rows, 8
     * pixels are added for a frame, and it is centred in the space above the softkeys; for
     * example, 130 pixels with rows of 20 + 5 keep 125.
     */
    public final void layoutMenu(MenuList options) {
        int windowWidth = 240;
        int windowHeight = 320;
        int x = 0;
        int y = 0;
        if(isPopup(options)) {
            final int usableHeight = 320 - Core.getSoftkeyHeight();
            options.measure(240, Integer.MAX_VALUE, true);
            int titleWidth = 0;
            if(!options.hideTitle) {
                titleWidth = Math.max(0, options.titleX + options.titleWidth);
            }
            int itemWidth = 0;
            for(int i = 0; i < options.itemCount; i++) {
                itemWidth = Math.max(itemWidth, options.itemBounds[(i << 2) + 2]);
            }
            int neededWidth = Math.max(titleWidth, options.contentWidth - (options.itemAreaWidth - itemWidth));
            if(options.framed) {
                neededWidth += 8;
            }
            windowWidth = neededWidth;
            options.measure(windowWidth, usableHeight, true);
            int visibleHeight = Math.min(options.listHeight, options.maxListHeight);
            if(options.layoutType == 1) {
                int rowHeight = options.rowHeight + 5;
                visibleHeight = visibleHeight / rowHeight * rowHeight;
            } else if(options.layoutType == 0) {
                int lineSize = options.lineHeight;
                visibleHeight = visibleHeight / lineSize * lineSize;
            }
            int neededHeight = options.totalHeight - (options.listHeight - visibleHeight);
            if(options.framed) {
                neededHeight += 8;
            }
            windowHeight = neededHeight;
            x = 240 - windowWidth >> 1;
            y = usableHeight - windowHeight >> 1;
        }
        options.setBounds(x, y, windowWidth, windowHeight);
    }

    /**
     * The splash, intro and states 6 and 7 hide the softkeys.
     */
    public static boolean showsSoftkeys(int state) {
        switch(state) {
            case 6:
            case 7:
            case 24:
            case 25:
                return false;
            default:
                return true;
        }
    }

    /**
     * Draws the loading screen: background, a hint box while group 2 loads, and a progress bar.
     */
    public final void paintLoading(Graphics graphics, int percent, int group) {
        // Group 4 paints plain white instead of the back buffer.
        if((backBuffer != null) && (group != 4)) {
            graphics.drawImage(backBuffer, 0, 0, 20);
        } else {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
        }
        if((group == 2) && (hintBox != null)) {
            hintBox.paint(graphics, 120, 160, 3);
        }
        graphics.setClip(0, 0, 240, 320);
        // 50 percent fills 110 of the 220 px inside the outline.
        final int progressWidth = percent * 220 / 100;
        graphics.setColor(0);
        graphics.drawRect(6, 294, 228, 11);
        graphics.setColor(16711680);
        graphics.fillRect(8, 296, progressWidth, 8);
    }

    // Fills up to five random wide blocks inside a 120 pixel wide band, keeping their total area below totalArea.
    private void paintNoise(Graphics graphics, int x, int y, int maxAreaWidth, int maxAreaHeight,
            int baseWidth, int totalArea) {
        if(overlayRandom == null) {
            overlayRandom = new Random();
        }
        // Between 0 and 5 blocks. Each is retried until it is wider than one and a half times its
        // height and still fits in the remaining area budget, and is then placed at random inside
        // the band.
        final int blockCount = Math.abs(overlayRandom.nextInt()) % 6;
        int area = 0;
        for(int block = 0; block < blockCount; block++) {
            boolean foundRect = false;
            while(!foundRect) {
                int blockW = Math.abs(overlayRandom.nextInt()) % 120;
                int blockH = Math.abs(overlayRandom.nextInt()) % (maxAreaHeight >> 1);
                int blockArea = blockW * blockH;
                if(blockW > blockH + (blockH >> 1) && area + blockArea < totalArea) {
                    graphics.fillRect(x + Math.abs(overlayRandom.nextInt()) % (120 - blockW),
                            y + Math.abs(overlayRandom.nextInt()) % (maxAreaHeight - blockH), blockW, blockH);
                    area += blockArea;
                    foundRect = true;
                }
            }
        }
    }

    /**
     * keyEvent uses this to drop keys until the slide has finished.
     */
    public final boolean isTransitioning() {
        if(transitionState != 0) {
            return true;
        }
        return false;
    }

    public final void prepareLoading(int group) {
        if(group == 2) {
            // Picks one of four hint texts at random and shows it while group 2 loads, until
            // clearLoading closes it.
            int hintIndex = new Random().nextInt() & 3;
            hintBox = new MessageBox();
            hintBox.show(null, Core.getText(Tables.hintTextIds[hintIndex]), null, 225, 252);
        }
    }

    public final void clearLoading() {
        if(hintBox != null) {
            hintBox.close();
            hintBox = null;
        }
    }

    /**
     * The right bar moves left and the left bar moves right by slideOffset, so both come in from
     * outside the screen during a slide.
     */
    public static void paintHeader(Graphics graphics) {
        if(logoA != null) {
            Draw.drawRightBar(graphics, logoA, logoB, logoX - slideOffset, 0);
        }
        if(logoC != null) {
            Draw.drawLeftBar(graphics, logoC, logoD, logoTextX + slideOffset, logoY);
        }
    }

    public final byte getUnlockedTracks() {
        return view.unlockedTracks;
    }

    public final boolean isDialogPending() {
        return dialogPending;
    }

    public final boolean isSelectedCarUnlocked() {
        return view.isCarUnlocked(GameView.selectedCar);
    }
}
