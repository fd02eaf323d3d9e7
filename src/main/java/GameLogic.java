/**
 * A tile-matching game with falling blocks, run as a state machine through two entry points:
 * update() advances the logic and counts each call as 40 ms on clock, and paint() draws the
 * current state and resets sinceTick. setState() resets the clock and runs the setup for the state
 * it enters, so startGame() or startDemo() has to run before either entry point. The board is a 7
 * by 12 byte grid of tile codes, and falling blocks are packed ints in sprites that move and land
 * on the board only while painting. Matches are found by flood-filling a scratch copy with
 * wraparound at the edges, and drawing repaints only the tiles flagged in an 11 by 13 grid that
 * has a one-tile border around the board.
 */
public class GameLogic
{
    static boolean pendingReset = false;
    
/*  STATES: 
 *  0: start of a level: spawn the first blocks, then go to state 1.
 *  1: play: the remaining blocks drop while the player matches them. Goes to state 4 when the level is done, or to state 2 when the top row fills.
 *  2: game over.
 *  3: attract mode: a level played automatically.
 *  4: level bonus: count the bonus into the score, then go to state 0.
 */
    static boolean finished;
    /**
     * Runs 0 to 7, advancing every second draw, and is the frame shown for wildcard tiles, which
     * makes them cycle.
     */
    private static int animFrame;
    /**
     * Runs 0 to 2 with each draw and picks one of three selector frames for vanishing cells.
     */
    private static int pulse;
    private static int state;
    private static int tick;     // frame count, incremented on each draw
    private static int slowTick; // update count
    /**
     * updateSprites multiplies this by fallSpeed, so a block moves by the updates that passed
     * since the last draw.
     */
    private static int sinceTick; // updates since the last draw
    private static int clock;       // milliseconds since the last state change
    private static int bonusDeadline; // clock time at which the level ends after the last spawn
    private static int cooldown;      // countdown until the next attract-mode action
    /**
     * While it is non-zero, spawning pauses and checkLevelEnd returns early.
     */
    private static int flashTimer;   // index for the flash. 199 and counts down to zero for the full sequence time
    private static int idleCounter;  // updates since the last warning sound
    private static boolean canBonus; // if true, bonus blocks may appear
    public static int score;          //Total points
    public static int bonusPoints;    // level bonus still to be counted
    public static int level;          // level ID
    public static int startLevel;
    /**
     * 11 screen columns by 13 rows of 16-pixel tiles, indexed col + row * 11. Columns 1 to 7 and
     * rows 0 to 11 show the board, and the rest is border.
     */
    private static byte[] dirtyTiles = new byte[13 * 11]; // array flag with values of zero if the tiles haven't changed

    /**
     * Cell codes are colours from 0 up to colorRange - 1, 0xA for a bonus tile, 0xB for a
     * wildcard, or low nibble 0xC with a frame countdown in the high nibble for a vanishing cell.
     */
    private static byte[] board = new byte[7 * 12]; // 12 rows by 7 columns, -1 for an empty cell
    /**
     * countMatch overwrites each visited cell with 0xC, and those are the cells tryMatch removes.
     */
    private static byte[] scratch = new byte[7 * 12];  //stores cells for matching current column/row
    /**
     * Indexed by screen column, so board column x sits at x + 1. redraw blinks every column that
     * is flagged.
     */
    private static boolean[] columnActive = new boolean[11];

    /**
     * Counts the blocks spawned in state 0. shotsLeft counts the blocks spawned during play and is
     * the "blocks left" figure on screen.
     */
    private static int dropsLeft; //	number of blocks still to be spawn
    private static int colorRange; // number of colours a random tile can take
    private static int initialShots; // number of blocks to be spawn initially (dropsLeft must reach zero before spawning stops)
    private static int shotsLeft; // number of blocks still to be spawn
    private static char[] digitBuffer = new char[10];
    public static boolean needsRedraw;
    public static int cursorCol; // x is the column and 0 is the left.
    public static int cursorRow; // y is the line and 0 is the top.
    /**
     * Recounted on each draw by updateSprites, and updateSpawn waits for it to reach zero.
     */
    private static int spriteCount;
    /**
     * Pixels a block falls per update: 16, one full row, while a level is filled, and 2 during
     * play.
     */
    private static int fallSpeed;
    /**
     * Updates between spawns during play.
     */
    private static int dropInterval;
    /**
     * Taken modulo 7 to fill columns left to right, row by row.
     */
    private static int spawnSlot;
    /**
     * Each entry packs x << 24, y << 8 and the tile type into one int. The value -1 marks a free
     * slot.
     */
    private static int[] sprites = new int[7 * 12];
    /**
     * 6 slots of 6 ints each: id, x, y, value, phase and lifetime. An id of 0 marks a free slot.
     */
    private static int[] particles = new int[6 * 6];
    /**
     * Allows only one highlight particle at a time and is cleared when that particle ends.
     */
    private static boolean effectActive;
    private static int subState; // 0=spawn, 1 = drop
    private static boolean cursorMode; // used for the auto-playing game intro (attract mode)

    public static final void onInit() {
    }

    static final String[] startGame(int startValue) {
        finished = false;
        tick = 0;
        slowTick = 0;
        // setState(0) runs initLevel, which adds one to level, so the first level played is
        // startValue * 2 + 1. For example, startValue 1 gives level 3.
        startLevel = startValue * 2;
        level = startLevel;
        score = 0;
        
        setState(0);
        return null;
    }

