/*
 * Drives the running game through the emulated phone, one test per thing a player does, with the
 * helpers that every test inherits. Each test starts on a freshly started MIDlet and works it with
 * key presses, list choices and screen taps. It then checks the result three ways: on the screen
 * shown, in the board's own fields read by reflection, and in the record stores. Tests that change
 * the bomb counts or the sound flags get them reset before the next test starts.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.stream.IntStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** One test for each job of the game, worked on the running MIDlet as a player works it. */
public class JobsTest extends Phone {

    @Test
    public void startShowsIntroLogoSplashThenTheMenu() throws Exception {
        MenuScreen menu = await(MenuScreen.class);
        // State 0 is the intro; the left soft key skips it to the logo, state 1.
        assertEquals(0, menu.state);
        press("SOFT1");
        await("the logo", () -> menu.state == 1);
        // During the logo the menu screen stays current, so no list has taken its place yet.
        assertSame("no menu before the splash", menu, shown());
        await("the splash", () -> menu.state == 2);
        // Sound 2 is the music, which starts with the splash, state 2.
        assertEquals(Sound.SOUND_PLAYING, BoardCanvas.sounds[2].getState());
        press("SOFT1");
        assertEquals("Menu", await(List.class).getTitle());
    }

    @Test
    public void startGameShowsTheWholeBoardAndTheClock() throws Exception {
        BoardCanvas board = startGame();
        // The music stops once a game starts.
        assertEquals(Sound.SOUND_STOPPED, BoardCanvas.sounds[2].getState());
        assertEquals(9, board.columns);
        await("the clock", () -> board.elapsedSeconds >= 1);

        // The bounds come from the pixels painted in the hidden-square colour, so they cover only
        // squares still hidden.
        int width = board.getWidth(), pixels[] = screen(), bounds[] = hiddenSquares(pixels, width);
        int left = bounds[0], right = bounds[2], bottom = bounds[3];
        // Nine columns of 11 pixels each make the board 99 pixels wide.
        assertEquals("every column shows", 9 * 11, right - left + 1);
        // The status line sits under the board's border, from the board's left edge.
        for (int i = (bottom + 2) * width; i < pixels.length; i++) {
            // Below the border only white pixels (-1, that is 0xFFFFFFFF) may lie left of the
            // board's left edge.
            assertTrue("status line under the board", pixels[i] == -1 || i % width >= left);
        }
    }

    @Test
    public void cursorStaysOnTheBoardWhichScrollsAfterIt() throws Exception {
        // Difficulty 2 deals an 18 by 18 board, so the last column is 17.
        midlet.difficulty = 2;
        BoardCanvas board = startGame();
        byte[] cursor = (byte[]) field(board, "cursor");
        key(board, "4");
        key(board, "2");
        for (int i = 0; i < 20; i++) {
            key(board, "6");
        }
        key(board, "DOWN");
        // The cursor starts at 0,0, and 4 and 2 leave it there. Twenty presses of 6 stop at column
        // 17 instead of running past it, and DOWN then takes it to row 1.
        assertArrayEquals(new byte[]{17, 1}, cursor);
        key(board, "1");
        int flag = colour("flag");
        // The flag's colour can only be on screen if the board has scrolled far enough to show
        // column 17.
        await("the last column in view", () -> IntStream.of(screen()).anyMatch(pixel -> pixel == flag));
    }

    @Test
    public void uncoverWithFiveOrATap() throws Exception {
        BoardCanvas board = startGame();
        int[] bounds = hiddenSquares(screen(), board.getWidth());
        byte[][] cells = (byte[][]) field(board, "cellState");
        // State 6 is a lost game; the deal is repeated until the first square is not a bomb.
        uncoverUntil(board, () -> board.gameState != 6);
        // An uncovered square holds 2 or more.
        assertTrue(cells[0][0] >= 2);
        // A tap on the bottom right square moves the cursor there and uncovers it.
        tap(bounds[0] + 93, bounds[1] + 93);
        await("the tap", () -> board.pendingAction == -1);
        assertArrayEquals(new byte[]{8, 8}, (byte[]) field(board, "cursor"));
        // If the square is a bomb the game is lost instead.
        assertTrue(cells[8][8] != 0 || board.gameState == 6);
    }

