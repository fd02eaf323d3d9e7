import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless mode inside the test JVM, on the system class loader,
 * so the tests read the same static state the game runs on. Keys go through the canvas's own
 * handlers; the game loop runs on its own thread, so every check polls with a generous deadline.
 * Each test starts and ends in the main menu.
 */
public abstract class GameTestBase {
    /**
     * Digit keys use their character codes ('2' is 50) and # is 35; -6 opens the pause menu.
     */
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, SOUND = 55, POUND = 35, DOWN = 56, SOFT = -6;
    static final Class<?> CANVAS = DiamondGameCanvas.class;
    /**
     * Static, so user.home is set once per JVM and saves outlive a restart.
     */
    static boolean splashSeen;

    interface Check {
        boolean holds() throws Exception;
    }

    @Before
    public void startInMenu() throws Exception {
        // The MIDlet stays running between tests; it starts again only after a test ends it.
        if (!(MIDletBridge.getCurrentMIDlet() instanceof gogoTowers)) {
            start();
        }
        await("the main menu", () -> screen() == 0);
    }

    /**
     * Starts the MIDlet as the host does, keeping its record store in a folder of this JVM's own.
     */
    static void start() throws Exception {
        if (!splashSeen) {
            // Set before the first start, so the record store files land in a fresh temporary
            // folder.
            System.setProperty("user.home", Files.createTempDirectory("gogoTowers").toString());
        }
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "gogoTowers"});
        await("the splash", () -> screen() == 9);
        splashSeen = true;
        await("the main menu", () -> screen() == 0);
    }

    static void stop() throws Exception {
        DiamondGameCanvas.running = false;
        awaitEnded();
    }

    static void awaitEnded() throws Exception {
        await("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof gogoTowers));
    }

    static void await(String what, Check check) throws Exception {
        // Forty seconds leaves room for the demo idle wait and slow hosts.
        long deadline = System.currentTimeMillis() + 40000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /**
     * Waits out the lock-out after a screen change, during which presses are ignored.
     */
    static void awaitInput() throws Exception {
        await("the screen to take input", () -> (Integer) get(CANVAS, "introTimer") <= 0);
    }

    /**
     * Presses once the screen takes input, holds the key until the game has read it, releases it.
     */
    static void press(int key) throws Exception {
        awaitInput();
        DiamondGameCanvas.pressKey(key);
        // inputReady clears when the game reads the key; releasing earlier could lose the press.
        await("the key to be read", () -> !DiamondGameCanvas.inputReady);
        DiamondGameCanvas.releaseKey(key);
    }

    /**
     * A press, then two changes of the frame count: only a paint, after the step, makes the second.
     */
    static void tap(int key) throws Exception {
        press(key);
        for (int i = 0; i < 2; i++) {
            int frame = (Integer) get(CANVAS, "frameCount");
            await("a paint", () -> (Integer) get(CANVAS, "frameCount") != frame);
        }
    }

    static Object get(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // The fields are static, so there is no receiver.
        return field.get(null);
    }

    static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // Field.set unboxes an Integer into an int field.
        field.set(null, value);
    }

    static int screen() throws Exception {
        return (Integer) get(CANVAS, "screen");
    }

    static int state() throws Exception {
        return (Integer) get(GameLogic.class, "state");
    }

    static byte[] board() throws Exception {
        return (byte[]) get(GameLogic.class, "board");
    }

    static String[] names() throws Exception {
        return (String[]) get(CANVAS, "highScoreNames");
    }

    static int[] scores() throws Exception {
        return (int[]) get(CANVAS, "highScores");
    }

    /**
     * From the main menu: Play Game, the name as it is, the difficulty as it is, then waits for
     * the level's first blocks to land.
     */
    static void playGame() throws Exception {
        tap(FIRE);
        // The second FIRE keeps the name, the third the difficulty.
        tap(FIRE);
        tap(FIRE);
        await("play", () -> screen() == 4 && state() == 1);
    }

    /**
     * Opens the pause menu, which stops the game's updates, so the board can be set up.
     */
    static void pause() throws Exception {
        tap(SOFT);
        await("the pause menu", () -> (Boolean) get(CANVAS, "inMenu"));
    }

    /**
     * Pause, then empties the board and the falling blocks.
     */
    static byte[] pauseOnEmptyBoard() throws Exception {
        pause();
        byte[] board = board();
        // -1 marks an empty cell; this is the array the game itself reads.
        Arrays.fill(board, (byte) -1);
        // -1 marks no falling block.
        Arrays.fill((int[]) get(GameLogic.class, "sprites"), -1);
        return board;
    }

    static void quitLevel() throws Exception {
        pause();
        tap(DOWN);
        tap(DOWN);
        // Quit Level is the third option of the in-game pause menu.
        tap(FIRE);
    }
}
