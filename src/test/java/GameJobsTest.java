/*
 * Drives each main-menu job with key taps and checks the result by reading the canvas's and game
 * logic's static fields through reflection. Each test begins in the main menu by way of the base
 * class, and either returns there or ends the MIDlet, which the next test's setup starts again.
 * The screens seen here are 0 for the main menu, 2 for instructions, 4 for play, 5 for high
 * scores, 6 for name entry, 7 and 11 for the name and difficulty steps before play, 8 for the
 * table after a game, 9 for the splash and 10 for the demo.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * One test for each job of the game, each run from the main menu as a player would.
 */
public class GameJobsTest extends GameTestBase {

    static String ticker() throws Exception {
        return (String) get(CANVAS, "tickerText");
    }

    @Test
    public void startShowsTheSplashThenTheMainMenu() throws Exception {
        // The base class's start sets this only after screen 9 showed, so it holds whichever test
        // launched the MIDlet.
        assertTrue(splashSeen);
        assertEquals(0, screen());
        assertEquals("Press Fire To Play Game", ticker());
        assertTrue(DiamondGameCanvas.spriteSheet > 0 && DiamondGameCanvas.backdropId > 0);
    }

    @Test
    public void mainMenuWrapsAndTheTickerFollows() throws Exception {
        // UP from entry 0 wraps to entry 4, so the menu has five entries, and DOWN from there
        // wraps back to 0.
        tap(UP);
        assertEquals(4, get(CANVAS, "menuIndex"));
        assertEquals("Exit The Game", ticker());
        tap(DOWN);
        assertEquals(0, get(CANVAS, "menuIndex"));
        assertEquals("Press Fire To Play Game", ticker());
        tap(DOWN);
        assertEquals(1, get(CANVAS, "menuIndex"));
        assertEquals("Learn How To Play", ticker());
        tap(UP);
        assertEquals(0, get(CANVAS, "menuIndex"));
    }

    /**
     * The game over comes from a block planted in the top row, with a score that ties an entry of
     * the table, so the new entry goes just below it.
     */
    @Test
    public void playGameMatchesAndEndsInTheHighScoreTable() throws Exception {
        // FIRE passes the name step (7) and reaches the difficulty step (11), where DOWN picks
        // difficulty 1; play then opens at level 3.
        tap(FIRE);
        assertEquals(7, screen());
        tap(FIRE);
        assertEquals(11, screen());
        tap(DOWN);
        assertEquals(1, get(CANVAS, "difficulty"));
        tap(FIRE);
        assertEquals(4, screen());
        assertEquals(3, GameLogic.level);
        await("play", () -> state() == 1);

        byte[] board = pauseOnEmptyBoard();
        // Row 11 of the seven-wide board begins at 11 * 7 = 77, so columns 0 to 3 are indexes 77
        // to 80.
        for (int x = 0; x < 4; x++) {
            board[11 * 7 + x] = 5;
        }
        // The first FIRE takes the pause menu's first entry and resumes; the cursor starts on
        // column 3, so RIGHT then LEFT test both moves and land back on the group.
        tap(FIRE);
        tap(RIGHT);
        assertEquals(4, GameLogic.cursorCol);
        tap(LEFT);
        assertEquals(3, GameLogic.cursorCol);
        tap(FIRE);
        // The four-block group scores 16 at once, but its cells empty later, so the clear is
        // awaited.
        assertEquals(16, GameLogic.score);
        await("the group to clear", () -> board[77] == -1 && board[78] == -1 && board[79] == -1 && board[80] == -1);

        String[] names = names().clone();
        int tie = scores()[3];
        // While paused, the score is made equal to rank 3's and a block goes into the top row, so
        // resuming ends the game with a tying score.
        pause();
        GameLogic.score = tie;
        board[0] = 1;
        tap(FIRE);
        await("the high-score table", () -> screen() == 8);
        // The canvas uses '_' for blanks where the table holds spaces.
        String name = new String((char[]) get(CANVAS, "playerName")).replace('_', ' ');
        assertEquals(4, get(CANVAS, "highlightRank"));
        assertEquals(names[3], names()[3]);
        assertEquals(name, names()[4]);
        assertEquals(tie, scores()[4]);

        // Screen 8 is set just before the table is written, so the record is read until it holds it.
        byte[] saved = new byte[208];
        // Rank 4's record follows the 8-byte player name and four 20-byte records, so it starts at
        // 8 + 80 = 88.
        int offset = 8 + 4 * 20;
        await("the table to be saved", () -> gogoTowers.readSaveData(saved) == 208
                && name.equals(new String(saved, offset, 8, "ISO-8859-1")));
        // The score's low three bytes, little-endian, start at 88 + 8 = 96.
        assertEquals(tie, (saved[offset + 8] & 255) + ((saved[offset + 9] & 255) << 8) + ((saved[offset + 10] & 255) << 16));
        tap(FIRE);
        assertEquals(0, screen());
    }

    @Test
    public void instructionsScrollNoFurtherThanTheLastLine() throws Exception {
        tap(DOWN);
        tap(FIRE);
        assertEquals(2, screen());
        // DOWN is held rather than tapped, so the input lock-out is awaited by hand; the offset
        // climbs to 14 and is still 14 ten frames later.
        awaitInput();
        DiamondGameCanvas.pressKey(DOWN);
        await("the last line", () -> (Integer) get(CANVAS, "scrollOffset") == 14);
        int frames = (Integer) get(CANVAS, "frameCount");
        await("more steps", () -> (Integer) get(CANVAS, "frameCount") > frames + 10);
        assertEquals(14, get(CANVAS, "scrollOffset"));
        DiamondGameCanvas.releaseKey(DOWN);
        tap(FIRE);
        assertEquals(0, screen());
    }

