/*
 * Runs the game's screen flow from three static entry points that must be called in this order
 * each tick: handleInput() reads Display.keys and decides on a move, update() applies the staged
 * state and runs its entry setup once, then runs that state's per-frame step, and paintState()
 * draws the state and frees sprites marked for release. Moves go through applyTransition(), which
 * picks the next pendingState from currentState alone and frees or flags mainSprite and subSprite.
 * Every field is static and shared with GameState, GameLogic, Renderer, Display and Effects, so
 * the order of writes matters.
 */
import javax.microedition.lcdui.Graphics;

// Drives the screen-to-screen state machine of the game (loading screen, logos,
// title screen, chapter text, level map, ending text and the menu overlay).
// Each state has an update branch and a paint branch in paintState(int, Graphics).
// Transitions stage a pendingState that is applied at the start of the next
// update() tick; state 127 is the menu overlay drawn on top of previousState.
public final class GameStateController {

    /**
     * State whose per-frame branch in update() and paint branch in paintState() run; 0 is the idle
     * state before the first transition, and applyTransition moves it to 1.
     */
    public static byte currentState = 0;
    public static byte previousState = 0;
    /**
     * Zero means no move is waiting; any other value is consumed by the next update(), so two
     * requests in one tick keep only the last.
     */
    public static byte pendingState = 0;

    /**
     * The two sprites loaded by each state's entry branch and drawn by its paint branch; a
     * transition either releases them at once or flags them for release after the next paint.
     */
    public static Sprite mainSprite = null;
    public static Sprite subSprite = null;

    /**
     * When set, paintState releases the matching sprite after drawing, so the frame painted in the
     * tick of the transition can still use it; applyTransition releases unflagged sprites
     * immediately.
     */
    public static boolean releaseMainSpriteLater = false;
    public static boolean releaseSubSpriteLater = false;

    /**
     * Reset on entering states 7 and 8 and incremented once per tick there; on the map it drives
     * the 30-frame glide of the marker.
     */
    public static int frameCounter = 0;

    /**
     * Counts the loading work done, one step per tick in state 1; the loading paint also uses it
     * as the progress frame.
     */
    public static int loadingStep = 0;

    // scrolling text: text id, title text id, first visible row, row count, y offset and speed
    public static int scrollTextId = -1;
    public static int titleTextId = -1;
    /**
     * Index of the first text row passed to Renderer.drawTextBlock; moves by one each time
     * scrollOffset crosses a full line height.
     */
    public static int scrollRow = 0;
    public static int maxScrollRow = 0;
    /**
     * Y position handed to drawTextBlock; moved by scrollSpeed per tick and pulled back by one
     * line height when scrollRow changes.
     */
    public static int scrollOffset = Display.height;
    /**
     * Pixels added to scrollOffset per tick: negative moves text up, positive down, zero holds it.
     */
    public static int scrollSpeed = -1;
    public static boolean showUpArrow = false;
    public static boolean showDownArrow = false;
    /**
     * True until the player first scrolls the chapter text; while true, handleInput keeps the text
     * auto-scrolling at -1.
     */
    public static boolean scrollAtStart = true;
    /**
     * Set on entering the title screen and cleared by the key press that opens menu 0; while false
     * in the overlay over state 5, update spawns effects and the title screen uses its alternate
     * layout.
     */
    public static boolean demoPlayed = false;
    /**
     * When set, entering the title screen opens menu 0 at once, the right soft key is not set to
     * 183 there, and the title is drawn in its alternate layout.
     */
    public static boolean skipIntro = false;

    public static boolean suppressNextDraw = false; // skip one title screen paint after a transition

