/*
 * Runs a full-screen game shell on its own thread. run() loads scores, font, images and sounds,
 * shows the splash screen, then loops: it calls updateFrame() once per 40 ms of elapsed time and
 * asks gogoTowers to repaint. Key callbacks set static held flags, which the per-screen update
 * methods read and usually clear. setScreen() resets those flags and the per-screen timers and
 * picks the ticker text for the new screen, while paint() draws by the same screen number. The
 * pause menu takes over both update and paint while inMenu is set, and scores plus the player name
 * map to a 208-byte save record.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * DiamondGameCanvas — Main game canvas. Handles the game loop, screen
 * management, menus, and audio.
 */
public class DiamondGameCanvas extends FullCanvas implements SoundListener, Runnable {
    static Thread thread;
    /**
     * Zero until the first elapsedMillis() call, which stores the current clock so every later
     * time counts from that moment.
     */
    static long startTime;
    /**
     * Set only after all loading in run() has finished; paint() returns without drawing until
     * then.
     */
    private static boolean ready;
    /**
     * Cleared by the Exit screen (3) or by the pause menu's quit option; run() then leaves its
     * loop and calls gogoTowers.quit().
     */
    public static boolean running;
    private static DiamondGameCanvas instance;

    private static int stateCounter;
    /**
     * Selected main-menu item, 0..4, indexing both mainMenuItems and mainMenuHints.
     */
    private static int menuIndex;
    /**
     * 0, 1 or 2, chosen on screen 11 and passed to GameLogic.startGame. setScreen does not reset
     * it, so the last choice is kept for the next game.
     */
    private static int difficulty;
    /**
     * Incremented once per paint rather than per logic step; it drives blinking, sprite animation
     * and ticker speed. setScreen resets it when the main menu opens.
     */
    private static int frameCount;
    /**
     * Image handles returned by BitmapFont.addImage. The splash code treats 0 in rocketDogImage
     * and beaverImage as an image that is not there.
     */
    public static int titleImage;
    public static int spriteSheet;
    public static int backdropId;
    public static int rocketDogImage;
    public static int beaverImage;
    /**
     * Eight slots. Editing keeps each slot within '_' and 'A'..'Z', and '_' marks an empty slot
     * that becomes a space when stored in the score table.
     */
    private static char[] playerName = {'M', 'I', 'K', 'E', '_', '_', '_', '_'};
    /**
     * Values 0..7 select a letter of playerName; 8 selects the "ok" box.
     */
    private static int nameCursor;
    /**
     * Set by pressKey and cleared by releaseKey or clearInput. Screens that call clearInput after
     * reading act once per press; the others act on every step while the key stays down.
     */
    static boolean fireHeld;
    static boolean upHeld;
    static boolean downHeld;
    static boolean leftHeld;
    static boolean rightHeld;
    private static int screen;
    /**
     * Set by any key press after the intro delay and cleared by clearInput; most update methods
     * act only while it is set.
     */
    static boolean inputReady;
    /**
     * Set to 500 ms on each screen change and counted down by the run loop. While it is positive
     * pressKey ignores keys, so a press carried over from the previous screen does not act on the
     * new one.
     */
    private static int introTimer;
    private static boolean softRightHeld;
    /**
     * Milliseconds since the current screen began, built from clamped tick deltas; it drives the
     * slide-in animations and the splash and demo timeouts.
     */
    private static int elapsed;
    /**
     * Milliseconds since the last key press or release or screen change. After 10000 on the main
     * menu the demo starts.
     */
    private static int idleTime;
    private static int currentTime;
    /**
     * Index of the first instructionLines entry shown; ranges from 0 to instructionLines.length -
     * 12.
     */
    private static int scrollOffset;
    /**
     * Rank of the score just inserted by addHighScore, or -1; that row blinks on screen 8.
     */
    private static int highlightRank;
    private static boolean softLeftHeld;
    /**
     * Parallel to highScores by rank; the table code reads and writes indices 0..9.
     */
    private static String[] highScoreNames = {"Colin", "Tiger", "Mike", "Seve",
            "Frieda", "Michelle", "Dave", "Julie", "Fred", "Boris", "Davis"};
    private static int[] highScores = {2800, 2600, 2500, 2400, 2300, 2200, 2100,
            2000, 1900, 1800};

    /**
     * True while the pause menu is open; updateFrame and paint then handle only the menu.
     */
    private static boolean inMenu;
    private static int menuCursor;

    /**
     * Index order must match the cases in updatePauseMenu: 0 continues, 1 quits and 2 returns to
     * the main menu.
     */
    private static String[] pauseOptions =
        {"Continue", "Quit Game"};
    private static String[] levelPauseOptions =
        {"Continue", "Quit Game", "Quit Level"};
    private static String[] currentOptions;

    /**
     * Order must match the fire switch in updateMainMenu and the hint at the same index in
     * mainMenuHints.
     */
    private static final String[] mainMenuItems = {
        "Play Game", "Instructions", "High Scores", "Enter Name", "Exit"
    };
    private static final String[] mainMenuHints = {
        "Press Fire To Play Game", "Learn How To Play",
        "View High Score Table", "Enter Player Name", "Exit The Game"
    };
    /**
     * A null entry is a blank line. drawInstructions shows 12 lines at a time, so with 26 entries
     * the scroll offset stops at 14.
     */
    private static final String[] instructionLines = {
        "INSTRUCTIONS", "------------", null,
        "It's raining", "Diamonds", null,
        "Help me collect", "all the diamonds", null,
        "CONTROLS", "--------",
        "Left/Right/Up/Down", "Move me in that", "Direction", null,
        "Fire (or 5)", "will collect", "the diamonds", "that are connected",
        "to the current", "square", null,
        "--------", "# or 7", "toggles sounds", "On/off"
    };