    @Test
    public void highScoresShowTheTableUntilFire() throws Exception {
        // Entry 2 opens the high-score screen.
        tap(DOWN);
        tap(DOWN);
        tap(FIRE);
        assertEquals(5, screen());
        assertEquals("High Scores    Fire To Return To Menu", ticker());
        tap(FIRE);
        assertEquals(0, screen());
    }

    @Test
    public void enterNameEditsLettersAndABlankNameCannotReachOk() throws Exception {
        set(CANVAS, "playerName", "A_______".toCharArray());
        for (int i = 0; i < 3; i++) {
            tap(DOWN);
        }
        tap(FIRE);
        assertEquals(6, screen());
        // The cursor opens on 8, one past the last letter, where FIRE confirms; RIGHT wraps it to
        // 0.
        assertEquals(8, get(CANVAS, "nameCursor"));
        tap(RIGHT);
        assertEquals(0, get(CANVAS, "nameCursor"));
        tap(UP);
        assertEquals("________", new String((char[]) get(CANVAS, "playerName")));
        // With a blank name, LEFT from 0 and RIGHT from 7 both skip 8, and FIRE at 0 stays on
        // screen 6.
        tap(LEFT);
        assertEquals(7, get(CANVAS, "nameCursor"));
        tap(RIGHT);
        assertEquals(0, get(CANVAS, "nameCursor"));
        tap(FIRE);
        assertEquals(6, screen());

        // Once DOWN restores the 'A', LEFT from 0 reaches 8 and FIRE there returns to the menu.
        tap(DOWN);
        assertEquals("A_______", new String((char[]) get(CANVAS, "playerName")));
        tap(LEFT);
        assertEquals(8, get(CANVAS, "nameCursor"));
        tap(FIRE);
        assertEquals(0, screen());
    }

    @Test
    public void exitStopsTheLoopAndEndsTheMidlet() throws Exception {
        tap(UP);
        // press does not wait for paints after the key the way tap does, and an ending MIDlet need
        // not paint.
        press(FIRE);
        awaitEnded();
        assertFalse(DiamondGameCanvas.running);
    }

    @Test
    public void pauseMenuContinuesAndQuitsTheLevelOnlyInAGame() throws Exception {
        // Paused from the main menu there are two entries, and the first resumes on screen 0; in a
        // game, quitLevel takes a third.
        pause();
        assertEquals(2, ((String[]) get(CANVAS, "currentOptions")).length);
        tap(FIRE);
        assertFalse((Boolean) get(CANVAS, "inMenu"));
        assertEquals(0, screen());

        playGame();
        pause();
        assertEquals(3, ((String[]) get(CANVAS, "currentOptions")).length);
        tap(FIRE);
        assertFalse((Boolean) get(CANVAS, "inMenu"));
        assertEquals(4, screen());
        quitLevel();
        assertEquals(0, screen());
    }

    @Test
    public void pauseMenuQuitGameEndsTheProgram() throws Exception {
        pause();
        tap(DOWN);
        press(FIRE);
        awaitEnded();
        assertFalse(DiamondGameCanvas.running);
    }

    @Test
    public void keySevenOrPoundTurnsSoundOffAndOn() throws Exception {
        // SOUND is key code 55, the '7' key, and POUND is 35, '#'; sound is expected on at the
        // start.
        tap(SOUND);
        assertFalse(DiamondGameCanvas.soundEnabled);
        tap(POUND);
        assertTrue(DiamondGameCanvas.soundEnabled);
    }

    /**
     * The demo's fixed seed lays the same blocks each time it runs.
     */
    @Test
    public void idleMenuStartsTheSameDemoAndAKeyReturns() throws Exception {
        byte[][] boards = new byte[2][];
        for (int run = 0; run < 2; run++) {
            // Left idle, the menu starts the demo in game state 3, within the base class's
            // 40-second wait.
            await("the demo", () -> screen() == 10);
            assertEquals(3, state());
            // The board is copied at the same point in each run, once subState reaches 1.
            await("the demo's first blocks", () -> (Integer) get(GameLogic.class, "subState") == 1);
            boards[run] = board().clone();
            tap(DOWN);
            assertEquals(0, screen());
        }
        assertArrayEquals(boards[0], boards[1]);
    }

    /**
     * Save data: the player's name, then ten records of an 8-byte name and a little-endian score.
     */
    @Test
    public void savedTableIsReadBackAtTheNextStart() throws Exception {
        // Each record is an 8-byte name padded with zeros, then a little-endian score; record 2,
        // for example, starts at 48 and holds 68000.
        byte[] data = new byte[208];
        System.arraycopy("SAVED_ME".getBytes("ISO-8859-1"), 0, data, 0, 8);
        for (int i = 0; i < 10; i++) {
            int offset = 8 + i * 20;
            data[offset] = 'N';
            data[offset + 1] = (byte) ('0' + i);
            int score = 70000 - i * 1000;
            for (int b = 0; b < 4; b++) {
                data[offset + 8 + b] = (byte) (score >> (8 * b));
            }
        }
        gogoTowers.writeSaveData(data);
        // Restarting makes the game load the record store again.
        stop();
        start();
        assertEquals("SAVED_ME", new String((char[]) get(CANVAS, "playerName")));
        // The zero padding does not appear in the names read back, and only the first ten entries
        // are compared.
        assertArrayEquals(new String[] {"N0", "N1", "N2", "N3", "N4", "N5", "N6", "N7", "N8", "N9"},
                Arrays.copyOf(names(), 10));
        assertArrayEquals(new int[] {70000, 69000, 68000, 67000, 66000, 65000, 64000, 63000, 62000, 61000},
                scores());
    }
}
