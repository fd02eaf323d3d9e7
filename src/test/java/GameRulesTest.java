/*
 * Checks the matching, bonus-tile and level-end rules by planting cells on the emptied board while
 * paused, then resuming with FIRE. Board index 11 * 7 + x is column x of row 11, and a block at
 * index 0, in the top row, ends the game once play resumes. Two helpers read the game logic's
 * private counters by reflection. The difficulty one test changes is put back to 0, because
 * playGame starts from whatever the static field holds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the game rests on, on a board set up while the pause menu holds the game. Colour 5
 * never falls at level 1, so no falling block can join a planted group.
 */
public class GameRulesTest extends GameTestBase {

    static int shotsLeft() throws Exception {
        return (Integer) get(GameLogic.class, "shotsLeft");
    }

    /**
     * Shooting a bonus tile sets this above 150; it is 0 by the game over.
     */
    static int flashTimer() throws Exception {
        return (Integer) get(GameLogic.class, "flashTimer");
    }

    @Test
    public void aPairDoesNotClearAndAWildcardJoinsTheGroup() throws Exception {
        playGame();
        byte[] board = pauseOnEmptyBoard();
        board[77] = 5;
        board[78] = 5;
        tap(FIRE);
        // Three steps left bring the cursor onto the pair, and firing changes neither the cells
        // nor the score.
        for (int i = 0; i < 3; i++) {
            tap(LEFT);
        }
        int score = GameLogic.score;
        tap(FIRE);
        assertEquals(score, GameLogic.score);
        assertEquals(5, board[77]);
        assertEquals(5, board[78]);

        pause();
        // 0xB in column 2 makes a group of three with the pair; the first FIRE resumes and the
        // second shoots, for 9 points.
        board[79] = 0xB;
        tap(FIRE);
        tap(FIRE);
        assertEquals(score + 9, GameLogic.score);
        await("the group to clear", () -> board[77] == -1 && board[78] == -1 && board[79] == -1);
        quitLevel();
    }

    /**
     * The top-row block waits for the flash to end; the game's score of 0 then places nowhere.
     */
    @Test
    public void aBonusTileFlashHoldsSpawningAndTheGameOver() throws Exception {
        String[] names = names().clone();
        int[] scores = scores().clone();
        playGame();
        byte[] board = pauseOnEmptyBoard();
        // Shooting the 0xA tile empties its cell and starts the flash.
        board[11 * 7 + 3] = 0xA;
        tap(FIRE);
        tap(FIRE);
        assertTrue(flashTimer() > 150);
        assertEquals(-1, board[11 * 7 + 3]);

        pause();
        board[0] = 1;
        // While the flash stays above 100, play continues and shotsLeft holds, so the top-row
        // block ends the game only after the flash.
        int shots = shotsLeft();
        tap(FIRE);
        await("half the flash", () -> flashTimer() < 100);
        assertEquals(1, state());
        assertEquals(shots, shotsLeft());
        await("game over", () -> state() == 2);
        assertEquals(0, flashTimer());

        await("the main menu", () -> screen() == 0);
        assertEquals(0, GameLogic.score);
        assertArrayEquals(names, names());
        assertArrayEquals(scores, scores());
    }

    /**
     * At Hard the level's first 42 blocks take over 3 s to spawn, time enough to pause in state 0.
     */
    @Test
    public void aBonusTileFiredWhileTheFirstBlocksSpawnHoldsThemUntilTheFlashEnds() throws Exception {
        // UP at the difficulty step picks Hard, and the board is emptied while still in state 0,
        // before the first blocks land.
        tap(FIRE);
        tap(FIRE);
        tap(UP);
        tap(FIRE);
        await("the first blocks", () -> screen() == 4);
        byte[] board = pauseOnEmptyBoard();
        assertEquals(0, state());
        board[11 * 7 + 3] = 0xA;
        tap(FIRE);
        tap(FIRE);
        // dropsLeft holds through the flash, and state 0 lasts until the flash ends.
        int drops = (Integer) get(GameLogic.class, "dropsLeft");
        assertTrue(flashTimer() > 150 && drops > 0);
        await("half the flash", () -> flashTimer() < 100);
        assertEquals(0, state());
        assertEquals(drops, get(GameLogic.class, "dropsLeft"));
        await("play", () -> state() == 1);
        // Difficulty is static, so it is reset for the tests that play at the default.
        quitLevel();
        set(CANVAS, "difficulty", 0);
    }

    @Test
    public void aLevelEndsAfterItsLastBlockCountsItsBonusAndStartsTheNext() throws Exception {
        playGame();
        pause();
        set(GameLogic.class, "shotsLeft", 1);
        // With one shot left, resuming lets the level run out without firing; at level 2, for
        // example, the bonus is 2000 and level 3 opens with 3 * 10 + 100 = 130 shots.
        int level = GameLogic.level;
        int score = GameLogic.score;
        tap(FIRE);
        await("the level bonus", () -> state() == 4);
        assertEquals(1000 * level, GameLogic.bonusPoints);
        await("the next level", () -> state() == 0 && shotsLeft() == (level + 1) * 10 + 100);
        assertEquals(level + 1, GameLogic.level);
        assertEquals(score + 1000 * level, GameLogic.score);
        quitLevel();
    }
}