    @Test
    public void flagGoesOnAndOff() throws Exception {
        BoardCanvas board = startGame();
        byte[][] cells = (byte[][]) field(board, "cellState");
        key(board, "1");
        // A flag sets the square to 1 and uses one of the flags left; a second press of 1 undoes
        // both.
        assertEquals(1, cells[0][0]);
        assertEquals((byte) 9, field(board, "flagsLeft"));
        key(board, "1");
        assertEquals(0, cells[0][0]);
        assertEquals((byte) 10, field(board, "flagsLeft"));
    }

    @Test
    public void bombEndsTheGameAndStopsTheClock() throws Exception {
        // With 81 bombs every square of the 9 by 9 board is a bomb.
        BoardCanvas.bombCounts[0] = 81;
        BoardCanvas board = startGame();
        key(board, "5");
        assertEquals(6, board.gameState);
        for (byte[] column : (byte[][]) field(board, "cellState")) {
            // On a loss every bomb is set to 2, the uncovered state.
            assertArrayEquals("every bomb shows", new byte[]{2, 2, 2, 2, 2, 2, 2, 2, 2}, column);
        }
        assertEquals(Sound.SOUND_PLAYING, BoardCanvas.sounds[0].getState());
        int seconds = board.elapsedSeconds;
        // Sleeping past a full second would give a running clock time to tick.
        Thread.sleep(1100);
        assertEquals(seconds, board.elapsedSeconds);
    }

    @Test
    public void winStoresTheNewHighScore() throws Exception {
        // With no bombs, the first uncover opens the whole board and wins.
        BoardCanvas.bombCounts[0] = 0;
        BoardCanvas board = startGame();
        press("5");
        assertEquals("New High Score!", await(Form.class).getTitle());
        assertEquals(7, board.gameState);
        press("SOFT1");
        await(HighScoreCanvas.class);
        // Record 1 holds the name, still a single space since nothing was typed. Record 2 holds
        // the time as a big-endian int.
        assertEquals(" ", new String(record("Bombs HighScore", 1)));
        DataInputStream time = new DataInputStream(new ByteArrayInputStream(record("Bombs HighScore", 2)));
        assertEquals(board.elapsedSeconds, time.readInt());
        // Any key leaves the table and returns to the same board.
        press("0");
        assertSame(board, await(BoardCanvas.class));
    }

    @Test
    public void gameMenuRestartsBacksAndQuits() throws Exception {
        BoardCanvas board = startGame();
        key(board, "1");
        await("the clock", () -> board.elapsedSeconds >= 1);
        press("SOFT2");
        choose("Restart");
        // Restart sets the clock back to 0 and takes the flag off.
        assertEquals(0, board.elapsedSeconds);
        assertEquals(0, ((byte[][]) field(board, "cellState"))[0][0]);
        press("SOFT2");
        await(List.class);
        // The left soft key on the game menu goes back to the same board, not a new one.
        press("SOFT1");
        assertSame(board, await(BoardCanvas.class));
        press("SOFT2");
        choose("Quit");
        // Quitting returns to the menu screen at the splash, drops the board and starts the music
        // again.
        assertEquals(2, await(MenuScreen.class).state);
        assertNull(midlet.board);
        assertEquals(Sound.SOUND_PLAYING, BoardCanvas.sounds[2].getState());
    }

    @Test
    public void difficultyIsStoredAndSizesTheNextGame() throws Exception {
        MenuScreen menu = openMenu();
        choose("Difficulty Level");
        menu.difficultyChoice.setSelectedIndex(2, true);
        press("SOFT1");
        await(List.class);
        // Record 2 of the settings store holds the difficulty index.
        assertEquals(2, record("settings", 2)[0]);
        choose("Start Game");
        BoardCanvas board = await(BoardCanvas.class);
        assertEquals(18, board.columns);
        assertEquals(18, board.rows);
        // The next game is sized by the stored difficulty: 18 by 18 with 50 bombs.
        assertEquals(50, board.bombCount);
    }