    final static void update() {
        slowTick++;
        sinceTick++;
        clock += 40;
        if(cooldown > 0)
            cooldown -= 40;
        
        switch (state) {
            case 0:
                updateSpawn(false);
                break;
            case 1:
                advanceDrop(false);
                break;
            case 2:
                updateFinish();
                break;
            case 3:
                updateIntro();
                break;
            case 4:
                updateBonus();
                break;
        }

    }

    final static void paint() {
        tick++;
        // For example, tick 5 gives frame 2, and the frame changes every second draw.
        animFrame = (tick >> 1) & 0x7;
        pulse = tick % 3;

        switch (state) {
            case 0:
                drawPlay();
                break;
            case 1:
                drawAnimated();
                break;
            case 2:
                drawGameOverScreen();
                break;
            case 3:
                drawIntro();
                break;
            case 4:
                drawBonus();
                break;

        }
        // Reset after drawing, so the next draw moves sprites only by the updates that came after
        // this one.
        sinceTick = 0;
    }

    final static void setState(int newState) {
        state = newState;
        sinceTick = 0;
        clock = 0;

        // The ticker and any pending input are cleared, so a key pressed in the previous state
        // does not act in the new one.
        DiamondGameCanvas.setTicker((String) null);
        DiamondGameCanvas.clearInput();

        switch (state) {
            case 0:
            case 3:
                // Attract mode builds its level the same way as normal play.
                initLevel();
                break;
            case 1:
                initPlay();
                break;
            case 2:
                initGameOver();
                break;
            case 4:
                initBonus();
                break;
        }

        System.gc();
    }

    private final static void initLevel() {
        // Numbers for a level that becomes 1 here: shotsLeft 110, dropsLeft 14 (two rows),
        // colorRange 3. From level 4 on, colorRange is 4, and from level 5 on, dropsLeft stays at
        // 42, six rows.
        level++;
        spawnSlot = 0;
        shotsLeft = level * 10 + 100;
        initialShots = shotsLeft;
        dropsLeft = Math.min(6, 1 + level) * 7;
        colorRange = Math.min(4, 3 + level / 4);
        canBonus = true;
        flashTimer = 0;
        idleCounter = 0;
        fallSpeed = 16;
        dropInterval = 2;
        cursorCol = 3;
        cursorRow = 11;

        for (int i = 0; i < board.length; i++) {
            // 0xFF is the byte -1, which marks an empty cell.
            board[i] = (byte) 0xFF;
        }
        for (int i = 0; i < columnActive.length; i++) {
            columnActive[i] = false;
        }
        effectActive = false;
        
        clearSprites();
        clearParticles();

        markAllDirty();
    }

    private final static void drawPlay() {
        redraw();

        updateSprites();
        drawCursor();
        // For the first 2 seconds a level banner slides in. dw grows from 0 to 10 over the first
        // second, so at clock 500 the number is drawn at x 141 and the label at x 20. The band is
        // then marked dirty so the next redraw erases it.
        if (clock < 2000) {
            int dy = 99;
            int dw = 10;
            if (clock < 1000){
                dw = dw * clock / 1000;
            }
            drawBigScore(Math.min(99, level), 176 - dw * 7, dy, false);
            BitmapFont.drawImageClipped(DiamondGameCanvas.spriteSheet, dw * 4, dy, 0, SCREEN_LEVEL_START_Y, SCREEN_LEVEL_START_W, SCREEN_LEVEL_START_H);
            markDirty(0, dy, 176, SCREEN_LEVEL_START_H);
        }
    }

    /**
     * 
     * @param demoMode true in attract mode: no input is read and the state is not changed
     * @return true if updateSpawn should continue the next tick.
     */
    private final static boolean updateSpawn(boolean demoMode) {
        // Turns false only once all opening blocks have spawned, at least one second has passed
        // and no sprite is still falling. Attract mode relies on this because it does not change
        // state itself.
        boolean keepGoing = true;
        updateFlash();

        if (!demoMode) {
            handleInput();
        }
        
        if (dropsLeft > 0) {
            // Spawn a new block every two ticks, if not flashing
            if (flashTimer == 0 && (slowTick % 2) == 0)
            {
                // Each opening block falls 16 pixels per update, one full row.
                spawnTile();
                dropsLeft--;
            }
        } else if (clock > 1000 && spriteCount == 0) { // There are no more blocks to spawn, wait for the blocks to finish dropping
            // spriteCount is refreshed only while painting, so this switch waits for a draw that
            // saw no sprite still falling.
            keepGoing = false;

            if (!demoMode) {
                setState(1);
            }
        }

        // Runs in this phase as well, so blocks whose support was cleared fall right away.
        settleBoard();

        return keepGoing;
    }
    
    private final static void spawnTile() {
        int randomType = randomTile();
        // Maps the slot to a board column, so slot 9 gives column 2 at x 32. This x is
        // board-relative, and drawing adds 16 for the border.
        int x = ((spawnSlot % 7) * 16);
        spawnSlot++;
        addSprite(x, 0 /* y */, randomType);
    }
    
    private final static void initPlay() {
        markAllDirty();
        effectActive = false;
        flashTimer = 0;
        idleCounter = 0;
        canBonus = true;
        fallSpeed = 2;
        // Level 1 gives 18 updates between spawns, and from level 4 on it is 12.
        dropInterval = Math.max(12, 20 - level * 2);
    }