    /**
     * Advances one tick: first applies a staged state and runs its one-time entry branch, then
     * runs the per-frame branch of whatever state is now current. Some entry branches return early
     * and skip the per-frame step for that tick.
     */
    public static final void update() {
        if (pendingState != 0) {
            previousState = currentState;
            currentState = pendingState;
            pendingState = 0;
            // Restarting ticks lets the logo screens time themselves (more than 22 ticks) and
            // delays the blinking title hint from the moment each state begins.
            Display.ticks = 0;

            // Replay mode plays GameState.replayLevel from book 0; otherwise the current level and
            // its levelGroup are used.
            int levelIndex = GameState.replayMode ? GameState.replayLevel : GameState.currentLevel;
            byte levelBook = GameState.replayMode ? 0 : GameState.levelGroup;

            // Soft key ids read back by handleInput: 172 lets the select keys leave states 7 and
            // 8, 177 and 183 gate the right soft key menus; -1 clears the key.
            if (currentState == 7 || currentState == 8) {
                GameLogic.leftSoftKey = 172;
            } else {
                GameLogic.leftSoftKey = -1;
            }

            if (currentState == 5 && !skipIntro) {
                GameLogic.rightSoftKey = 183;
            } else if (currentState == 9 || currentState == 8) {
                GameLogic.rightSoftKey = 177;
            } else {
                GameLogic.rightSoftKey = -1;
            }

            // Entry setup: each state loads the sprites its paint branch expects and resets the
            // counters its per-frame branch reads.
            switch (currentState) {
                case 1: // loading screen
                    loadingStep = 0;
                    Renderer.reset();
                    Sprite.resetCache();
                    Sprite.init();
                    Renderer.initFonts();
                    Renderer.initText();
                    mainSprite = Sprite.load(9);
                    subSprite = Sprite.load(10);
                    break;
                case 2:
                    mainSprite = Sprite.load(20);
                    if (mainSprite != null) mainSprite.setFrame(1);
                    break;
                case 3:
                    mainSprite = Sprite.load(20);
                    if (mainSprite != null) mainSprite.setFrame(0);
                    break;
                case 4:
                    // The return skips the per-frame switch, so state 4's own requestTransition
                    // runs only after the overlay hands control back to state 4.
                    openMenu(18);
                    return;
                case 5: // title screen
                    mainSprite = Sprite.load(30);
                    subSprite = Sprite.load(9);
                    // Marks the title as shown; handleInput clears it again when a key opens menu
                    // 0.
                    demoPlayed = true;
                    if (skipIntro) openMenu(0);
                    break;
                case 6: // level loading
                    mainSprite = Sprite.load(9);
                    subSprite = Sprite.load(10);
                    GameState.loadLevel(levelBook, levelIndex);
                    Effects.clear();
                    break;
                case 7: // chapter text
                    Display.keys = 0;
                    // A negative level index, as after a new game sets currentLevel to -1, falls
                    // back to chapter 0; otherwise column 4 of the level's info row is its
                    // chapter. For chapter 2 the picture is sprite 36, the text id 334 and the
                    // title id 324.
                    byte chapter = levelIndex < 0 ? 0 : GameState.levelInfo[levelIndex][4];
                    mainSprite = Sprite.load(34 + chapter);
                    if (mainSprite != null) mainSprite.setFrame(0);
                    Display.ticks = 0;
                    subSprite = Sprite.load(16);
                    scrollTextId = 332 + chapter;
                    titleTextId = 322 + chapter;
                    scrollRow = 0;
                    // Line count of the text wrapped to the screen width less 40 pixels, which the
                    // scroll logic uses to know where the text ends.
                    maxScrollRow = Renderer.countLines(scrollTextId, Display.width - 40);
                    // 177 is the scrollTo value of the chapter screen, so the text starts at the
                    // lower edge of its window and scrolls up.
                    scrollOffset = 177;
                    scrollSpeed = -1;
                    scrollAtStart = true;
                    frameCounter = 0;
                    break;
                case 8: // level map
                    // Levels with index 18 or more (levelIndex + 1 >= 19) belong to the second
                    // map, which uses sprite 14 instead of 13; paintLevelPath makes the same
                    // split.
                    mainSprite = levelIndex + 1 >= 19 ? Sprite.load(14) : Sprite.load(13);
                    subSprite = Sprite.load(16);
                    if (mainSprite != null) mainSprite.setFrame(0);
                    frameCounter = 0;
                    Effects.clear();
                    break;
                case 9: // ending text
                    mainSprite = Sprite.load(9);
                    if (mainSprite != null) mainSprite.setFrame(0);
                    Display.ticks = 0;
                    scrollTextId = 343;
                    scrollRow = 0;
                    maxScrollRow = Renderer.countLines(scrollTextId, Display.width - 40);
                    // The ending text starts one line above the bottom edge and scrolls up to the
                    // end.
                    scrollOffset = Display.height - Renderer.LINE_HEIGHT;
                    scrollAtStart = true;
                    break;
                case 10: // map loading
                    mainSprite = Sprite.load(9);
                    subSprite = Sprite.load(10);
                    // Loads book 3 entry 2 for the second map or entry 1 for the first, split by
                    // the same index 18 boundary as state 8.
                    GameState.loadLevel(3, levelIndex + 1 >= 19 ? 2 : 1);
                    Effects.clear();
                    break;
            }
        }

        // -- per-frame update of the current state --
        switch (currentState) {
            case 1:
                // Loading is split into one step per tick so the loading screen, whose progress
                // frame follows loadingStep, is repainted between steps. Step 5 leaves the state.
                if (loadingStep == 0) {
                    Resources.init();
                    Config.init();
                    Tutorial.init();
                    Palette.init();
                    Display.refresh();
                } else if (loadingStep == 1) {
                    GameState.init();
                    GameLogic.initialize();
                    GameLogic.update();
                } else if (loadingStep == 2) {
                    Renderer.loadFonts();
                    Renderer.loadText();
                } else if (loadingStep == 3) {
                    Renderer.loadProgress(true);
                } else if (loadingStep == 4) {
                    Renderer.fontsReady = true;
                    Renderer.textReady = true;
                } else if (loadingStep == 5) {
                    // Step 5 only stages state 2; the increment below still runs, so the counter
                    // ends at 6.
                    requestTransition();
                }
                loadingStep++;
                return;
            case 2:
                // Each logo stays up for 23 ticks counted from entry, since Display.ticks was
                // reset by the transition.
                if (Display.ticks > 22) requestTransition();
                return;
            case 3:
                if (Display.ticks > 22) requestTransition();
                return;
            case 4:
                requestTransition();
                return;
            case 5:
                // wait for key
                return;
            case 6:
            case 10:
                // Loads the level a piece at a time; the loading paint shows loadProgress, and
                // reaching 6 ends the state through applyTransition.
                GameState.loadNext();
                if (GameState.loadProgress >= 6) {
                    requestTransition();
                    return;
                }
                break;
            case 7:
            case 9:
                frameCounter++;
                // Chapter text scrolls inside a window from y 160 to 177; the ending text uses the
                // whole screen plus one line above.
                int scrollFrom = currentState == 7 ? 160 : -Renderer.LINE_HEIGHT;
                int scrollTo = currentState == 7 ? 177 : Display.height;
                // Number of whole lines the window spans; for example, with a line height of 12
                // the chapter window gives (177 - 160) / 12 = 1.
                int scrollStep = (scrollTo - scrollFrom) / Renderer.LINE_HEIGHT;
                // The ending text ignores input and always scrolls up one pixel per tick.
                if (currentState == 9) scrollSpeed = -1;
                scrollOffset += scrollSpeed;
                showDownArrow = true;
                showUpArrow = true;
                // The end of the text is reached either when scrollRow sits scrollStep + 2 rows
                // before the last line or the text is no taller than the window; e.g. 10 lines
                // with scrollStep 1 end at row 7.
                if ((scrollRow == maxScrollRow - scrollStep - 2 || maxScrollRow <= scrollStep) && scrollOffset <= scrollFrom - Renderer.LINE_HEIGHT) {
                    showDownArrow = false;
                }
                // Up arrow shows only when there is something above: the offset has left its start
                // of 177 or rows have been scrolled off.
                if (scrollOffset >= 177 && scrollRow <= 0) {
                    showUpArrow = false;
                }

                if (scrollSpeed < 0) { // advance to the next row
                    // Once the offset falls a full line below scrollFrom, the next row becomes the
                    // first one drawn and the offset is raised by one line, so scrollOffset stays
                    // near scrollFrom while scrollRow counts lines passed.
                    if (scrollOffset < scrollFrom - Renderer.LINE_HEIGHT) {
                        // Chapter text stops at its end by pinning the offset and returning; the
                        // ending never pins, so its rows keep advancing until the check below
                        // leaves the state.
                        if ((scrollRow == maxScrollRow - scrollStep - 2 || maxScrollRow <= scrollStep) && currentState != 9) {
                            scrollOffset = scrollFrom - Renderer.LINE_HEIGHT;
                            return;
                        } else {
                            scrollOffset += Renderer.LINE_HEIGHT;
                            scrollRow++;
                        }
                    }
                }
                if (scrollSpeed > 0) { // go back to the previous row
                    // Scrolling back mirrors the forward case: above row 0 a row is restored and
                    // the offset lowered by one line, while at row 0 the offset is only clamped to
                    // scrollTo.
                    if (scrollOffset > scrollFrom) {
                        if (scrollRow <= 0) {
                            if (scrollOffset > scrollTo) {
                                scrollOffset = scrollTo;
                                return;
                            }
                        } else {
                            scrollOffset -= Renderer.LINE_HEIGHT;
                            scrollRow--;
                        }
                    }
                }
                // The ending leaves for the title once every row has scrolled past.
                if (currentState == 9 && scrollRow >= maxScrollRow) {
                    requestTransition();
                    return;
                }
                break;
            case 8:
                Effects.update();
                frameCounter++;
                return;
            // Menu overlay: effects and menu logic keep running while paintState draws the
            // underlying state beneath the menu.
            case 127:
                Effects.update();
                GameLogic.update();
                // Over the title after a key press (demoPlayed false), two effects spawn every
                // tick at x 10 and x width - 10, y 85; the shift binds after the subtraction, so
                // (width - 10) << 8 is passed like 2560 = 10 << 8.
                if (previousState == 5 && !demoPlayed) {
                    Effects.spawn(70, 1, 2560, 21760);
                    Effects.spawn(70, 1, Display.width - 10 << 8, 21760);
                }
                break;
        }
    }

