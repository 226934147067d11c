/*
 * Checks rules that the job tests rely on but cannot see directly. These are the flood fill and
 * counts on an uncovered board, the clock keeping spare milliseconds, where scores land in the
 * high-score table, and how each bit of the settings mask is read. It reads the board's private
 * arrays by reflection, and it sets the clock's start time and the stored settings record
 * directly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules that the jobs rest on, where a fault would slip past the jobs' own tests. */
public class RulesTest extends Phone {

    @Test
    public void emptySquareOpensNeighboursWithTheirCountsAndWinsOnlyWhenAllAreOpen() throws Exception {
        BoardCanvas board = startGame();
        byte[][] cells = (byte[][]) field(board, "cellState"), mines = (byte[][]) field(board, "mineMap");
        // The first square is 2, meaning no bombs touch it, so uncovering it must open the empty
        // area around it.
        uncoverUntil(board, () -> board.gameState != 6 && cells[0][0] == 2);
        boolean hiddenLeft = false;
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                int count = 0, neighboursHidden = 0;
                // The 3 by 3 window is clipped to the board. At corner 0,0 it covers only i and j
                // from 0 to 1, four squares.
                for (int i = Math.max(x - 1, 0); i <= Math.min(x + 1, 8); i++) {
                    for (int j = Math.max(y - 1, 0); j <= Math.min(y + 1, 8); j++) {
                        // In the mine map, 4 marks a bomb.
                        count += mines[i][j] == 4 ? 1 : 0;
                        neighboursHidden += cells[i][j] == 0 ? 1 : 0;
                    }
                }
                if (mines[x][y] == 4) {
                    assertEquals("a bomb stays hidden", 0, cells[x][y]);
                } else if (cells[x][y] == 0) {
                    hiddenLeft = true;
                } else {
                    // An opened square holds 2 plus the number of bombs in its window. The square
                    // itself is no bomb here, so it adds nothing.
                    assertEquals("square " + x + "," + y, 2 + count, cells[x][y]);
                    if (count == 0) {
                        assertEquals("neighbours of an empty square open", 0, neighboursHidden);
                    }
                }
            }
        }
        // State 5 means play goes on while a safe square is still hidden, and 7 means every safe
        // square is open.
        assertEquals(hiddenLeft ? 5 : 7, board.gameState);
    }

    @Test
    public void clockCarriesLeftoverMilliseconds() throws Exception {
        BoardCanvas board = startGame();
        long now;
        int seconds;
        // Under the board's lock, the seconds are read and the tick start is moved back together.
        synchronized (board) {
            seconds = board.elapsedSeconds;
            now = System.currentTimeMillis();
            board.lastTickTime = now - 2350;
        }
        await("a tick", () -> board.elapsedSeconds != seconds);
        assertEquals(seconds + 2, board.elapsedSeconds);
        // 2350 ms gives 2 whole seconds, and the start moves on by exactly 2000 ms. That leaves
        // now - 350, so the spare 350 ms count toward the next tick.
        assertEquals(now - 350, board.lastTickTime);
    }

    @Test
    public void highScoreShiftsWithinItsDifficulty() throws Exception {
        HighScoreCanvas table = midlet.scores;
        midlet.difficulty = 1;
        // Difficulty 1 owns entries 3 to 5. The offers 30, then 10, then 30 give 10, 30, 30, with
        // the second 30 placed after the first, at 5. The offer of 40 is worse than all three, so
        // it is not placed and leaves the edit index at 5.
        table.offerScore(30, null);
        table.offerScore(10, null);
        table.offerScore(30, null);
        table.offerScore(40, null);
        assertEquals(5, table.editIndex);
        assertArrayEquals(new int[]{999, 999, 999, 10, 30, 30, 999, 999, 999}, table.scores);
    }

    @Test
    public void settingsMaskIsReadBitByBit() throws Exception {
        // The settings store is opened without being created, so the test waits for the menu
        // screen first.
        await(MenuScreen.class);
        for (int bit = 0; bit < 3; bit++) {
            RecordStore settings = RecordStore.openRecordStore("settings", false);
            settings.setRecord(1, new byte[]{(byte) (1 << bit)}, 0, 1);
            settings.closeRecordStore();
            // A new menu screen reads the mask; its timer is cancelled so it does not run on. Bit
            // 0 is music, bit 1 sound and bit 2 vibration.
            new MenuScreen(midlet, false).timer.cancel();
            assertEquals(bit == 0, BoardCanvas.musicEnabled);
            assertEquals(bit == 1, BoardCanvas.soundEnabled);
            assertEquals(bit == 2, BoardCanvas.vibrationEnabled);
        }
    }
}