    private static int[] reserved = new int[2];
    /**
     * Read as triples of kind, x and line index, each passed to drawRow with y scrolled like the
     * text.
     */
    private static final int[] drawList = new int[0];
    /**
     * Single-entry ticker arrays. Because cycleIndex changes the ticker only for indices inside
     * the array, cursor moves past 0 on these screens leave the ticker alone.
     */
    private static final String[] highScoresTitle = {
        "High Scores    Fire To Return To Menu"
    };
    private static final String[] instructionsTitle = {
        "Instructions - Press Up/Down To Scroll      Fire To Return To Menu"
    };
    private static final String[] nameEntryHelp = {
        "Up/Down to choose character     Left/Right to move to next character     OK to continue"
    };

    /**
     * Index of the character at the left edge of the ticker; negative values mean leading blank
     * cells.
     */
    private static int tickerOffset;
    private static String tickerText;
    private static String[] activeLines;

    private static final int[] patternTable = {
        0, 1, 2, 1, 0, 1, 2, 1, 3, 4, 3, 1, 3, 4, 3, 1
    };
    /**
     * Four ints per option: source x, y, width and height within spriteSheet. drawDifficultyOption
     * reads them at offsets 0, 4 and 8.
     */
    private static final int[] difficultyLayout = {
        0, 175, 75, 27,
        75, 175, 109, 27,
        0, 203, 75, 27
    };

    /**
     * Toggled by '#' or '7'; when false, playSound returns at once.
     */
    public static boolean soundEnabled;
    public static boolean soundActiveFlag;

    /**
     * Six slots indexed by sound number. loadSounds makes slot 3 share slot 1's object, and play
     * or stop skip any null slot.
     */
    private static Sound[] sounds = new Sound[6];

    /**
     * Stores the instance for the static key handlers and resets the flags; nothing updates or
     * draws until launch() starts the thread.
     */
    public DiamondGameCanvas() {
        instance = this;
        frameCount = 0;
        running = true;
        inMenu = false;
        ready = false;
        soundEnabled = true;
        soundActiveFlag = false;
    }

    public void launch() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Loading happens on the game thread before ready is set, so paint cannot use the font or
     * images early. Ticks are due every 40 ms, and each tick runs delta / 40 logic steps with
     * delta capped at 160, so a stall replays at most four steps. Example: a 100 ms gap gives
     * delta 100 and 2 steps. The leftover 20 ms is dropped, because previousTime moves to the
     * current time.
     */
    public void run() {
        loadScores();
        BitmapFont.init();
        loadImages();
        loadSounds();
        setScreen(9);
        playSound(4, true);

        currentTime = elapsedMillis();
        int previousTime = currentTime;
        int nextTick = currentTime;

        ready = true;

        while (running) {
            currentTime = elapsedMillis();

            if (currentTime >= nextTick) {
                int delta = currentTime - previousTime;
                previousTime = currentTime;
                nextTick = currentTime + 40;

                // The cap keeps a long pause, such as a suspended device, from fast-forwarding
                // timers and game logic.
                if (delta > 160) {
                    delta = 160;
                }
                // elapsed pauses while screen is -1, but idleTime and introTimer always advance.
                if (screen != -1) {
                    elapsed += delta;
                }
                idleTime += delta;
                if (introTimer > 0) {
                    introTimer -= delta;
                }

                // The first tick sees a delta near zero and runs no step, but the repaint below
                // still happens.
                int steps = delta / 40;
                for (int step = 0; step < steps; step++) {
                    updateFrame();
                }
                // One repaint per tick, however many logic steps ran.
                gogoTowers.repaintScreen();
            }
            sleep(1);
        }
        gogoTowers.quit();
    }