    /**
     * Draws one state by number; the overlay state 127 calls it recursively with previousState to
     * draw what lies underneath. Deferred sprite releases happen here, after drawing.
     */
    public static final void paintState(int state, Graphics graphics) {
        switch (state) {
            case 1:
            case 6:
            case 10:
                Display.resetClip(graphics);
                graphics.setColor(13089414);
                graphics.fillRect(0, 0, Display.width, Display.height);
                // The progress frame comes from loadingStep on the loading screen and from
                // loadProgress in the level-loading states; frame progress - 1 is drawn.
                int progress = currentState == 1 ? loadingStep : GameState.loadProgress;
                int yPosition = 0;
                if (mainSprite != null) {
                    // The picture sits two thirds of its height above the centre, with the loading
                    // text 12 pixels under it and the progress bar 12 more below.
                    yPosition = Display.centerY - mainSprite.getHeight() * 2 / 3;
                } else {
                    yPosition = Display.centerY;
                }
                if (mainSprite != null) mainSprite.draw(Display.centerX - mainSprite.getWidth() / 2, yPosition, graphics);
                if (mainSprite != null) yPosition += mainSprite.getHeight() + 12;
                Renderer.drawText(graphics, 163, Display.centerX, yPosition, 1);
                // With loadProgress 3 the bar shows frame 2.
                if (subSprite != null) subSprite.setFrame(progress - 1);
                if (subSprite != null) subSprite.draw(Display.centerX - subSprite.getMaxWidth() / 2, yPosition + 12, graphics);
                break;
            case 2:
                Display.resetClip(graphics);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, Display.width, Display.height);
                if (mainSprite != null) mainSprite.draw(Display.centerX - mainSprite.getWidth() / 2, Display.centerY - mainSprite.getHeight() / 2, graphics);
                break;
            case 3:
                Display.resetClip(graphics);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, Display.width, Display.height);
                if (mainSprite != null) mainSprite.draw(Display.centerX - mainSprite.getWidth() / 2, Display.centerY - mainSprite.getHeight() / 2 - 4, graphics);
                break;
            case 4:
                Display.resetClip(graphics);
                graphics.setColor(13089414);
                graphics.fillRect(0, 0, Display.width, Display.height);
                break;
            case 5:
                // Set by menu choices 1, 2 and 6, so exactly one state-5 paint is skipped while
                // currentState still holds the restored title state before the staged move takes
                // effect.
                if (suppressNextDraw) {
                    suppressNextDraw = false;
                    break;
                }
                paintTitleScreen(graphics);
                break;
            case 7:
                paintChapterText(graphics);
                break;
            case 8:
                paintLevelPath(graphics);
                Effects.draw(graphics, 1);
                break;
            case 9:
                paintEnding(graphics);
                break;
            case 127:
                // While the menu logic is in mode 1 past its first frame and its current node is
                // of any kind other than 5 or 10, this branch paints nothing at all.
                if (GameLogic.frameCounter > 1 && GameLogic.mode == 1 && GameLogic.nodeKind[GameLogic.currentAction] != 5 && GameLogic.nodeKind[GameLogic.currentAction] != 10) {
                    break;
                }
                // The state underneath is painted first and the menu and soft keys over it.
                paintState(previousState, graphics);
                GameLogic.render(graphics);
                GameLogic.renderSoftKeys(graphics);
                break;
        }

        // release the sprites flagged by the last transition
        if (releaseSubSpriteLater && subSprite != null) {
            subSprite = Sprite.release(subSprite);
            releaseSubSpriteLater = false;
        }
        if (releaseMainSpriteLater && mainSprite != null) {
            mainSprite = Sprite.release(mainSprite);
            releaseMainSpriteLater = false;
        }
    }

    // ending text screen: centered picture with scrolling text
    private static void paintEnding(Graphics graphics) {
        Display.resetClip(graphics);
        graphics.setColor(13089414);
        graphics.fillRect(0, 0, Display.width, Display.height);
        if (mainSprite != null) mainSprite.draw(Display.centerX - mainSprite.getWidth() / 2, Display.centerY - mainSprite.getHeight() / 2, graphics);
        // Text is drawn centred with an area width of screen minus 40 and the text's y at
        // scrollOffset; the bottom strip is then refilled so the soft keys stay readable.
        Renderer.drawTextBlock(graphics, scrollTextId, scrollRow, Display.centerX, scrollOffset, Display.width - 40, Display.height + 26, 1);
        Display.resetClip(graphics);
        graphics.setColor(13089414);
        graphics.fillRect(0, Display.height - 12 - 2, Display.width, Display.height); // partial bottom mask
        GameLogic.renderSoftKeys(graphics);
    }

    // chapter text screen: picture, title and scrolling text with up/down arrows
    private static void paintChapterText(Graphics graphics) {
        Display.resetClip(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Display.width, Display.height);
        // The text is drawn first and the black bands are painted over it, so only text inside the
        // window between y 160 and 190 stays visible; the picture and title are drawn on top
        // afterwards.
        Renderer.drawTextBlock(graphics, scrollTextId, scrollRow, 20, scrollOffset, Display.width - 40, 56, 4);
        Display.resetClip(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 147, Display.width, 13);
        graphics.fillRect(0, 190, Display.width, Display.height);
        if (mainSprite != null) mainSprite.draw(Display.centerX - mainSprite.getWidth() / 2, 16, graphics);
        Renderer.drawText(graphics, titleTextId, Display.centerX, 2, 1);
        if (showUpArrow) {
            if (subSprite != null) subSprite.setFrame(31);
            // Arrow frames 31 and 32 sit just above y 160 and at y 194, framing the text window.
            if (subSprite != null) subSprite.draw(Display.centerX - subSprite.getWidth() / 2, 160 - subSprite.getHeight() - 4, graphics);
        }
        if (showDownArrow) {
            if (subSprite != null) subSprite.setFrame(32);
            if (subSprite != null) subSprite.draw(Display.centerX - subSprite.getWidth() / 2, 194, graphics);
        }
        GameLogic.renderSoftKeys(graphics);
    }

    // level map: the chapter's level nodes and a marker moving on to the next level
    private static void paintLevelPath(Graphics graphics) {
        Display.resetClip(graphics);
        graphics.setColor(4946574);
        graphics.fillRect(0, 0, Display.width, Display.height);
        GameState.drawBackground(graphics, 29, 0);

        int levelIndex = GameState.replayMode ? GameState.replayLevel : GameState.currentLevel;
        // The second map numbers its nodes from level 19, so lastIdx is the marker's node on the
        // shown map; e.g. level 20 gives node 1 of 92, level 5 gives node 5 of 19. A value below 0
        // starts the marker at node 0.
        int lastIdx = levelIndex + 1 >= 19 ? levelIndex - 19 : levelIndex;
        int nodeCount = levelIndex + 1 >= 19 ? 92 : 19;
        int mapSpriteY = levelIndex + 1 >= 19 ? 0 : -40;
        if (levelIndex + 1 >= 19) mapSpriteY += 3;

        // The marker moves from node lastIdx to node lastIdx + 1.
        int currentX = GameState.mapNodes[lastIdx < 0 ? 0 : lastIdx].x;
        int currentY = GameState.mapNodes[lastIdx < 0 ? 0 : lastIdx].y;
        // Keeps the current node within 52 pixels of the bottom: on a 208-pixel screen a node at y
        // 180 gives scrollY 24, and the map, nodes and marker all shift up by that much.
        int scrollY = currentY > Display.height - 52 ? currentY - (Display.height - 52) : 0;
        mapSpriteY -= scrollY;
        currentY -= scrollY;

        if (mainSprite != null) mainSprite.draw(0, mapSpriteY, graphics);
        for (int node = 0; node < nodeCount; node++) {
            int level = levelIndex + 1 >= 19 ? 19 + node : node;
            // Levels whose info column 3 is not -1 use frame 36 ahead of the marker and 40 at or
            // behind it; other levels use 38 and 39.
            if (GameState.levelInfo[level][3] != -1) {
                if (subSprite != null) subSprite.setFrame(lastIdx < node ? 36 : 40);
            } else {
                if (subSprite != null) subSprite.setFrame(lastIdx < node ? 38 : 39);
            }
            if (subSprite != null) subSprite.draw(GameState.mapNodes[node].x, GameState.mapNodes[node].y - scrollY, graphics);
        }

        // Direction from the current node to the next, built from unscrolled y and x differences;
        // the angle picks an arrow frame and the offset where the arrow and its trail start.
        int angle = Renderer.angle(currentY - GameState.mapNodes[lastIdx + 1].y + scrollY, -(currentX - GameState.mapNodes[lastIdx + 1].x));
        int dir = 37;
        int offsetX = 0;
        int offsetY = 0;

        // Each 30 to 90 degree sector maps to an arrow frame; angles below 30 or from 330 up keep
        // frame 37 with offset (0, 20).
        if (angle >= 30 && angle < 60) {
            dir = 42;
        } else if (angle >= 60 && angle < 120) {
            dir = 41;
        } else if (angle >= 120 && angle < 150) {
            dir = 43;
        } else if (angle >= 150 && angle < 210) {
            dir = 37;
        } else if (angle >= 210 && angle < 240) {
            dir = 42;
        } else if (angle >= 240 && angle < 300) {
            dir = 44;
        } else if (angle >= 300 && angle < 330) {
            dir = 43;
        }

        if (dir == 41) {
            offsetX = -20;
            offsetY = 0;
        } else if (dir == 43) {
            offsetX = -15;
            offsetY = 15;
        } else if (dir == 37) {
            offsetX = 0;
            offsetY = 20;
        } else if (dir == 42) {
            offsetX = 15;
            offsetY = 15;
        } else if (dir == 44) {
            offsetX = 20;
            offsetY = 0;
        }

        int currentYInterpolated;
        int currentXInterpolated;
        // Glides the marker over 30 frames: at frameCounter 15 it is halfway, e.g. from x 40 to x
        // 100 gives 40 + 15 * 60 / 30 = 70; from 30 on it stays on the next node.
        if (frameCounter >= 30) {
            currentXInterpolated = GameState.mapNodes[lastIdx + 1].x;
            currentYInterpolated = GameState.mapNodes[lastIdx + 1].y - scrollY;
        } else {
            currentXInterpolated = currentX + frameCounter * (GameState.mapNodes[lastIdx + 1].x - currentX) / 30;
            currentYInterpolated = currentY + frameCounter * (GameState.mapNodes[lastIdx + 1].y - scrollY - currentY) / 30;
        }

        int textX = currentXInterpolated;
        int textY = currentYInterpolated + 40;
        // Keeps a 60-pixel half-width label on screen, and moves it above the marker when 26
        // pixels under it would not fit.
        if (textX - 60 < 0) {
            textX = 60;
        } else if (textX + 60 > Display.width) {
            textX = Display.width - 60;
        }
        if (textY + 26 > Display.height) {
            textY = currentYInterpolated - 26 - 10;
        }

        Display.resetClip(graphics);
        // Two lines in one palette colour and one offset line in the next colour form the trail,
        // and the colours cycle with Display.ticks.
        graphics.setColor(Palette.colors[Display.ticks % Palette.colors.length]);
        graphics.drawLine(currentXInterpolated + offsetX - 1,
                         currentYInterpolated + offsetY - 1,
                         currentXInterpolated - 1,
                         currentYInterpolated - 1);
        graphics.drawLine(currentXInterpolated + offsetX - 1,
                         currentYInterpolated + offsetY,
                         currentXInterpolated - 1,
                         currentYInterpolated);
        graphics.setColor(Palette.colors[(Display.ticks + 1) % Palette.colors.length]);
        graphics.drawLine(currentXInterpolated + offsetX,
                         currentYInterpolated + offsetY,
                         currentXInterpolated,
                         currentYInterpolated);

        if (subSprite != null) subSprite.setFrame(dir);
        if (subSprite != null) subSprite.draw(currentXInterpolated + offsetX, currentYInterpolated + offsetY, graphics);

        // Coordinates are passed shifted left by 8, like the other Effects calls; one effect is
        // spawned on every paint of the map.
        Effects.spawnWithFlags(60, 1, currentXInterpolated << 8, currentYInterpolated << 8, 1);

        // Label text is indexed by the next level, 211 + levelIndex + 1.
        Renderer.drawText(graphics, 211 + levelIndex + 1, textX, textY, 1);

        GameLogic.renderSoftKeys(graphics);
    }

    // title screen: border tiles, logo pieces and the blinking key hint
    private static void paintTitleScreen(Graphics graphics) {
        Display.refresh();
        Display.resetClip(graphics);
        graphics.setColor(13089414);
        graphics.fillRect(0, 0, Display.width, Display.height);
        GameState.drawBackground(graphics, 28, 0);

        int dx = 0;
        // Frame 30 is tiled along the bottom edge and frame 29 along the top; the top tile height
        // is kept in tileH for placing the corner pieces.
        GameLogic.arrowSprites.setFrame(30);
        int tileW = GameLogic.arrowSprites.getWidth();
        int tileH = GameLogic.arrowSprites.getHeight();
        while (dx < Display.width) {
            GameLogic.arrowSprites.draw(dx, Display.height - tileH, graphics);
            dx += tileW;
        }

        GameLogic.arrowSprites.setFrame(29);
        tileW = GameLogic.arrowSprites.getWidth();
        tileH = GameLogic.arrowSprites.getHeight();
        for (dx = 0; dx < Display.width; dx += tileW) {
            GameLogic.arrowSprites.draw(dx, 0, graphics);
        }

        // The alternate layout shows a single full picture (main frame 1) with the logo at the
        // top; the normal layout places corner frames 5, 4, 3 and 2 between the tile rows plus two
        // logo frames.
        if ((currentState == 127 && !demoPlayed) || skipIntro) {
            if (mainSprite != null) mainSprite.setFrame(1);
            if (mainSprite != null) mainSprite.draw(0, 0, graphics);
            if (subSprite != null) subSprite.setFrame(0);
            if (subSprite != null) subSprite.draw(Display.centerX - subSprite.getWidth() / 2, 2, graphics);
        } else {
            if (mainSprite != null) mainSprite.setFrame(5);
            if (mainSprite != null) mainSprite.draw(0, tileH, graphics);
            if (mainSprite != null) mainSprite.setFrame(4);
            if (mainSprite != null) mainSprite.draw(Display.width - mainSprite.getWidth(), tileH, graphics);

            if (mainSprite != null) mainSprite.setFrame(3);
            if (mainSprite != null) mainSprite.draw(0, Display.height - tileH - mainSprite.getHeight(), graphics);
            if (mainSprite != null) mainSprite.setFrame(2);
            if (mainSprite != null) mainSprite.draw(Display.width - mainSprite.getWidth(), Display.height - tileH - mainSprite.getHeight(), graphics);

            if (subSprite != null) subSprite.setFrame(0);
            if (subSprite != null) subSprite.draw(Display.centerX - subSprite.getWidth() / 2, Display.height / 3 - subSprite.getHeight() / 2, graphics);
            if (subSprite != null) subSprite.setFrame(1);
            if (subSprite != null) subSprite.draw(Display.centerX - subSprite.getWidth() / 2, Display.height - subSprite.getHeight() - 4, graphics);

            // After the first 22 ticks the hint shows on 6 of every 8 ticks.
            if (Display.ticks > 22 && Display.ticks % 8 < 6) {
                Renderer.drawText(graphics, 1, Display.centerX, Display.height - 70, 1); // blinking hint text
            }
        }
        GameLogic.renderSoftKeys(graphics);
    }

    /**
     * Maps Display.keys to actions for the current state; it only stages moves through
     * pendingState, openMenu or applyTransition, which update() applies on its next call.
     */
    public static final void handleInput() {
        switch (currentState) {
            case 1:
                // loading, no input
                return;
            case 5:
                // While input is locked the title ignores keys; otherwise bits 0x400 and 0x800
                // open menus 13 and 14, 0x2000 opens 15 only when the right soft key is 183, and
                // any other fresh press opens menu 0.
                if (Display.inputLocked) break;
                if ((Display.keys & 0x400) > 0) {
                    GameLogic.activateItem(4);
                    openMenu(13);
                } else if ((Display.keys & 0x800) > 0) {
                    GameLogic.activateItem(5);
                    openMenu(14);
                } else if ((Display.keys & 0x2000) > 0) {
                    if (GameLogic.rightSoftKey == 183) {
                        openMenu(15);
                        break;
                    }
                } else if (Display.keys != 0 && !Display.keyHeld && !Display.keyConsumed) {
                    demoPlayed = false;
                    openMenu(0);
                }
                return;
            case 7:
                scrollSpeed = scrollAtStart ? -1 : 0; // auto-scroll until a key is pressed
                // Up and down keys set a fixed speed of 6 pixels per tick; afterwards a call
                // without them sets the speed back to 0, so the text stops.
                if ((Display.keys & 2) > 0) {
                    scrollSpeed = 6; // up
                    scrollAtStart = false;
                    return;
                } else if ((Display.keys & 8) > 0) {
                    scrollSpeed = -6; // down
                    scrollAtStart = false;
                    return;
                } else if ((Display.keys & 1) > 0 || (Display.keys & 0x1000) > 0) {
                    if (GameLogic.leftSoftKey == 172) {
                        requestTransition();
                        return;
                    } else {
                        break;
                    }
                } else if ((Display.keys & 0x400) > 0) {
                    GameLogic.activateItem(4);
                    openMenu(13);
                    return;
                } else if ((Display.keys & 0x800) > 0) {
                    GameLogic.activateItem(5);
                    openMenu(14);
                    return;
                }
                break;
            case 8:
                // On the map bit 1 or 0x1000 starts the level; the right soft key opens menu 22
                // only while it is 177.
                if (Display.inputLocked) break;
                if ((Display.keys & 1) > 0 || (Display.keys & 0x1000) > 0) {
                    GameLogic.hintActive = false;
                    requestTransition();
                } else if ((Display.keys & 0x2000) > 0) {
                    if (GameLogic.rightSoftKey == 177) {
                        openMenu(22);
                        break;
                    }
                } else if ((Display.keys & 0x400) > 0) {
                    GameLogic.activateItem(4);
                    openMenu(13);
                } else if ((Display.keys & 0x800) > 0) {
                    GameLogic.activateItem(5);
                    openMenu(14);
                }
                return;
            case 9:
                if (Display.inputLocked) break;
                if ((Display.keys & 0x2000) > 0) {
                    if (GameLogic.rightSoftKey == 177) {
                        GameLogic.historyDepth = 0;
                        // Stages the overlay directly and selects item 9 rather than going through
                        // openMenu, after clearing the menu history depth.
                        pendingState = 127;
                        GameLogic.selectItem(9);
                        break;
                    }
                } else if ((Display.keys & 0x400) > 0) {
                    GameLogic.activateItem(4);
                    openMenu(13);
                } else if ((Display.keys & 0x800) > 0) {
                    GameLogic.activateItem(5);
                    openMenu(14);
                }
                return;
            case 127:
                // menu overlay
                GameLogic.processKeys();
                break;
        }
    }

    /**
     * Moves on from the current state; in the overlay this passes 127, which matches no menu
     * outcome, so the overlay just returns to previousState.
     */
    public static final void requestTransition() {
        applyTransition(currentState);
    }

    /**
     * Picks the next state from currentState; the argument only matters in the overlay, where it
     * selects the menu outcome. After the switch every sprite that is not flagged for deferred
     * release is freed at once unless the outcome keeps them.
     */
    public static final void applyTransition(int transition) {
        boolean keepSprites = false;
        switch (currentState) {
            case 0:
                pendingState = 1;
                break;
            case 1:
                releaseMainSpriteLater = true;
                releaseSubSpriteLater = true;
                pendingState = 2;
                break;
            case 2:
                releaseMainSpriteLater = true;
                pendingState = 3;
                break;
            case 3:
                releaseMainSpriteLater = true;
                pendingState = 4;
                break;
            case 4:
                pendingState = 5;
                break;
            case 6:
                releaseSubSpriteLater = true;
                releaseMainSpriteLater = true;
                Display.setMode(3);
                break;
            case 7:
                int levelIndex = GameState.replayMode ? GameState.replayLevel : GameState.currentLevel;
                // Level 110 is followed by the ending text; any other level by the map for the
                // next level.
                if (levelIndex == 110) {
                    pendingState = 9;
                } else {
                    pendingState = 10;
                }
                break;
            case 8:
                // The level is started and progress saved before beginPlay stages the
                // level-loading state 6.
                GameState.startLevel();
                Renderer.saveProgress();
                beginPlay();
                break;
            case 9:
                pendingState = 5;
                releaseMainSpriteLater = true;
                GameLogic.hintActive = false;
                Renderer.setProgress(0);
                break;
            case 10:
                releaseSubSpriteLater = true;
                releaseMainSpriteLater = true;
                pendingState = 8;
                break;
            case 127:
                // The underlying state is restored directly, not staged, so its entry branch does
                // not run again and the loaded sprites remain.
                currentState = previousState;
                switch (transition) {
                    // Outcome 0 resumes the state under the menu, restoring the soft keys its
                    // entry set and keeping both sprites.
                    case 0:
                        if (currentState == 7 || currentState == 8) {
                            GameLogic.leftSoftKey = 172;
                        } else {
                            GameLogic.leftSoftKey = -1;
                        }
                        if (currentState == 5) {
                            GameLogic.rightSoftKey = 183;
                            demoPlayed = true;
                        } else if (currentState == 9 || currentState == 8) {
                            GameLogic.rightSoftKey = 177;
                        } else {
                            GameLogic.rightSoftKey = -1;
                        }
                        keepSprites = true;
                        break;
                    // Outcome 1 starts a new game: level -1 makes the chapter text show chapter 0
                    // before play.
                    case 1:
                        GameState.replayMode = false;
                        releaseSubSpriteLater = releaseMainSpriteLater = true;
                        Renderer.resetProgress();
                        GameState.currentLevel = -1;
                        Display.setMode(2);
                        pendingState = 7;
                        suppressNextDraw = true;
                        break;
                    // Outcome 2 loads saved progress and goes straight to level loading.
                    case 2:
                        releaseSubSpriteLater = releaseMainSpriteLater = true;
                        GameState.replayMode = false;
                        Renderer.loadProgress(true);
                        beginPlay();
                        suppressNextDraw = true;
                        break;
                    // Outcome 4 returns to the title, deferring release of the sprites the map or
                    // ending loaded.
                    case 4:
                        pendingState = 5;
                        if (previousState == 8) {
                            releaseSubSpriteLater = releaseMainSpriteLater = true;
                        }
                        if (previousState == 9) {
                            releaseMainSpriteLater = true;
                        }
                        break;
                    // Outcome 5 starts level 0 of group 1 without the chapter text.
                    case 5:
                        GameState.currentLevel = 0;
                        GameState.levelGroup = 1;
                        beginPlay();
                        break;
                    // Outcome 6 replays the current level: replayLevel keeps its index and replay
                    // mode makes update load it from book 0.
                    case 6:
                        releaseSubSpriteLater = releaseMainSpriteLater = true;
                        GameState.replayMode = true;
                        GameState.replayLevel = GameState.currentLevel;
                        // The chosen level starts afresh, not as the level that was left in play.
                        GameState.reset();
                        GameState.levelGroup = 0;
                        beginPlay();
                        suppressNextDraw = true;
                        break;
                }
                break;
        }
        // Sprites not flagged for deferred release are freed now, so the next state's entry branch
        // loads its own.
        if (!releaseSubSpriteLater && subSprite != null && !keepSprites) {
            subSprite = Sprite.release(subSprite);
        }
        if (!releaseMainSpriteLater && mainSprite != null && !keepSprites) {
            mainSprite = Sprite.release(mainSprite);
        }
        // Clearing the keys stops the press that caused the move from acting again in the next
        // state.
        Display.keys = 0;
    }

    /**
     * Stages the overlay state and starts the menu action for menuId in the same call, so the menu
     * is ready when update() switches to 127.
     */
    private static void openMenu(int menuId) {
        pendingState = 127;
        GameLogic.startAction(menuId);
    }

    /**
     * Both the map and the menu outcomes use this to reach level loading.
     */
    public static final void beginPlay() {
        pendingState = 6;
        Display.setMode(2);
    }
}