    /* Count the bonus flash down, in state 0 and in state 1 */
    private final static void updateFlash() {
        // Starting from 199, the sound replays at 180, 160 and every 20 steps down to 20, and it
        // stops at 0. That is about 8 seconds at 40 ms per update.
        if (flashTimer > 0) {
            flashTimer--;
            if (flashTimer == 0) {
                DiamondGameCanvas.stopSound(3);
            } else if ((flashTimer % 20) == 0) {
                DiamondGameCanvas.playSound(3, false);
            }
        }
    }

    private final static void drawAnimated() {
        redraw();

        updateSprites();
        drawCursor();
        updateParticles();
    }

    private final static void drawCursor() {
        // Visible on 8 of every 16 draws. The cell is marked dirty on every draw so the blink is
        // erased again.
        if ((tick & 0xF) > 0x7)
            BitmapFont.drawImageClipped(DiamondGameCanvas.spriteSheet, cursorCol * 16 + 16, cursorRow * 16 + 0, 0, SCREEN_CURSOR_Y, SCREEN_CURSOR_W, SCREEN_CURSOR_H);
        markDirtyCell(cursorCol, cursorRow);
    }

    private final static void advanceDrop(boolean demoMode) {
        // Counts updates since the last warning sound. updateColumns resets it.
        idleCounter++;
        updateFlash();

        if (!demoMode) {
            handleInput();
        }

        // if there are still blocks to fall
        if (flashTimer == 0 && shotsLeft > 0) {
            // spawn a new block in sync with animation
            if ((slowTick % dropInterval) == 0) {
                shotsLeft--;
                spawnTile();
                if (shotsLeft == 0) {
                    // Once the last block has spawned, play goes on for 5 more seconds before the
                    // level can end.
                    bonusDeadline = clock + 5000;
                }
            }
        }

        // The order matters: blocks settle first, then the row 1 warning is refreshed, and only
        // then does checkLevelEnd look at row 0.
        settleBoard();
        trySpawnEffect();
        updateColumns();

        checkLevelEnd();
    }

    /* Handle player input: move the cursor and match at it */
    private final static void handleInput() {
        if (DiamondGameCanvas.inputReady) {
            // The old cursor cell is marked first so the cursor is erased there if it moves.
            markDirtyCell(cursorCol, cursorRow);
            if (DiamondGameCanvas.fireHeld) {
                // Fire is handled before any move, so a match uses the cursor position from before
                // this input.
                resolveMatch();
            }
            boolean dirty = false;
            if (DiamondGameCanvas.downHeld) {
                cursorRow++;
                // The cursor wraps at every edge of the 7 by 12 board.
                if (cursorRow == 12) {
                    cursorRow = 0;
                }
                dirty = true;
            }
            if (DiamondGameCanvas.upHeld) {
                cursorRow--;
                if (cursorRow == -1) {
                    cursorRow = 11;
                }
                dirty = true;
            }
            if (DiamondGameCanvas.leftHeld) {
                cursorCol--;
                if (cursorCol == -1) {
                    cursorCol = 6;
                }
                dirty = true;
            }
            if (DiamondGameCanvas.rightHeld) {
                cursorCol++;
                if (cursorCol == 7) {
                    cursorCol = 0;
                }
                dirty = true;
            }
            DiamondGameCanvas.clearInput();
            if(dirty) {
                markDirtyCell(cursorCol, cursorRow);
            }

        }
    }
    
    private final static void resolveMatch() {
        int matched = tryMatch();
        if (matched > 0) {
            // Points grow with the square of the group size, so a 4-cell group scores 16.
            int gains = matched * matched;

            score = Math.min(99999, score + gains);
            // The score particle starts at the cursor's pixel position plus the 16-pixel border
            // and lasts 50 draws.
            addParticle(1, cursorCol * 16 + 16, cursorRow * 16, gains, 0, 50);
            DiamondGameCanvas.playSound(2, false);
        }
    }

    private final static int randomTile() {
        // Rolls 0 to 4 (5%) give a wildcard. Rolls 5 to 10 (6%) give a bonus tile while canBonus
        // holds, and otherwise fall through to a colour from 0 to colorRange - 1.
        int roll = gogoTowers.nextRandom(100);
        int type;
        if (roll < 5) {
            type = 0xB;
        } else if (roll <= 10 && canBonus) {
            type = 0xA;
        } else {
            type = gogoTowers.nextRandom(colorRange);
        }

        return type;
    }

    private final static void checkLevelEnd() {
        // No level end or game over is checked while the bonus flash counts down.
        if (flashTimer != 0) {
            return;
        }

        // Finishing the level takes priority, so a full top row after the 5-second deadline still
        // leads to the bonus.
        if (shotsLeft == 0 && bonusDeadline <= clock) {
            setState(4);
        } else {
            // game over if any column is full
            for (int x = 0; x < 7; x++) {
                // Any occupied cell in row 0 ends the game. settleBoard never moves row 0, so
                // nothing there can drop away.
                if (board[x] != (byte) 0xFF) {
                    setState(2);
                    break;
                }

            }
        }
    }