    /**
     * Any exception, including interruption, is swallowed so the loop just continues.
     */
    static final void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
    }

    /**
     * The cast to int wraps after about 24.8 days of running, since 2^31 ms is that long.
     */
    static final int elapsedMillis() {
        long now = System.currentTimeMillis();
        if (startTime == 0L) {
            startTime = now;
        }
        return (int)(now - startTime);
    }

    /**
     * GameLogic.onInit runs only after every image handle is set.
     */
    private static final void loadImages() {
        titleImage = BitmapFont.addImage("/n7650/title");
        spriteSheet = BitmapFont.addImage("/n7650/stuff");
        backdropId = BitmapFont.addImage("/n7650/pit");
        rocketDogImage = BitmapFont.addImage("/n7650/rocketDog");
        beaverImage = BitmapFont.addImage("/n7650/beaver");
        GameLogic.onInit();
        System.gc();
    }

    /**
     * One 40 ms logic step. Soft-left opens the pause menu. While the menu is open the current
     * screen does not update, and GameLogic.resume() runs on the step the menu closes.
     */
    static final void updateFrame() {
        if (softLeftHeld && !inMenu) {
            openPauseMenu();
        }
        if (inMenu) {
            updatePauseMenu();
            if (!inMenu) {
                GameLogic.resume();
            }
        } else {
            switch (screen) {
                case 0:
                    updateMainMenu();
                    break;
                case 2:
                    updateInstructions();
                    break;
                case 3:
                    // Screen 3 is the Exit menu choice; clearing running ends the loop on its next
                    // check.
                    running = false;
                    break;
                case 4:
                    updateGame();
                    break;
                case 5:
                    updateHighScores();
                    break;
                case 6:
                    updateNameEntryStart();
                    break;
                case 7:
                    updateNameEntryEdit();
                    break;
                case 8:
                    updateHighScoreView();
                    break;
                case 9:
                    updateSplash();
                    break;
                case 10:
                    updateDemo();
                    break;
                case 11:
                    updateDifficulty();
                    break;
            }
        }
    }

    /**
     * Runs on the UI thread while updates run on the game thread, and both read the same statics
     * without locking. BitmapFont.graphics is set only for the length of this call.
     */
    protected final void paint(Graphics graphics) {
        if (!ready) {
            return;
        }

        frameCount++;
        BitmapFont.graphics = graphics;

        try {
            // The pause menu is painted alone, over whatever the screen last showed, with no
            // ticker or debug overlay.
            if (inMenu) {
                paintPauseMenu();
            } else {
                switch (screen) {
                    case 0:
                        drawMainMenu();
                        break;
                    case 2:
                        drawInstructions();
                        break;
                    case 4:
                        paintGame();
                        break;
                    case 5:
                        paintHighScores();
                        break;
                    case 6:
                        paintNameEntry();
                        break;
                    case 7:
                        paintNameEntryAlt();
                        break;
                    case 8:
                        paintHighScoresHighlight();
                        break;
                    case 9:
                        paintSplash();
                        break;
                    case 10:
                        paintDemo();
                        break;
                    case 11:
                        paintDifficulty();
                        break;
                }

                // drawTicker also advances the scroll, so the ticker's speed follows the paint
                // rate rather than the logic rate.
                drawTicker();

                // The clip is reset to the full 176x208 screen so the debug text is not limited by
                // a clip left from earlier drawing.
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0, 0, 0);
                for (int i = 0; i < gogoTowers.debugLineCount; i++) {
                    graphics.drawString(gogoTowers.debugLines[i], 0, 10 * i, Graphics.TOP | Graphics.LEFT);
                }
            }
        } catch (Exception ex) {
        }

        // Reached even after a drawing exception, because the catch above swallows it.
        BitmapFont.graphics = null;
    }

    /**
     * Clears held flags by keypad key (2/4/5/6/8) and also by game action, so both keypad and
     * navigation keys release. Soft keys return early and skip the game-action
     * mapping.
     */
    static final void releaseKey(int keyCode) {
        // Releases also count as activity, so they postpone the main menu's switch to the demo.
        idleTime = 0;
        switch (keyCode) {
            case -7:
                softRightHeld = false;
                return;
            case -6:
                softLeftHeld = false;
                return;
            case KEY_NUM2:
                upHeld = false;
                break;
            case KEY_NUM4:
                leftHeld = false;
                break;
            case KEY_NUM5:
                fireHeld = false;
                break;
            case KEY_NUM6:
                rightHeld = false;
                break;
            case KEY_NUM8:
                downHeld = false;
                break;
        }
        switch (instance.getGameAction(keyCode)) {
            case UP:
                upHeld = false;
                break;
            case LEFT:
                leftHeld = false;
                break;
            case RIGHT:
                rightHeld = false;
                break;
            case DOWN:
                downHeld = false;
                break;
            case FIRE:
                fireHeld = false;
                break;
        }
    }

    /**
     * Shared by presses and key repeats. Any key resets idleTime even during the intro lockout,
     * but it sets no flags until introTimer reaches zero.
     */
    static final void pressKey(int keyCode) {
        idleTime = 0;
        playSound(0, false);
        if (introTimer > 0) {
            return;
        }
        // Set before the soft-key early returns, so a soft-key press alone lets the pause menu
        // read its held flag.
        inputReady = true;
        switch (keyCode) {
            case -7:
                softRightHeld = true;
                return;
            case -6:
                softLeftHeld = true;
                return;
            case KEY_NUM2:
                upHeld = true;
                break;
            case KEY_NUM4:
                leftHeld = true;
                break;
            case KEY_NUM5:
                fireHeld = true;
                break;
            case KEY_NUM6:
                rightHeld = true;
                break;
            // Key '#' or '7' toggles sound. Turning it back on restarts the in-game sound 1 on
            // screen 4, or sound 4 on any other screen.
            case KEY_POUND:
            case KEY_NUM7:
                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    if (screen == 4) {
                        playSound(1, false);
                    } else {
                        playSound(4, true);
                    }
                } else {
                    stopAllSounds();
                }
                break;
            case KEY_NUM8:
                downHeld = true;
                break;
        }
        // Runs after the keypad switch, so a key that has both a keypad case and a game action
        // just sets the same flag twice.
        switch (instance.getGameAction(keyCode)) {
            case UP:
                upHeld = true;
                break;
            case LEFT:
                leftHeld = true;
                break;
            case RIGHT:
                rightHeld = true;
                break;
            case DOWN:
                downHeld = true;
                break;
            case FIRE:
                fireHeld = true;
                break;
        }
    }

    protected void keyPressed(int keyCode) {
        pressKey(keyCode);
    }

    protected void keyReleased(int keyCode) {
        releaseKey(keyCode);
    }

    /**
     * Repeats count as fresh presses, so a held key keeps moving cursors on screens that clear
     * input every step.
     */
    protected void keyRepeated(int keyCode) {
        pressKey(keyCode);
    }

    /**
     * Callers use this after reading input so that each press acts once; inputReady then stays
     * false until the next press.
     */
    static final void clearInput() {
        inputReady = false;
        fireHeld = false;
        upHeld = false;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
        softRightHeld = false;
        softLeftHeld = false;
    }

    /**
     * Resets all per-screen input, cursors and timers, runs the setup for the new screen, and
     * points the ticker at the first line of that screen's text array. Update methods call it in
     * mid-step, so the rest of their code runs against the new screen's cleared state.
     */
    static final void setScreen(int screenId) {
        clearInput();
        stateCounter = 0;
        menuCursor = 0;
        // This 500 ms window is the key lockout that pressKey checks.
        introTimer = 500;
        elapsed = 0;
        idleTime = 0;
        menuIndex = 0;
        scrollOffset = 0;
        screen = screenId;
        activeLines = null;

        switch (screen) {
            case 0:
                frameCount = 0;
                activeLines = mainMenuHints;
                break;
            case 2:
                activeLines = instructionsTitle;
                break;
            case 4:
                stopSound(4);
                // GameLogic.startGame supplies the ticker lines for the game screen.
                activeLines = GameLogic.startGame(difficulty);
                break;
            case 5:
                activeLines = highScoresTitle;
                break;
            case 6:
            case 7:
                // The cursor starts on the ok slot, so pressing fire at once keeps the current
                // name.
                nameCursor = 8;
                activeLines = nameEntryHelp;
                break;
            case 8:
                activeLines = highScoresTitle;
                // Screen 8 is entered only after addHighScore has inserted a score, so the save
                // happens right after each new entry.
                saveScores();
                break;
            case 9:
                prepareSplash();
                break;
            case 10:
                activeLines = null;
                GameLogic.startDemo();
                break;
            case 11:
                prepareDifficulty();
                activeLines = highScoresTitle;
                break;
        }

        // A null array clears the ticker. setTicker compares by reference, so handing it the same
        // String again keeps its scroll position.
        if (activeLines == null) {
            setTicker((String) null);
        } else {
            setTicker(activeLines[0]);
        }
    }

    /**
     * Wraps value into min..max: anything below min becomes max and anything above max becomes
     * min. Example with 0..4: 5 becomes 0 and -1 becomes 4. When activeLines has an entry at the
     * result, the ticker switches to it, which is how the main-menu hint follows the cursor.
     */
    static final int cycleIndex(int min, int max, int value) {
        if (value < min) {
            value = max;
        }
        if (value > max) {
            value = min;
        }
        if (activeLines != null && value < activeLines.length) {
            setTicker(activeLines[value]);
        }
        return value;
    }

    /**
     * x is the text's centre. When highlighted, two 16 px tiles sweep across the text in opposite
     * directions, and shade picks tile 16..23, changing every 4 frames. Example: width 40 and
     * frameCount 10 give scroll = 40 % 56 - 16 = 24 and shade = 16 + 2 = 18.
     */
    static final void drawHighlightedText(boolean highlight, int x, int y, String text) {
        int textWidth = BitmapFont.getStringWidth(text);
        int textX = x - textWidth / 2 - 1;

        if (highlight) {
            int offsetY = 2;
            int shade = 16 + (frameCount >> 2 & 7);
            int scroll = (frameCount * 4) % (textWidth + 16) - 16;
            drawTile(textX + scroll, y + offsetY, shade);
            drawTile(textX + textWidth - scroll - 16, y + offsetY, shade);
        }

        BitmapFont.drawString(textX, y, text);
    }

    /**
     * The title and each item slide in from the left, offset by half of their remaining time. Item
     * i settles at 300 + 100i ms; for example, item 2 at elapsed 300 sits at 88 - 200 / 2 = -12.
     * The highlight appears only after 1000 ms.
     */
    static final void drawMainMenu() {
        drawBackground();

        int titleX = (176 - BitmapFont.getImageWidth(titleImage)) / 2;
        if (elapsed < 250) {
            titleX -= (250 - elapsed) / 2;
        }
        BitmapFont.drawImage(titleImage, titleX, 0);

        int titleHeight = BitmapFont.getImageHeight(titleImage);
        int lineHeight = 14;

        for (int i = 0; i < mainMenuItems.length; i++) {
            int itemX = 88;
            int threshold = 300 + i * 100;
            if (elapsed < threshold) {
                itemX -= (threshold - elapsed) / 2;
            }
            drawHighlightedText(
                i == menuIndex && elapsed > 1000,
                itemX,
                titleHeight + 2 + i * lineHeight,
                mainMenuItems[i]
            );
        }
    }

    static final void updateMainMenu() {
        gogoTowers.setMode(2);

        if (inputReady) {
            if (downHeld || rightHeld) {
                // Fire on item 0 leads to name entry (7), then to difficulty (11) and then to the
                // game (4).
                menuIndex = cycleIndex(0, mainMenuItems.length - 1, menuIndex + 1);
            }
            if (upHeld || leftHeld) {
                menuIndex = cycleIndex(0, mainMenuItems.length - 1, menuIndex - 1);
            }
            if (fireHeld) {
                switch (menuIndex) {
                    case 0:
                        setScreen(7);
                        break;
                    case 1:
                        setScreen(2);
                        break;
                    case 2:
                        setScreen(5);
                        break;
                    case 3:
                        setScreen(6);
                        break;
                    case 4:
                        setScreen(3);
                        break;
                }
            }
            clearInput();
        }

        // The screen check skips the demo when a fire press on this step already changed screens.
        if (screen == 0 && idleTime > 10000) {
            setScreen(10);
        }
    }

    /**
     * No clearInput here, so a held direction scrolls one line per 40 ms step until the key is
     * released. Fire leaves through setScreen, which clears the flags.
     */
    static final void updateInstructions() {
        if (inputReady) {
            if (downHeld || rightHeld) {
                scrollOffset = Math.min(scrollOffset + 1, instructionLines.length - 12);
            }
            if (upHeld || leftHeld) {
                scrollOffset = Math.max(scrollOffset - 1, 0);
            }
            if (fireHeld) {
                setScreen(0);
            }
        }
    }

    /**
     * Draws 12 lines, 14 px apart, starting at y = 8; blank and out-of-range entries leave gaps.
     */
    static final void drawInstructions() {
        drawBackground();

        for (int i = 0; i < 12; i++) {
            int lineIndex = i + scrollOffset;
            int lineY = 8 + i * 14;
            if (lineIndex < instructionLines.length && instructionLines[lineIndex] != null) {
                BitmapFont.drawCentered(lineY, instructionLines[lineIndex]);
            }
        }

        for (int i = 0; i < drawList.length; i += 3) {
            int kind = drawList[i + 0];
            drawRow(drawList[i + 1], (drawList[i + 2] - scrollOffset) * 14, kind);
        }
    }

    static final void drawRow(int x, int y, int kind) {
        switch (kind) {
            default:
                return;
        }
    }

    /**
     * The highlighted row is hidden on every eighth paint, giving a short blink; -1 matches no
     * row, so nothing blinks.
     */
    private static final void drawHighScores(int highlight) {
        drawBackground();
        BitmapFont.drawCentered(0, "High Scores");

        int startY = 26;
        int rowHeight = 16;
        int nameX = 32;
        int scoreX = 103;
        int blink = frameCount % 8 != 0 ? 1 : 0;

        for (int i = 0; i < 10; i++) {
            int rowY = startY + i * rowHeight;
            if (blink != 0 || i != highlight) {
                BitmapFont.drawString(nameX, rowY, highScoreNames[i]);
                BitmapFont.drawNumber(scoreX, rowY, highScores[i], 6);
            }
        }
    }

    static final void updateHighScores() {
        if (inputReady && fireHeld) {
            setScreen(0);
        }
    }

    static final void paintHighScores() {
        drawHighScores(-1);
    }

    static final void updateHighScoreView() {
        if (inputReady && fireHeld) {
            setScreen(0);
        }
    }

    static final void paintHighScoresHighlight() {
        drawHighScores(highlightRank);
    }

    /**
     * Treats '_' and 'A'..'Z' as a ring of 27. Direction 1 steps forward, and any other direction
     * steps backward at the three special cases. Example: 'Z' with 1 gives '_', and '_' with -1
     * gives 'Z'. Other characters just get direction added, with no wrap.
     */
    static final char shiftLetter(char letter, int direction) {
        if (letter == '_') {
            if (direction == 1) {
                return 'A';
            }
            return 'Z';
        }

        if (letter == 'A') {
            if (direction == 1) {
                return 'B';
            }
            return '_';
        }

        if (letter == 'Z') {
            if (direction == 1) {
                return '_';
            }
            return 'Y';
        }

        return (char)(letter + direction);
    }

    /**
     * True only when all eight slots are '_'.
     */
    private static final boolean isNameBlank() {
        boolean blank = true;
        for (int i = 0; i < playerName.length; i++) {
            blank &= playerName[i] == '_';
        }
        return blank;
    }

    /**
     * nextScreen is the screen to go to when "ok" is chosen. Fire is checked before the cursor
     * moves, so it only confirms when the cursor was already on slot 8. With a blank name the
     * cursor wraps over 0..7 only, so "ok" cannot be reached.
     */
    static final void updateNameEntry(int nextScreen) {
        if (inputReady) {
            // Fire is tested against the cursor before it moves, so one step never both moves the
            // cursor and confirms.
            int maxCursor = isNameBlank() ? 7 : 8;

            if (fireHeld && nameCursor == 8) {
                setScreen(nextScreen);
            }

            if (leftHeld) {
                nameCursor = cycleIndex(0, maxCursor, nameCursor - 1);
            }
            if (rightHeld) {
                nameCursor = cycleIndex(0, maxCursor, nameCursor + 1);
            }

            // Down steps forward through the alphabet and up steps backward, which matches the
            // letter drawn below and above each cell by paintNameEntry.
            if (nameCursor != 8) {
                if (downHeld) {
                    playerName[nameCursor] = shiftLetter(playerName[nameCursor], 1);
                }
                if (upHeld) {
                    playerName[nameCursor] = shiftLetter(playerName[nameCursor], -1);
                }
            }
            // Each press edits once; a held key repeats only through keyRepeated.
            clearInput();
        }
    }

    /**
     * The Play Game route goes on to the difficulty screen after the name.
     */
    static final void updateNameEntryEdit() {
        updateNameEntry(11);
    }

    static final void paintNameEntryAlt() {
        paintNameEntry();
    }

    /**
     * The Enter Name menu item returns to the main menu after the name.
     */
    static final void updateNameEntryStart() {
        updateNameEntry(0);
    }

    /**
     * Lays out eight 13 px cells, centred and then shifted 6 px left: startX = (176 - 104) / 2 - 6
     * = 30. Each cell shows the previous letter above, the current letter in the box and the next
     * letter below. The ok box follows at x = 134.
     */
    static final void paintNameEntry() {
        int cellWidth = 13;
        int highlightColor = 0xFFC0C0C0;
        int shadowColor = 0xFF602020;
        int boxColor = 0xFF802020;
        int boxWidth = cellWidth * 8;
        int startX = (176 - boxWidth) / 2 - 6;
        int boxY = 104;

        drawBackground();
        BitmapFont.drawCentered(10, "Enter Name");
        BitmapFont.fillRect(shadowColor, startX - 1, boxY - 20, boxWidth, 20);
        BitmapFont.fillRect(boxColor, startX - 1, boxY, boxWidth + 1, 16);
        BitmapFont.fillRect(shadowColor, startX - 1, boxY + 16, boxWidth, 16);

        int x = startX;
        int blink = frameCount % 8 != 0 ? 1 : 0;

        for (int i = 0; i < playerName.length; i++) {
            char letter = playerName[i];
            char previous = shiftLetter(letter, -1);
            char next = shiftLetter(letter, 1);

            BitmapFont.drawSmallChar(x, boxY - 18, previous);

            int letterWidth = BitmapFont.getCharWidth(letter);
            int letterOffset = (cellWidth - letterWidth) / 2;

            BitmapFont.drawChar(x + letterOffset, boxY, letter);
            BitmapFont.drawSmallChar(x, boxY + 18, next);

            if (blink != 0 && i == nameCursor) {
                BitmapFont.drawRect(highlightColor, x + letterOffset - 1, boxY, letterWidth + 1, 16);
            }

            x += cellWidth;
        }

        if (!isNameBlank()) {
            if (blink != 0 && 8 == nameCursor) {
                BitmapFont.drawRect(highlightColor, x + 1, boxY + 1, 12, 12);
            }
            BitmapFont.drawSmallString(x + 1, boxY, "ok");
        }
    }

    /**
     * When the game ends, the menu sound restarts and the score goes into the table. A placing
     * score goes to screen 8, which saves the table.
     */
    static final void updateGame() {
        GameLogic.update();
        if (GameLogic.finished) {
            stopAllSounds();
            playSound(4, true);
            if (addHighScore(playerName, GameLogic.score)) {
                setScreen(8);
            } else {
                setScreen(0);
            }
        }
    }

    static final void paintGame() {
        GameLogic.paint();
    }

    /**
     * The demo ends when its game ends or after 20 s; this update reads no keys.
     */
    static final void updateDemo() {
        GameLogic.update();
        if (GameLogic.finished || elapsed > 20000) {
            setScreen(0);
        }
    }

    static final void paintDemo() {
        GameLogic.paint();
    }

    /**
     * Compares by reference. A different String object restarts the scroll at -60, which leaves 60
     * blank cells before the first character.
     */
    static final void setTicker(String text) {
        if (tickerText == text) {
            return;
        }
        tickerText = text;
        tickerOffset = -60;
    }

    /**
     * Fills the bottom row at y = 195 from the left edge until x reaches 176. Indices outside the
     * text and spaces advance by a space width. The offset grows every second paint and restarts
     * after 30 trailing blank cells.
     */
    static final void drawTicker() {
        if (tickerText == null) {
            return;
        }

        int x = 0;
        int step = 0;
        int spaceWidth = BitmapFont.getSmallCharWidth(' ');

        while (x < 176) {
            int charIndex = tickerOffset + step;
            step++;
            if (charIndex < 0 || charIndex >= tickerText.length()) {
                x += spaceWidth;
                continue;
            }

            char letter = tickerText.charAt(charIndex);
            if (letter == ' ') {
                x += spaceWidth;
                continue;
            }

            BitmapFont.drawSmallChar(x, 195, letter);
            x += BitmapFont.getSmallCharWidth(letter);
        }

        if (frameCount % 2 != 0) {
            tickerOffset++;
        }
        if (tickerOffset > tickerText.length() + 30) {
            tickerOffset = -60;
        }
    }

    /**
     * Only the in-game screen 4 offers "Quit Level". Input is cleared so the soft-left press that
     * opened the menu does not also select an option.
     */
    static final void openPauseMenu() {
        switch (screen) {
            case 4:
                currentOptions = levelPauseOptions;
                break;
            default:
                currentOptions = pauseOptions;
                break;
        }
        inMenu = true;
        menuCursor = 0;
        clearInput();
    }

    /**
     * Soft-right closes the menu. Fire or soft-left picks an option: 0 continue, 1 quit the app, 2
     * back to the main menu (only in the 3-option list).
     */
    static final void updatePauseMenu() {
        // A single step can move the cursor and then select, since the moves are applied before
        // fire is checked.
        if (inputReady) {
            int lastIndex = currentOptions.length - 1;

            if (downHeld || rightHeld) {
                menuCursor = cycleIndex(0, lastIndex, menuCursor + 1);
            }
            if (upHeld || leftHeld) {
                menuCursor = cycleIndex(0, lastIndex, menuCursor - 1);
            }
            if (softRightHeld) {
                inMenu = false;
            }
            if (fireHeld || softLeftHeld) {
                GameLogic.resume();
                switch (menuCursor) {
                    case 0:
                        inMenu = false;
                        break;
                    case 1:
                        inMenu = false;
                        // Clearing running makes run() exit its loop and quit the application.
                        running = false;
                        break;
                    case 2:
                        inMenu = false;
                        // setScreen also resets menuCursor and the input, so the main menu starts
                        // fresh.
                        setScreen(0);
                        break;
                }
            }
            clearInput();
        }
    }

    /**
     * Sizes the box to the widest option plus a margin and anchors it at the bottom right.
     * Example: two options give a height of 2 * 14 + 8 = 36 and boxY = 208 - 36 - 1 = 171.
     */
    static final void paintPauseMenu() {
        int maxWidth = 0;
        for (int i = 0; i < currentOptions.length; i++) {
            maxWidth = Math.max(maxWidth, BitmapFont.getStringWidth(currentOptions[i]));
        }

        int boxWidth = maxWidth + 5;
        int boxHeight = currentOptions.length * 14 + 8;
        int boxX = 176 - boxWidth - 4;
        int boxY = 208 - boxHeight - 1;

        BitmapFont.fillRect(0xFF000000, boxX, boxY, boxWidth, boxHeight);
        BitmapFont.drawRect(0xFFFFFFFF, boxX, boxY, boxWidth, boxHeight);

        for (int i = 0; i < currentOptions.length; i++) {
            if (i == menuCursor) {
                BitmapFont.fillRect(0xFF2020C0, boxX + 1, boxY + 4, boxWidth - 2, 15);
            }
            BitmapFont.drawString(boxX + 2, boxY + 4, currentOptions[i]);
            boxY += 14;
        }
    }

    /**
     * Shared backdrop for the menu screens: a flat fill, one falling tile that sways on a sine and
     * wraps every 248 px, and the walking sprites at the bottom.
     */
    static final void drawBackground() {
        BitmapFont.fillBackground(172, 98, 98);
        for (int i = 0; i < 1; i++) {
            GameLogic.drawTileIcon(88 + gogoTowers.sin((frameCount + i * 20) * 12 % 360) / 100 - 8, (frameCount * 2 + i * 99) % 248, i);
        }
        drawTitleSprites();
    }

    /**
     * Copies from the bottom up so that no entry is overwritten before it is moved. Entries
     * from..8 shift down one, and the old row 9 is dropped.
     */
    private static final void shiftScoresDown(int from) {
        for (int i = 9; i > from; i--) {
            highScoreNames[i] = highScoreNames[i - 1];
            highScores[i] = highScores[i - 1];
        }
    }

    /**
     * Slots holding '_' become spaces, so a short name keeps its trailing spaces.
     */
    private static final String charsToName(char[] chars) {
        String name = "";
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c == '_') {
                c = ' ';
            }
            name = name + c;
        }
        return name;
    }

    /**
     * Inserts at the first rank with a strictly lower score, so a tie goes below the existing
     * equal score. Example with the initial table: 2450 first beats 2400 at index 3, so it becomes
     * rank 3 and the rows below shift down.
     */
    private static final boolean addHighScore(char[] chars, int score) {
        boolean added = false;
        highlightRank = -1;

        for (int i = 0; !added && i < 10; i++) {
            if (score > highScores[i]) {
                added = true;
                highlightRank = i;
                shiftScoresDown(i);
                String name = charsToName(chars);
                highScoreNames[i] = name;
                highScores[i] = score;
            }
        }
        return added;
    }

    // Save data: 8 bytes player name, then 10 records of 20 bytes
    // (8 name bytes followed by a little-endian score).
    private static final void loadScores() {
        // The table changes only when exactly 208 bytes come back; otherwise the built-in defaults
        // stay.
        byte[] data = new byte[208];
        if (gogoTowers.readSaveData(data) == data.length) {
            for (int i = 0; i < 8; i++) {
                playerName[i] = (char)data[i];
            }
            for (int i = 0; i < 10; i++) {
                int offset = 8 + i * 20;
                highScoreNames[i] = "";
                for (int j = 0; j < 8; j++) {
                    byte letterByte = data[offset + j];
                    // Zero bytes are padding from saveScores and are skipped, so short names load
                    // back at their own length.
                    if (letterByte != 0) {
                        highScoreNames[i] = highScoreNames[i] + (char)letterByte;
                    }
                }
                int b0 = data[offset + 8 + 0] & 255;
                int b1 = data[offset + 8 + 1] & 255;
                int b2 = data[offset + 8 + 2] & 255;
                int b3 = data[offset + 8 + 3] & 255;
                // Rebuilds the little-endian int. The top byte shifted by 24 restores the sign
                // bit, so any int value round-trips.
                highScores[i] = b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
            }
        }
        System.gc();
    }

    /**
     * Each name is cut to 8 characters, and each character is stored as its low 8 bits. Unused
     * name bytes stay 0.
     */
    private static final void saveScores() {
        byte[] data = new byte[208];
        for (int i = 0; i < 8; i++) {
            data[i] = (byte)playerName[i];
        }
        for (int i = 0; i < 10; i++) {
            int offset = 8 + i * 20;
            for (int j = 0; j < 8; j++) {
                byte letterByte = 0;
                if (highScoreNames[i].length() > j) {
                    letterByte = (byte)highScoreNames[i].charAt(j);
                }
                data[offset + j] = letterByte;
            }
            data[offset + 8 + 0] = (byte)(highScores[i] >> 0 & 255);
            data[offset + 8 + 1] = (byte)(highScores[i] >> 8 & 255);
            data[offset + 8 + 2] = (byte)(highScores[i] >> 16 & 255);
            data[offset + 8 + 3] = (byte)(highScores[i] >> 24 & 255);
        }
        gogoTowers.writeSaveData(data);
    }

    /**
     * With no rocketDog image the splash starts at 3500 ms, skipping the first phase; updateSplash
     * then leaves at 7000.
     */
    private static final void prepareSplash() {
        if (rocketDogImage == 0) {
            elapsed = 3500;
        }
    }

    /**
     * The splash ignores input and ends only on time.
     */
    private static final void updateSplash() {
        if (elapsed > 7000) {
            setScreen(0);
        }
    }

    /**
     * Phases by elapsed time: under 3000 ms the beaver image on a coloured fill, under 6000 ms the
     * rocketDog image (or a red fill without it), then black until updateSplash moves on.
     */
    private static final void paintSplash() {
        if (elapsed < 3000) {
            BitmapFont.fillBackground(246, 7, 10);
            int splashY = (208 - BitmapFont.getImageHeight(beaverImage)) / 2;
            if (beaverImage != 0) {
                BitmapFont.drawImageCentered(beaverImage, splashY);
            }
        } else if (elapsed < 6000) {
            BitmapFont.fillBackground(255, 255, 255);
            if (rocketDogImage == 0) {
                BitmapFont.fillBackground(255, 0, 0);
            } else {
                BitmapFont.drawImageCentered(rocketDogImage, 0);
            }
        } else {
            BitmapFont.fillBackground(0, 0, 0);
        }
    }

    private static final void prepareDifficulty() {
    }

    private static final void updateDifficulty() {
        // Reseeds from the clock on every step, so the seed the game uses is the one set on the
        // step that fire starts it.
        gogoTowers.seedRandom((int)System.currentTimeMillis());
        if (inputReady) {
            if (downHeld || rightHeld) {
                difficulty = cycleIndex(0, 2, difficulty + 1);
            }
            if (upHeld || leftHeld) {
                difficulty = cycleIndex(0, 2, difficulty - 1);
            }
            if (fireHeld) {
                setScreen(4);
            }
            clearInput();
        }
    }

    /**
     * The three options slide in 100 ms apart and read their sprite rectangles from
     * difficultyLayout at offsets 0, 4 and 8.
     */
    private static final void paintDifficulty() {
        drawBackground();
        BitmapFont.drawCentered(0, "Difficulty");
        drawDifficultyOption(0, 52, 0, difficulty == 0, "Easy");
        drawDifficultyOption(4, 104, 100, difficulty == 1, "Medium");
        drawDifficultyOption(8, 156, 200, difficulty == 2, "Hard");
    }

    /**
     * Slides in from the left by half the remaining time of its 500 ms window. Example: delay 100
     * at elapsed 200 gives timeSince 100, so the option is 200 px left of centre.
     */
    private static final void drawDifficultyOption(int layoutIndex, int rowY, int delay, boolean selected, String label) {
        int timeSince = elapsed - delay;
        int srcX = difficultyLayout[layoutIndex];
        int srcY = difficultyLayout[layoutIndex + 1];
        int width = difficultyLayout[layoutIndex + 2];
        int height = difficultyLayout[layoutIndex + 3];
        int optionX = (176 - width) / 2;

        if (timeSince < 500) {
            optionX -= (500 - timeSince) / 2;
        }

        BitmapFont.drawImageClipped(spriteSheet, optionX, rowY - height / 2, srcX, srcY, width, height);

        // The selection marker appears only after 800 ms, once the last option has nearly arrived.
        if (selected && elapsed > 800) {
            drawTile(optionX + width + 4, rowY - 8, 70);
        }
    }

    /**
     * spriteSheet is a grid 16 tiles wide of 16x16 cells. Example: tile 70 gives column 70 & 15 =
     * 6 and row 70 / 16 = 4, so its source is (96, 64).
     */
    public static final void drawTile(int x, int y, int tile) {
        int srcX = (tile & 15) * 16;
        int srcY = tile / 16 * 16;
        BitmapFont.drawImageClipped(spriteSheet, x, y, srcX, srcY, 16, 16);
    }

    /**
     * A figure crosses the bottom of the screen every 108 frames, from x = -20 to 195, cycling
     * tiles 28..31 every 4 frames. Three tiles (18, 19, 20) sway above it at y offsets of 10, 21
     * and 32 px. They are drawn from the top one down so lower tiles cover upper ones.
     */
    private static final void drawTitleSprites() {
        int x = frameCount * 2 % 216 - 20;
        int y = 188;
        int tile = 28 + frameCount / 4 % 4;

        for (int i = 3; i > 0; i--) {
            drawTile(x + 4 + gogoTowers.sin((frameCount + i * 20) * 12 % 360) / 500, y - 16 * i * 2 / 3, 17 + i);
        }
        drawTile(x, y, tile);
    }

    /**
     * Out-of-range indices and null slots are ignored, and exceptions from stop() are swallowed.
     */
    public static final void stopSound(int index) {
        if (index < 0 || index >= 6 || sounds == null) {
            return;
        }
        try {
            if (sounds[index] != null) {
                sounds[index].stop();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Silent when sound is disabled or when the slot is out of range or null; exceptions from
     * play() are swallowed.
     */
    public static final void playSound(int index, boolean loop) {
        if (!soundEnabled) {
            return;
        }
        if (index < 0 || index >= 6 || sounds == null) {
            return;
        }
        try {
            if (sounds[index] != null) {
                sounds[index].play(1);
            }
        } catch (Exception ex) {
        }
    }

    public static final void loadSounds() {
        try {
            sounds[0] = null;
            sounds[1] = createSound("/sounds/beep.ott", 1, 250);
            // Slot 3 shares slot 1's Sound object, so playing or stopping either acts on the same
            // sound.
            sounds[3] = sounds[1];
            sounds[2] = createSound("/sounds/explode.ott", 1, 250);
            sounds[4] = null;
            sounds[5] = createSound("/sounds/heart.ott", 1, 250);
        } catch (Exception ex) {
            gogoTowers.logMessage("S ex " + ex.toString());
        }
    }

    public static final void stopAllSounds() {
        for (int i = 0; i < 6; i++) {
            stopSound(i);
        }
    }

    /**
     * Returns null when the resource cannot be read or the Sound cannot be built; the slot then
     * stays null and playback skips it.
     */
    private static final Sound createSound(String path, int type, int volume) {
        byte[] data = readResource(path);
        if (data == null) {
            return null;
        }

        Sound sound;
        try {
            sound = new Sound(data, type);
            sound.init(data, type);
        } catch (Exception ex) {
            sound = null;
        }
        return sound;
    }

    /**
     * Sets soundActiveFlag on a state-0 event and clears it on state 1 or 3; other states leave it
     * as it was.
     */
    public void soundStateChanged(Sound sound, int state) {
        switch (state) {
            case 0:
                soundActiveFlag = true;
                break;
            case 1:
                soundActiveFlag = false;
                break;
            case 3:
                soundActiveFlag = false;
                break;
        }
    }

    private static final byte[] readResource(String path) {
        byte[] data = null;
        InputStream input = null;
        try {
            // A leading '/' makes this an absolute resource path. Returns null if the resource is
            // missing or reading fails; the input is closed either way.
            input = path.getClass().getResourceAsStream(path);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Copies one byte at a time until read() returns -1 at the end of the stream.
            for (int read = input.read(); read >= 0; read = input.read()) {
                output.write(read);
            }
            data = output.toByteArray();
        } catch (Exception ex) {
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception ex) {
            }
        }
        return data;
    }
}