    @Test
    public void highScoresShowUntilAnyKey() throws Exception {
        MenuScreen menu = openMenu();
        choose("High Scores");
        await(HighScoreCanvas.class);
        // Painting the table here makes a painting error fail the test.
        screen();
        press("7");
        assertSame(menu, await(MenuScreen.class));
    }

    @Test
    public void settingsAreStoredAndSwitchTheMusic() throws Exception {
        MenuScreen menu = openMenu();
        choose("Settings");
        menu.settingsChoice.setSelectedIndex(0, false);
        press("SOFT1");
        await(List.class);
        assertEquals(Sound.SOUND_STOPPED, BoardCanvas.sounds[2].getState());
        // Unticking music (bit 0) leaves sound and vibration, bits 1 and 2, giving the mask 0x06.
        assertEquals(0x06, record("settings", 1)[0]);
        choose("Settings");
        menu.settingsChoice.setSelectedIndex(0, true);
        press("SOFT1");
        await(List.class);
        assertEquals(Sound.SOUND_PLAYING, BoardCanvas.sounds[2].getState());
    }

    @Test
    public void helpAndAboutGoBack() throws Exception {
        MenuScreen menu = openMenu();
        choose("Help");
        assertEquals("Help", await(Form.class).getTitle());
        press("SOFT1");
        await(MenuScreen.class);
        press("SOFT1");
        choose("About");
        assertEquals("About", await(Form.class).getTitle());
        press("SOFT1");
        assertSame(menu, await(MenuScreen.class));
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        openMenu();
        choose("Quit");
        await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void settingsDifficultyAndScoresLastToTheNextStart() throws Exception {
        MenuScreen menu = openMenu();
        choose("Settings");
        menu.settingsChoice.setSelectedIndex(0, false);
        menu.settingsChoice.setSelectedIndex(2, false);
        press("SOFT1");
        choose("Difficulty Level");
        menu.difficultyChoice.setSelectedIndex(1, true);
        press("SOFT1");
        await(List.class);
        midlet.scores.offerScore(42, menu);
        await(Form.class);
        midlet.scores.nameField.setString("Ann");
        press("SOFT1");
        await(HighScoreCanvas.class);
        press("0");
        await(MenuScreen.class);
        press("SOFT1");
        choose("Quit");
        await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);

        // These flags are set back to true, so after the restart they can only be false if they
        // were read back from the store.
        BoardCanvas.musicEnabled = BoardCanvas.vibrationEnabled = true;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // The emulator has started a new MIDlet, so the test must look it up again.
        started();
        await(MenuScreen.class);
        assertEquals(1, midlet.difficulty);
        assertTrue(!BoardCanvas.musicEnabled && BoardCanvas.soundEnabled && !BoardCanvas.vibrationEnabled);
        // Difficulty 1 owns entries 3 to 5 of the table, and 42 beats the empty 999, so it goes
        // first in that part, at 3.
        assertEquals("Ann", midlet.scores.names[3]);
        assertEquals(42, midlet.scores.scores[3]);
    }

    /** The left, top, right and bottom pixel of the hidden squares shown. */
    private static int[] hiddenSquares(int[] pixels, int width) throws Exception {
        // The left bound starts at the width and the top at -1 so that the first match sets both.
        // If no pixel matches, the result stays {width, -1, 0, 0}.
        int hidden = colour("smallbutton"), bounds[] = {width, -1, 0, 0};
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == hidden) {
                bounds[0] = Math.min(bounds[0], i % width);
                // Only the first match sets the top, because the scan goes row after row
                // downwards.
                bounds[1] = bounds[1] < 0 ? i / width : bounds[1];
                bounds[2] = Math.max(bounds[2], i % width);
                // The scan goes downwards, so the last match found is the lowest row.
                bounds[3] = i / width;
            }
        }
        return bounds;
    }
}