    private final static void updateColumns() {
        boolean anyFilled = false;
        for (int i = 0; i < 7; i++) {
            // Row 1 occupancy is copied to the screen column, which is offset by one for the
            // border.
            boolean filled = board[i + 7] != (byte) 0xFF;
            columnActive[i + 1] = filled;
            anyFilled |= filled;
        }
        // The warning sound plays at most once per 21 updates while any row 1 cell is filled.
        if (anyFilled && idleCounter > 20) {
            idleCounter = 0;
            DiamondGameCanvas.playSound(5, false);
        }
    }

    /**
     * Lets unsupported blocks fall, scanning each column upwards from row 10.
     */
    private final static void settleBoard() {
        // Scans rows 10 up to 1. Row 11 is the floor, and row 0 is not scanned.
        int y = 10;
        int index = y * 7;
        for (int x = 0; x < 7; x++) {
            settleColumn(x, y, index, 10);
            index++;
        }
    }

    private final static void settleColumn(final int x, final int y, int index, int count) {
        int locX = x * 16;
        int locY = y * 16;
        for (int i = 0; i < count; i++) {
            byte cell = board[index];
            if (cell == (byte) 0xFF) {
                // no block to settle
            } else if (board[index + 7] == (byte) 0xFF) {
                board[index] = (byte) 0xFF;
                markDirtyCell(x, y);
                // The lifted block continues as a sprite at its pixel position.
                addSprite(locX, locY, cell);
            } else {
                // cell is occupied, nothing to settle
            }
            index -= 7;
            locY -= 16;
        }

    }

    private final static int tryMatch() {
        int index = cursorCol + (cursorRow * 7);

        byte cell = board[index];
        // A bonus tile scores nothing. It is removed and starts the flash, which pauses spawning.
        if (cell == 0xA) // bonus tile. Clear it and start the flash countdown
        {
            markDirtyCell(cursorCol, cursorRow);
            board[index] = (byte) 0xFF;
            flashTimer = 199;
            DiamondGameCanvas.playSound(3, false);
            return 0;
        } else if (cell >= 0 && cell <= 7) {
            // scan the whole board. Copy cells of the matching colour into the
            // scratch array, and -1 for all others.
            for (int scanIndex = 0; scanIndex < board.length; scanIndex++) {
                byte scanCell = board[scanIndex];
                // A wildcard counts as the selected colour, so it joins any group it touches.
                if (scanCell == 0xB) // wildcard tile. This will match
                // with any other tile.
                {
                    scanCell = cell;
                } else if (scanCell != cell) {
                    scanCell = (byte) 0xFF;
                }
                scratch[scanIndex] = scanCell;
            }
            int size = countMatch(cursorCol, cursorRow, cell);
            // Groups of 1 or 2 leave the board unchanged. Only the scratch copy was changed.
            if (size >= 3) {
                int dstIndex = 0;
                for (int y = 0; y < 12; y++)
                    for (int x = 0; x < 7; x++) {
                        cell = scratch[dstIndex];
                        // Every cell that countMatch reached is exactly the connected group.
                        if (cell == 0xC) {
                            // vanishing cell: low nibble 12, high nibble counts down the remaining frames
                            board[dstIndex] = (byte) (12 + (7 << 4));
                            markDirtyCell(x, y);
                        }
                        dstIndex++;
                    }
                return size;
            }
        }

        return 0;
    }

    private final static int countMatch(int x, int y, byte match) {
        int index = x + y * 7;
        byte cell = scratch[index];
        if (cell != match) {
            return 0;
        }

        // Marking a cell as visited before recursing keeps it from being counted twice and stops
        // the recursion on loops.
        scratch[index] = (byte) 0xC;
        int size = 1;

        // scan each direction 1 cell far, count and recursively scan
        // reachable cells
        int leftX = (x == 0) ? 7 - 1 : x - 1;
        int rightX = (x == 7 - 1) ? 0 : x + 1;
        int upY = (y == 0) ? 12 - 1 : y - 1;
        int downY = (y == 12 - 1) ? 0 : y + 1;

        int leftIndex = leftX + y * 7;
        int rightIndex = rightX + y * 7;
        int upIndex = x + upY * 7;
        int downIndex = x + downY * 7;

        // This check skips calls, though countMatch would also return 0 for a non-matching cell.
        if (scratch[leftIndex] == match)
            size += countMatch(leftX, y, match);
        if (scratch[rightIndex] == match)
            size += countMatch(rightX, y, match);
        if (scratch[upIndex] == match)
            size += countMatch(x, upY, match);
        if (scratch[downIndex] == match)
            size += countMatch(x, downY, match);

        return size;
    }

    //--------------------------------------------------------------------------------sprites

    private final static void clearSprites() {
        spriteCount = 0;

        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = -1;
        }
    }

    private final static void updateSprites() {
        // The distance is capped at one row so a block cannot skip over a cell. For example,
        // fallSpeed 2 with 3 updates since the last draw gives 6 pixels.
        int distance = fallSpeed * sinceTick;
        if (distance > 16) {
            distance = 16;
        }
        
        spriteCount = 0;
        for (int i = 0; i < sprites.length; i++) {
            int bits = sprites[i];
            if (bits != -1) {
                spriteCount++;
                int x = (bits >> 24) & 0xFF;
                int y = (bits >> 8) & 0x1FF;
                int type = bits & 0xFF;

                int frame = type;
                if (type == 0xB) {
                    frame = animFrame;
                }
                // The block's old position is erased before it moves.
                drawBlock(x + 16, y + 0, 16, 16);

                y += distance;
                // Uses the new position. y / 16 rounds down, so a block at y 38 counts as row 2.
                int index = (x / 16) + (y / 16) * 7;
                boolean drop = true;
                // Row 11 is the bottom row, where every block stops.
                if ((y / 16) == 11) // test for floor
                {
                    drop = false;
                }
                else if (board[index + 7] != (byte) 0xFF) // test block below
                {
                    drop = false;
                }

                if (drop) {
                    bits = ((x & 0xFF) << 24) + ((y & 0x1FF) << 8) + (type & 0xFF);
                } else // deposit on board
                {
                    // The block lands in the row it has reached, and the board then draws it
                    // aligned to that row.
                    board[index] = (byte) type;
                    markDirtyCell(x / 16, y / 16);
                    bits = -1;
                }
                
                // Drawn at the new position even on the update it lands, and the landed cell is
                // marked dirty for redraw.
                drawTileIcon(x + 16, y + 0, frame);
                sprites[i] = bits;
            }
        }
    }

    private final static void addSprite(int x, int y, int type) {
        // Uses the first free slot. If all 84 slots are taken, the block is not added.
        int bits = ((x & 0xFF) << 24) + ((y & 0x1FF) << 8) + (type & 0xFF);
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] == -1) {
                sprites[i] = bits;
                break;
            }
        }
    }
    
    //--------------------------------------------------------------------------------Particles
    
    /**
     * 
     * @param id
     * @param x
     * @param y
     * @param value
     * @param phase
     * @param lifetime
     * @return false if there are no available particle slots.
     */
    private final static boolean addParticle(int id, int x,	int y,	int value, int phase, int lifetime) {
        // Takes the first slot whose id is 0. A lifetime of 0 never expires and relies on the
        // particle's own countdown instead.
        for (int i = 0; i < 6; i++) {
            int index0 = i * 6;
            int id0 = particles[index0];
            if (id0 == 0) {
                particles[index0] = id;
                particles[index0 + 1] = x;
                particles[index0 + 2] = y;
                particles[index0 + 3] = value;
                particles[index0 + 4] = phase;
                particles[index0 + 5] = lifetime;
                return true;
            }
        }
        return false;
    }


    private final static void clearParticles() {
        for (int i = 0; i < 6; i++) {
            int index0 = i * 6;
            // Only the ids are reset, because addParticle rewrites all six fields when it takes a
            // slot.
            particles[index0] = 0; // set id to zero
        }
    }

    private final static void updateParticles() {
        for (int i = 0; i < 6; i++) {
            int index = i * 6;
            int id = particles[index + 0];
            int x = particles[index + 1];
            int y = particles[index + 2];
            int val = particles[index + 3];
            int phase = particles[index + 4];
            int lifetime = particles[index + 5];

            // phase goes up by one on each draw, so the sway repeats every 30 draws. The sway only
            // moves where the particle is drawn, and the stored x stays the same.
            int direction = phase * 12 % 360;
            int sway = x + (gogoTowers.sin(direction) / 60);

            if (lifetime != 0) {
                lifetime--;
                // When lifetime runs out the particle is freed. The switch below then skips it, so
                // it is not drawn on its last step.
                if (lifetime == 0) {
                    id = 0;
                }
            }

            switch (id) {
            case 0: // unused slot
            default:
                break;
            case 1: // score particle (float upwards)
            {
                int drawWidth = drawScore(val, sway, y, true);
                markDirty(sway - drawWidth / 2, y, drawWidth, 10);
                // Rises 2 pixels per draw, which is 98 pixels over its 50-draw life.
                y -= 2;
                break;
            }
            case 2: // tile highlight effect
                // val counts down from 4, so frames 3, 2, 1 and then 0 are shown. On the frame-0
                // draw the slot is freed and a new effect is allowed.
                val--;
                if (val == 0) {
                    id = 0;
                    effectActive = false;
                }

                // For this particle type, x and y hold a board column and row, not pixels.
                int cell = board[x + y * 7];
                // Nothing is drawn once the cell is no longer a plain colour, for example after it
                // was matched away.
                if (cell >= 0 && cell <= 7) {
                    int locX = 16 + x * 16;
                    int locY = 0 + y * 16;
                    drawIcon(locX, locY, val);
                    markDirty(locX, locY, 16, 16);
                }

                break;
            }

            particles[index + 0] = id;
            particles[index + 1] = x;
            particles[index + 2] = y;
            particles[index + 3] = val;
            particles[index + 4] = phase + 1;
            particles[index + 5] = lifetime;
        }
    }

    private final static void drawBlock(int x, int y, int width, int height) {
        // Restores the background behind a rectangle. With no backdrop, the area left of x 128 is
        // filled black and the rest uses tile 80. Otherwise the same region is copied from the
        // backdrop image.
        if (DiamondGameCanvas.backdropId <= 0) {
            if (x < 8 * 16) {
                BitmapFont.fillRect(0xFF000000, x, y, width, height);
            } else {
                DiamondGameCanvas.drawTile(x, y, 80);
            }
        } else {
            BitmapFont.drawImageClipped(DiamondGameCanvas.backdropId, x, y, x, y, width, height);
        }
    }

    private final static void drawSelector(int x, int y) {
        // Sheet columns 11 to 13 give the three pulse frames.
        BitmapFont.drawImageClipped(DiamondGameCanvas.spriteSheet, x, y, (11 + pulse) * 16, SCREEN_SPRITE_Y, SCREEN_SPRITE_W, SCREEN_SPRITE_H);
    }
    
    public final static void drawIcon(int x, int y, int blockId) {
        BitmapFont.drawImageClipped(DiamondGameCanvas.spriteSheet, x,	y, blockId * 16, SCREEN_SPRITE_Y, SCREEN_SPRITE_W, SCREEN_SPRITE_H);
    }

    public final static void drawTileIcon(int x, int y, int blockId) {
        BitmapFont.drawImageClipped(DiamondGameCanvas.spriteSheet, x, y, blockId * 16, SCREEN_TILE_Y, SCREEN_TILE_W, SCREEN_TILE_H);
    }


    /**
     * Called when the pause menu closes. Only dirty tiles are redrawn, so the whole board is
     * marked to paint over the menu box.
     */
    public final static void resume() {
        markAllDirty();
    }

    public final static void markAllDirty() {
        // Sets needsRedraw so redraw paints the whole background before it draws the tiles.
        needsRedraw = true;
        for (int i = 0; i < dirtyTiles.length; i++) {
            dirtyTiles[i] = 1;
        }
    }

    private final static void redraw() {
        boolean redrawAll = needsRedraw;
        if (needsRedraw) {
            needsRedraw = false;
            if (DiamondGameCanvas.backdropId == 0) {
                BitmapFont.fillBackground(0, 0, 0);
            } else {
                BitmapFont.drawImage(DiamondGameCanvas.backdropId, 0, 0);
            }
            
            try {
                // Every full repaint pauses the calling thread for 100 ms.
                Thread.sleep(100);
            } catch (Exception ex) {

            }
        }
        // In a highlighted column the blocks are shown on 6 of every 8 draws and hidden on the
        // other 2, which makes them blink.
        boolean animated = (tick & 0x7) > 1;
        for (int col = 0; col < 11 /* 7 + 2 * 2 */; col++) {
            int start = 1;

            boolean hilite = columnActive[col];
            if (hilite) {
                start = animated ? 1 : 0;
                int index = col;
                for (int row = 0; row < 13; row++) {
                    // A highlighted column is repainted in full on every draw.
                    dirtyTiles[index] = 1;
                    index += 11;

                }
            }

            for (int row = 0; row < 13; row++) {
                int indexT = col + row * 11;

                if (dirtyTiles[indexT] == 1) {
                    drawBlock(col * 16, row * 16, 16, 16);
                    // Screen column 1 maps to board column 0. Row 12 and the border columns have
                    // no board cell.
                    int x = col - 1;
                    int y = row;
                    // The tile becomes clean unless its column blinks or drawCell reports that it
                    // animates.
                    dirtyTiles[indexT] = (byte) (hilite ? 1 : 0);
                    if (start != 0 && x >= 0 && x < 7 && y < 12) {
                        byte cell = board[x + y * 7];
                        if (cell != (byte) 0xFF) {
                            dirtyTiles[indexT] = drawCell(x, y, cell);
                        }
                    }
                }
            }
        }

        if (flashTimer > 0) {
            int flashX = 72;
            int flashY = 16;
            // Shows the seconds left, so flashTimer 150 shows 7. Once it reaches 0 (timer 1 to
            // 19), the digit blinks every 4 draws.
            int idx = flashTimer / 20;
            if (idx > 0 || ((tick >> 2) & 1) == 0) {
                drawBigScore(idx, flashX, flashY, true);
                markDirty(flashX - 9, flashY, 18, 16);
            }
        }

        // draw scores
        drawBlock(136, 52, 31, 16); // Level
        drawScore(level, 152, 57, true);
        drawBlock(131, 89, 40, 10); // score label
        drawScore(score, 152, 90, true);
        drawBlock(136, 116, 32, 16); // blocks left
        drawScore(shotsLeft, 152, 121, true);
    }

    private final static byte drawCell(final int x, final int y, int cell) {
        byte keepDirty = 0;
        // A wildcard animates, so its tile stays dirty.
        if ((cell & 0xF) == 0xB) {
            drawTileIcon(x * 16 + 16, y * 16 + 0, animFrame);
            keepDirty = 1;
        } else if ((cell & 0xF) == 0xC) {
            int s = (cell >> 4) & 0xF;
            int index = x + y * 7;
            // When the countdown ends the cell becomes empty, and the next settleBoard lets the
            // blocks above it fall.
            if (s == 0) {
                board[index] = (byte) 0xFF;
                keepDirty = 0;
            } else {
                drawSelector(x * 16 + 16, y * 16 + 0);
                // Lowers the countdown by one, so 124 (count 7) becomes 108 (count 6). The cell
                // vanishes after 7 more draws of it.
                cell = (byte) (12 + ((s - 1) << 4));
                board[index] = (byte) cell;
                keepDirty = 1;
            }
        } else {
            // The low nibble picks the sheet frame, so bonus tile 0xA shows frame 10.
            cell &= 0xF;
            drawTileIcon(x * 16 + 16, y * 16 + 0, cell);
        }
        
        return keepDirty;
    }

    private final static int writeDigits(int val, char[] str) {
        int len = 0;
        while (true) {
            // Digits are written least significant first, followed by a 0 char. The loop runs at
            // least once, so 0 is written as "0".
            str[len] = (char) ('0' + (val % 10));
            val /= 10;
            len++;
            str[len] = 0;
            if (val == 0) {
                break;
            }
        }
        // Reverses the digits in place, so "503" becomes "305".
        for (int i = 0; i < len / 2; i++) {
            char tmp = str[i];
            str[i] = str[len - i - 1];
            str[len - i - 1] = tmp;
        }
        return len;
    }

    private final static int drawScore(int value, int x, int y, boolean centre) {
        int writeLength = writeDigits(value, digitBuffer);
        int xLoc = x;
        if (centre) {
            // Centres the text on x. With 7 pixels per glyph, 3 digits start 10 pixels to the
            // left.
            xLoc -= (7 * writeLength) / 2;
        }
        for (int i = 0; i < writeLength; i++) {
            // Each digit is an 8 by 8 glyph at x 208 + d * 8 on sheet row 80. Glyphs past x 256
            // wrap to row 88, so digit 7 comes from x 8, y 88.
            int glyph = 13 * 16 + (digitBuffer[i] - '0') * 8;
            int glyphY = 5 * 16;
            if (glyph >= 16 * 16) {
                glyphY += 8;
                glyph -= 16 * 16;
            }
            
            BitmapFont.drawImageClipped(DiamondGameCanvas.spriteSheet, xLoc, y, glyph, glyphY, 8, 8);
            // Glyphs are 8 wide but spaced 7 apart, so they overlap by one pixel.
            xLoc += 7;
        }
        
        // This width is what updateParticles uses to mark the drawn score dirty.
        return writeLength * 7;
    }

    private final static void drawBigScore(int value, int x, int y, boolean centre) {
        int writeLength = writeDigits(value, digitBuffer);
        // Big digits are 18 by 19 glyphs on sheet row 140, with digit d at x d * 18.
        int yLoc = 140;
        int width = 18;
        int height = 19;
        if (centre) {
            // For example, a flash digit "7" centred at x 72 starts at x 63, which is the
            // rectangle that redraw marks dirty.
            x -= width * writeLength / 2;
        }
        for (int i = 0; i < writeLength; i++) {
            int glyph = (digitBuffer[i] - '0') * width;
            
            BitmapFont.drawImageClipped(DiamondGameCanvas.spriteSheet, x, y, glyph, yLoc, width, height);
            x += width;
        }
    }


    public final static void markDirty(int x, int y, int w, int h) {
        // Converts a pixel rectangle to tile indices, clamped to the 11 by 13 grid. Both edges
        // count, so (63, 16, 18, 16) marks columns 3 to 5 in rows 1 to 2.
        int left = x / 16;
        int top = y / 16;
        int right = (x + w) / 16;
        int bottom = (y + h) / 16;
        if (left < 0)
            left = 0;
        if (right >= 11)
            right = 10;
        if (top < 0)
            top = 0;
        if (bottom >= 13)
            bottom = 12;
        int indexRow = top * 11;
        for (int row = top; row <= bottom; row++) {
            for (int col = left; col <= right; col++)
                dirtyTiles[indexRow + col] = 1;
            indexRow += 11;
        }
    }
    
    public final static void markDirtyCell(int x, int y) {
        // Takes board coordinates, not pixels.
        x += 1; // skip the left border column
        dirtyTiles[x + y * 11] = 1;
    }
    
    //--------------------------------------------------------------------------------Game Over Screen
    private final static int SCREEN_GAME_TITLE_X = 73;
    /**
     * Source rectangles in the sprite sheet that are drawn by the methods below.
     */
    private final static int SCREEN_GAME_TITLE_Y = 96;
    private final static int SCREEN_GAME_TITLE_W = 124;
    private final static int SCREEN_GAME_TITLE_H = 21;
    
    private final static int SCREEN_CURSOR_Y = 32;
    private final static int SCREEN_CURSOR_W = 16;
    private final static int SCREEN_CURSOR_H = 16;
    
    private final static int SCREEN_TILE_Y = 16;
    private final static int SCREEN_TILE_W = 16;
    private final static int SCREEN_TILE_H = 16;
    
    private final static int SCREEN_SPRITE_Y = 48;
    private final static int SCREEN_SPRITE_W = 16;
    private final static int SCREEN_SPRITE_H = 16;
    
    private final static int SCREEN_LEVEL_START_Y = 96;
    private final static int SCREEN_LEVEL_START_W = 72;
    private final static int SCREEN_LEVEL_START_H = 21;
    
    private static void initGameOver() {
        DiamondGameCanvas.stopAllSounds();
    }

    private static void updateFinish() {
        updateColumns();
        // The game-over screen lasts 3000 ms, 75 updates, before finished is set.
        finished = clock > 3000;
    }

    private static void drawGameOverScreen() {
        // The title is drawn over the board on every draw, and its band is marked dirty so the
        // next redraw paints under it before it is drawn again.
        redraw();
        int x = 26;
        int y = 93;
        BitmapFont.drawImageClipped(DiamondGameCanvas.spriteSheet, x, y, SCREEN_GAME_TITLE_X, SCREEN_GAME_TITLE_Y, SCREEN_GAME_TITLE_W, SCREEN_GAME_TITLE_H);
        markDirty(0, y, 176, SCREEN_GAME_TITLE_H);
    }

    //--------------------------------------------------------------------------------intro
    /*
     * Attract mode: subState 0 spawns the first blocks of the level,
     * subState 1 drops the rest while the cursor moves and matches on its own.
     */

    public final static void startDemo() {
        finished = false;
        tick = 0;
        slowTick = 0;
        // initLevel adds one to this, so the demo plays level 3.
        level = 2;
        score = 0;
        // The demo waits 500 ms before its first move.
        cooldown = 500;
        subState = 0;
        cursorMode = true;
        
        // Seeds gogoTowers' random source with a fixed value before the demo level is built.
        gogoTowers.seedRandom(3);
        setState(3); //Initialize demo mode level
        // initLevel sets canBonus, so it has to be cleared after setState to keep bonus tiles out
        // of the demo. updateIntro clears it again after initPlay.
        canBonus = false;
    }

    //0 for initialization / spawn, 1 for drop remaining blocks
    public final static void updateIntro() {
        // Any input ends the demo.
        finished = DiamondGameCanvas.inputReady;
        switch (subState) {
            case 0:
                // updateSpawn(true) does not change state, so the switch to dropping is done here,
                // and state stays 3 for the whole demo.
                if (!updateSpawn(true)) {
                    initPlay();
                    canBonus = false;
                    subState = 1;
                }
                break;
            case 1:
                advanceDrop(true);
                // Runs after advanceDrop, so a match uses the board as it is after this update's
                // settling.
                updateCursorMode();
                break;
        }
    }

    public final static void drawIntro() {
        switch (subState) {
            case 0:
                drawPlay();
                break;
            case 1:
                drawAnimated();
                break;
        }
    }
    
    public final static void updateCursorMode() {
        if (cooldown <= 0) {
            // One action every 600 ms, alternating between moving the cursor and matching at it.
            cooldown = 600;
            if (cursorMode) { // alternate between moving the cursor and matching at it
                int choice = gogoTowers.nextRandom(4);
                // Moving up is allowed only from rows 10 and 11 and moving down is blocked at row
                // 11, so the cursor stays in rows 9 to 11. For example, at row 11 a choice of 1
                // becomes 0 and the cursor moves to row 10.
                if (choice == 0 && cursorRow < 10) {
                    choice = 1;
                } else if (choice == 1 && cursorRow == 11) {
                    choice = 0;
                }

                switch (choice) {
                    case 0 : cursorRow--; break;
                    case 1 : cursorRow++ ; break;
                    case 2 : cursorCol = ((cursorCol - 1 + 7) % 7); break;
                    case 3 : cursorCol = ((cursorCol + 1) % 7); break;
                }
            } else {
                resolveMatch();
            }
            cursorMode = !cursorMode;
        }
    }

    //--------------------------------------------------------------------------------Bonus screen

    private static void initBonus() {
        DiamondGameCanvas.stopAllSounds();
        // For example, level 3 gives 3000 points to count into the score.
        bonusPoints = 1000 * level;
    }

    private static void updateBonus() {

        if (bonusPoints == 0) // counting is done, wait before the next level
        {
            // After counting ends, clock was set to 0, so the total shown stays for 2 seconds
            // before the next level.
            if (clock > 2000) {
                setState(0);
            }
        } else { // convert points from the bonus in real-time
            // Counting starts after 1 second and moves one step per update.
            if (clock > 1000) {
                int step;
                int amount = bonusPoints;
                // The bonus starts as a multiple of 1000, so every step lands exactly on 0. For
                // 3000 that is 20 steps of 100, 90 of 10, 18 of 5 and 10 of 1.
                if (amount > 1000) {
                    step = 100;
                } else if (amount > 100) {
                    step = 10;
                } else if (amount > 10) {
                    step = 5;
                } else {
                    step = 1;
                }

                bonusPoints -= step;
                // The score is not capped at 99999 here, unlike in resolveMatch.
                score += step;

                if (bonusPoints == 0) {
                    clock = 0; // finish bonus count
                }
            }
        }

    }

    private static void drawBonus() {
        DiamondGameCanvas.drawBackground();
        BitmapFont.drawCentered(0, "Level Bonus");
        int y = 51;
        int x = 88;
        int w = x;
        // The labels slide in from the left over 500 ms while bonus remains, so clock 250 centres
        // them at x 44.
        if(clock < 500 && bonusPoints > 0) {
            w = x * clock / 500;
        }
        BitmapFont.drawCenteredString(w, y, "Score");
        y += 16;
        drawBigScore(score, w, y, true);
        y += 40;
        BitmapFont.drawCenteredString(w, y, "Bonus");
        y += 16;
        drawBigScore(bonusPoints, w, y, true);
    }
    
    private final static void trySpawnEffect() {
        // No highlight effects run in attract mode.
        if (state == 3) {
            return;
        }

        // Runs only on updates where the draw count is a multiple of 16. More than one update can
        // fall between two draws, so it can run more than once on the same count.
        if ((tick & 0xF) != 0) {
            return;
        }

        if (effectActive) {
            return;
        }

        int col = gogoTowers.nextRandom(7);
        int row = gogoTowers.nextRandom(12);

        byte cell = board[col + row * 7];
        if (cell >= 0 && cell <= 7) {
            // The highlight shows 4 frames and uses no lifetime. effectActive stays false if no
            // slot was free, so a later update tries again.
            effectActive = addParticle(2, col, row, 4, 0, 0);
        }
    }

}
