/*
 * Runs a mine-clearing game on a grid whose size and mine count come from the midlet's difficulty.
 * mineMap holds where the mines are and cellState holds what the player sees. Changes are drawn
 * into the off-screen boardImage, which is copied through a clipped, scrollable view into the
 * screenImage back buffer that paint shows. Key and pointer input mostly just store pendingAction;
 * the externally driven updateFrame consumes it through handleAction, scrolls the board toward the
 * cursor, blinks the cursor, advances the clock and repaints. A loss or win calls endGame, which
 * disarms midlet.boardTicker, redraws the final screen and on a win offers the time to
 * midlet.scores.
 */
package unnamed;

import com.lanlenia.games.bombs.full.BombsMidlet;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class BoardCanvas extends FullCanvas implements CommandListener {

    // Game states
    static final byte STATE_IN_GAME = 5;
    private static final byte STATE_GAME_OVER = 6;
    private static final byte STATE_GAME_COMPLETED = 7;

    // Visible cell states; revealed numbered cells hold 2 + mine count
    private static final byte STATE_CELL_UNKNOWN = 0;
    private static final byte STATE_CELL_FLAGGED = 1;
    private static final byte STATE_CELL_CLEAR = 2;

    // Mine map contents
    private static final byte CELL_CLEAR = 3;
    private static final byte MINE = 4;

    // Action that toggles a flag on the cursor cell
    private static final int GAME_ACTION_FLAG = 10;

    /**
     * Per-difficulty tables indexed by midlet.difficulty (0 to 2); for example, difficulty 1 gives
     * 30 mines on a 14 by 14 grid. Each mine count is below its cell count, which resetBoard's
     * placement loop needs in order to finish.
     */
    public static byte[] bombCounts = new byte[]{
            10, 30, 50
    }, columnCounts = new byte[]{
            9, 14, 18
    }, rowCounts = new byte[]{
            9, 14, 18
    };
    public byte bombCount, columns, rows;
    /**
     * Both arrays are indexed [column][row], matching cursor[0] and cursor[1].
     */
    private byte[][] cellState, mineMap;
    /**
     * Pixel layout. viewX/viewY/viewWidth/viewHeight bound the visible board area above the status
     * line, and boardOffsetX/boardOffsetY give the screen position of the board's top-left corner.
     * boardRight and boardBottom must be kept equal to offset plus board size whenever an offset
     * changes.
     */
    private short screenWidth, screenHeight, viewX, viewY, viewWidth,
            viewHeight, viewCenterX,
            viewCenterY, boardWidth, boardHeight, boardOffsetX, boardOffsetY,
            boardRight,
            boardBottom, cellWidth, cellHeight, halfCellWidth, halfCellHeight,
            statusX, statusY, statusWidth, statusHeight;
    private Random random = new Random();
    private Font font;
    private Image hiddenCellImage, flagImage, bombImage, boardImage, screenImage;
    private Image[] numberImages;
    private Graphics boardGraphics, screenGraphics;
    private Command backCommand = new Command("Back", Command.BACK, 1);
    private List menuList;
    private String[] menuItems = new String[]{
            "Restart", "Quit"
    };
    private boolean menuEnabled = true;
    private BombsMidlet midlet;
    /**
     * cursor[0] is the column and cursor[1] is the row of the selected cell.
     */
    private byte[] cursor = new byte[2];
    public byte gameState;
    /**
     * Not bounded at zero: it goes below zero when more cells are flagged than there are mines.
     */
    private byte flagsLeft;
    public int elapsedSeconds;
    /**
     * lastTickTime marks the last whole second credited to elapsedSeconds; blinkTime marks the
     * last cursor blink toggle.
     */
    public long lastTickTime = 0, blinkTime = 0;
    public boolean needsRedraw, cursorVisible;
    /**
     * -1 means no action is queued. Input handlers write it and handleAction resets it to -1 on
     * every call.
     */
    public int pendingAction =  -1;
    public static boolean vibrationEnabled = true, soundEnabled = true,
            musicEnabled = true;
    public static Sound[] sounds;

    public BoardCanvas(BombsMidlet midlet) throws Exception {
        super();
        System.gc();
        this.midlet = midlet;

        bombCount = bombCounts[this.midlet.difficulty];
        columns = columnCounts[this.midlet.difficulty];
        rows = rowCounts[this.midlet.difficulty];
        gameState = STATE_IN_GAME;

        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();

        cellState = new byte[columns][rows];
        mineMap = new byte[columns][rows];

        hiddenCellImage = Image.createImage("/images/smallbutton.png");
        flagImage = Image.createImage("/images/flag.png");
        bombImage = Image.createImage("/images/bomb.png");

        numberImages = new Image[9];
        for (byte i = 0; i < 9; i++) {
            numberImages[i] = Image.createImage("/images/" + i + ".png");
        }

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // Cell size comes from the hidden-cell image. The extra pixel in the board size leaves
        // room for the right and bottom border lines; for example, 16-pixel cells and 9 columns
        // give a 145-pixel-wide board.
        cellWidth = (short) hiddenCellImage.getWidth();
        cellHeight = (short) hiddenCellImage.getHeight();
        halfCellWidth = (short) (cellWidth / 2);
        halfCellHeight = (short) (cellHeight / 2);
        boardWidth = (short) ((cellWidth * columns) + 1);
        boardHeight = (short) ((cellHeight * rows) + 1);

        statusHeight = (short) font.getHeight();
        statusWidth = 100;

        // A board narrower than the screen is centred inside a view of its own width. For example,
        // a 176-pixel screen and a 145-pixel board give viewX 15 and viewWidth 145. A wider board
        // fills the whole width and is scrolled.
        if (boardWidth >= screenWidth) {
            viewX = 0;
            viewWidth = screenWidth;
        } else {
            viewX = (short) ((screenWidth - boardWidth) / 2);
            viewWidth = boardWidth;
        }
        // Vertically, the status line's font height is reserved below the view before the board is
        // fitted or centred.
        if (boardHeight >= screenHeight - statusHeight) {
            viewY = 0;
            viewHeight = (short) (screenHeight - statusHeight);
        } else {
            viewY = (short) ((screenHeight - boardHeight - statusHeight) / 2);
            viewHeight = boardHeight;
        }

        viewCenterX = (short) (viewWidth / 2);
        viewCenterY = (short) (viewHeight / 2);

        statusX = viewX;
        statusY = (short) (viewY + viewHeight);

        cursor[0] = 0;
        cursor[1] = 0;

        // Places the board so the cursor cell is as close to the view centre as the board edges
        // allow. A fitting board lands at the same offset as the view. With the cursor at 0,0, a
        // larger board normally takes the zero-offset branch.
        int xPos = cursor[0] * cellWidth;
        if (boardWidth <= screenWidth) {
            boardOffsetX = (short) ((screenWidth - boardWidth) / 2);
        } else if ((xPos + (cellWidth / 2)) <= viewCenterX) {
            boardOffsetX = 0;
        } else if ((xPos + (cellWidth / 2)) >= (boardWidth - viewCenterX)) {
            // Aligns the board's right edge with the view's right edge; viewX is 0 in this branch,
            // so viewWidth is the right limit.
            boardOffsetX = (short) (viewWidth - boardWidth);
        } else {
            boardOffsetX = (short) (viewCenterX - xPos - (cellWidth / 2));
        }

        int yPos = cursor[1] * cellHeight;
        if (boardHeight <= (screenHeight - statusHeight)) {
            boardOffsetY = (short) ((screenHeight - boardHeight - statusHeight)
                    / 2);
        } else if ((yPos + (cellHeight / 2)) <= viewCenterY) {
            boardOffsetY = 0;
        } else if ((yPos + (cellHeight / 2)) >= (boardHeight - viewCenterY)) {
            boardOffsetY = (short) (viewHeight - boardHeight);
        } else {
            boardOffsetY = (short) (viewCenterY - yPos - (cellHeight / 2));
        }

        boardRight = (short) (boardOffsetX + boardWidth);
        boardBottom = (short) (boardOffsetY + boardHeight);

        // boardImage holds only cell graphics. screenImage is the full-screen back buffer, cleared
        // to white once here and afterwards drawn into by updateFrame, redraw and drawStatus.
        boardImage = Image.createImage(boardWidth, boardHeight);
        boardGraphics = boardImage.getGraphics();
        screenImage = Image.createImage(screenWidth, screenHeight);
        screenGraphics = screenImage.getGraphics();
        screenGraphics.setFont(font);
        screenGraphics.setColor(0x00ffffff);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

        flagsLeft = bombCount;

        elapsedSeconds = 0;

        resetBoard();

        // In an IMPLICIT list, selecting an item sends List.SELECT_COMMAND to commandAction below.
        menuList = new List("Menu", Choice.IMPLICIT, menuItems, null);
        menuList.addCommand(backCommand);
        menuList.setCommandListener(this);

        menuEnabled = true;

        redraw();
    }

    public void showNotify() {
        // Restarting the tick reference means time spent on another screen is not added to
        // elapsedSeconds; arm is paired with the disarm in endGame.
        lastTickTime = System.currentTimeMillis();
        midlet.boardTicker.arm();
    }

    public void commandAction(final Command command,
                              final Displayable displayable) {
        // Back returns from the menu to the board; SELECT handles the chosen item.
        if (command == backCommand) {
            Display.getDisplay(midlet).setCurrent(this);
        }
        if (command == List.SELECT_COMMAND) {
            final String item = menuList.getString(menuList.getSelectedIndex());
            if (item.equals("Quit")) {
                BombsMidlet.returnToMenu();
            } else if (item.equals("Restart")) {
                // Restart repeats the constructor's reset steps but leaves
                // boardOffsetX/boardOffsetY as they were; updateFrame then scrolls back toward the
                // cursor at 0,0 by 2 pixels per frame. The ticker is re-armed because a finished
                // game has disarmed it.
                gameState = STATE_IN_GAME;

                pendingAction =  -1;

                cursor[0] = 0;
                cursor[1] = 0;

                flagsLeft = bombCount;

                elapsedSeconds = 0;

                resetBoard();

                screenGraphics.setColor(0x00ffffff);
                screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

                redraw();

                lastTickTime = System.currentTimeMillis();

                Display.getDisplay(midlet).setCurrent(this);

                midlet.boardTicker.arm();
            }
        }
    }

    /**
     * Synchronized with redraw, so the two never draw into screenImage at the same time.
     * needsRedraw is cleared first, then may be set by handleAction (flag toggles) or by the clock
     * below; either way the status line is redrawn this frame.
     */
    public synchronized void updateFrame() {
        needsRedraw = false;

        // A handled action shows the cursor solidly and restarts the 500 ms blink period, so the
        // cursor never blinks out right after a move.
        if (handleAction(pendingAction)) {
            cursorVisible = true;
            blinkTime = System.currentTimeMillis();
        } else {
            if ((System.currentTimeMillis() - blinkTime) >= 500) {
                cursorVisible = !cursorVisible;
                blinkTime = System.currentTimeMillis();
            }
        }

        // After a loss or win, nothing more is drawn here; the screen keeps what endGame's redraw
        // produced.
        if (gameState != STATE_IN_GAME) {
            return;
        }

        // Scrolls vertically by 2 pixels per frame, moving the cursor cell's centre toward the
        // view centre without uncovering space below the board or above it. For example, with
        // 16-pixel cells and the cursor on row 6, yPos is 104. With viewCenterY 100 and offset 0,
        // the first frame moves to -2 and the second to -4, where 104 - 4 = 100 and both branches
        // stop.
        int yPos = (cursor[1] * cellHeight) + (cellHeight / 2);
        if (boardBottom > statusY &&
                (yPos + boardOffsetY) > viewCenterY) {
            boardOffsetY -= 2;
            boardBottom = (short) (boardOffsetY + boardHeight);
            // Clamps so the board bottom never rises above the status line, then keeps boardBottom
            // consistent with the offset.
            if (boardBottom < statusY) {
                boardBottom = statusY;
                boardOffsetY = (short) (boardBottom - boardHeight);
            } else if ((yPos + boardOffsetY) < viewCenterY) {
                boardOffsetY = (short) (viewCenterY - yPos);
                boardBottom = (short) (boardOffsetY + boardHeight);
            }
        } else if (boardOffsetY < 0 && (yPos + boardOffsetY) < viewCenterY) {
            boardOffsetY += 2;
            if (boardOffsetY > 0) {
                boardOffsetY = 0;
            } else if ((yPos + boardOffsetY) > viewCenterY) {
                boardOffsetY = (short) (viewCenterY - yPos);
            }
            boardBottom = (short) (boardOffsetY + boardHeight);
        }

        // Same scrolling as above, horizontally, with the view's right edge as the limit.
        int xPos = (cursor[0] * cellWidth) + (cellWidth / 2);
        if (boardRight > viewX + viewWidth &&
                ((xPos + boardOffsetX) > viewCenterX)) {
            boardOffsetX -= 2;
            boardRight = (short) (boardOffsetX + boardWidth);
            if (boardRight < (viewX + viewWidth)) {
                boardRight = (short) (viewX + viewWidth);
                boardOffsetX = (short) (boardRight - boardWidth);
            } else if ((xPos + boardOffsetX) < viewCenterX) {
                boardOffsetX = (short) (viewCenterX - xPos);
                boardRight = (short) (boardOffsetX + boardWidth);
            }
        } else if (boardOffsetX < 0 && (xPos + boardOffsetX) < viewCenterX) {
            boardOffsetX += 2;
            if (boardOffsetX > 0) {
                boardOffsetX = 0;
            } else if ((xPos + boardOffsetX) > viewCenterX) {
                boardOffsetX = (short) (viewCenterX - xPos);
            }
            boardRight = (short) (boardOffsetX + boardWidth);
        }

        // The clip keeps the board from drawing over the status line.
        screenGraphics.setClip(viewX, viewY, viewWidth, viewHeight);
        screenGraphics.drawImage(boardImage, boardOffsetX, boardOffsetY,
                Graphics.TOP | Graphics.LEFT);

        // When hidden, the cursor is drawn in white rather than skipped, which covers the
        // rectangle left from the previous frame.
        if (cursorVisible) {
            screenGraphics.setColor(0x000000);
        } else {
            screenGraphics.setColor(0x00ffffff);
        }
        screenGraphics.drawRect(cursor[0] * cellWidth + boardOffsetX + 1,
                cursor[1] * cellHeight + boardOffsetY + 1, cellWidth - 2,
                cellHeight - 2);

        // Only whole seconds are credited; the remainder is kept by moving lastTickTime back. For
        // example, 2350 ms since the last tick adds 2 seconds and sets lastTickTime to now minus
        // 350, so those 350 ms count toward the next second.
        long currentTime = System.currentTimeMillis();
        int elapsedMillis = (int) (currentTime - lastTickTime);
        int deltaSecs = elapsedMillis / 1000;
        if (deltaSecs >= 1) {
            lastTickTime = currentTime - (elapsedMillis % 1000);
            elapsedSeconds += deltaSecs;
            needsRedraw = true;
        }

        // With a status change, the repainted area grows by the status line's height; otherwise
        // only the board view is repainted.
        if (needsRedraw) {
            screenGraphics.setClip(viewX, viewY, viewWidth,
                    viewHeight + statusHeight);
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            drawStatus();
            repaint(viewX, viewY, viewWidth, viewHeight + statusHeight);
        } else {
            repaint(viewX, viewY, viewWidth, viewHeight);
        }
    }

    /**
     * Clears both grids, places bombCount mines on distinct random cells and repaints every cell
     * as hidden. The caller must redraw the screen afterwards.
     */
    public void resetBoard() {
        int x, y;

        for (x = 0; x < columns; x++) {
            for (y = 0; y < rows; y++) {
                cellState[x][y] = STATE_CELL_UNKNOWN;
                mineMap[x][y] = CELL_CLEAR;
            }
        }

        for (int num = 0; num < bombCount; num++) {
            do {
                // Picks a flat cell index in 0 to columns*rows-1 and splits it into column and
                // row. The remainder of nextInt is within plus or minus the cell count, so its
                // absolute value is in range. For example, index 40 on a 9-column grid gives row
                // 4, column 4. Cells already mined are retried.
                x = Math.abs(random.nextInt() % (columns * rows));
                y = x / columns;
                x %= columns;
            } while (mineMap[x][y] == MINE);
            mineMap[x][y] = MINE;
        }

        // The border is drawn before the cells. The cells cover pixels up to boardWidth-2 and
        // boardHeight-2, so only the right and bottom border lines stay visible.
        boardGraphics.setColor(0x000000);
        boardGraphics.drawRect(0, 0, boardWidth - 1, boardHeight - 1);

        for (x = 0; x < columns; x++) {
            final int xPos = x * cellWidth;
            for (y = 0; y < rows; y++) {
                final int yPos = y * cellHeight;
                boardGraphics.drawImage(hiddenCellImage, xPos, yPos,
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        screenGraphics.setFont(font);
    }

    /**
     * Clears a 100-pixel strip, then draws the flags left at the left edge, the difficulty name 18
     * pixels in and the elapsed seconds right-aligned at the strip's end. A difficulty outside 0
     * to 2 draws no name.
     */
    public void drawStatus() {
        screenGraphics.setColor(0x00ffffff);
        screenGraphics.fillRect(statusX, statusY, statusWidth, statusHeight);

        screenGraphics.setColor(0x000000);
        screenGraphics.drawString("" + flagsLeft, statusX, statusY,
                Graphics.TOP | Graphics.LEFT);

        switch (midlet.difficulty) {
            case 0:
                screenGraphics.drawString("Easy", statusX + 18, statusY,
                        Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                screenGraphics.drawString("Medium", statusX + 18, statusY,
                        Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                screenGraphics.drawString("Hard", statusX + 18, statusY,
                        Graphics.TOP | Graphics.LEFT);
                break;
        }
        screenGraphics.drawString("" + elapsedSeconds + " secs",
                statusX + statusWidth, statusY,
                Graphics.TOP | Graphics.RIGHT);

    }

    /**
     * Rebuilds the whole back buffer: board and cursor through the view clip, then the status line
     * and, for a finished game, a centred message box, and repaints the full canvas.
     */
    public synchronized void redraw() {
        screenGraphics.setClip(viewX, viewY, viewWidth, viewHeight);
        screenGraphics.drawImage(boardImage, boardOffsetX, boardOffsetY,
                Graphics.TOP | Graphics.LEFT);
        screenGraphics.drawRect(cursor[0] * cellWidth + boardOffsetX + 1,
                cursor[1] * cellHeight + boardOffsetY + 1, cellWidth - 2,
                cellHeight - 2);

        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        drawStatus();

        if (gameState == STATE_GAME_OVER) {
            String gameOverString = "Game Over";
            // The box is the text width plus 4 pixels and is clamped to the screen's top-left on
            // small screens. For example, 60-pixel text on a 176-pixel screen gives a 64-pixel box
            // at x 56. The text itself is centred on the screen's middle.
            short gameOverWidth = (short) (font.stringWidth(gameOverString) + 4);
            short gameOverHeight = (short) (font.getHeight() + 2);

            short gameOverX = (short) ((screenWidth - gameOverWidth) / 2);
            short gameOverY = (short) ((screenHeight - gameOverHeight) / 2);

            if (gameOverX < 0) {
                gameOverX = 0;
            }
            if (gameOverY < 0) {
                gameOverY = 0;
            }

            screenGraphics.setColor(0x00ffffff);
            screenGraphics.fillRect(gameOverX, gameOverY, gameOverWidth,
                    gameOverHeight);

            screenGraphics.setColor(0x000000);
            screenGraphics.drawString(gameOverString, screenWidth / 2,
                    gameOverY + 2,
                    Graphics.HCENTER | Graphics.TOP);

            screenGraphics.drawRect(gameOverX, gameOverY, gameOverWidth - 1,
                    gameOverHeight);
        } else if (gameState == STATE_GAME_COMPLETED) {
            String gameCompletedString = "COMPLETED";
            String scoreString = "in " + elapsedSeconds + " Secs";
            // The box width follows "COMPLETED" only, while the height fits two lines plus
            // spacing; the time line is centred on its own.
            short gameCompletedWidth = (short) (font.stringWidth(
                    gameCompletedString) + 4);
            short gameCompletedHeight = (short) ((font.getHeight() * 2) + 5);

            short gameCompletedX = (short) ((screenWidth - gameCompletedWidth) /
                    2);
            short gameCompletedY = (short) ((screenHeight -
                    gameCompletedHeight) /
                    2);

            if (gameCompletedX < 0) {
                gameCompletedX = 0;
            }
            if (gameCompletedY < 0) {
                gameCompletedY = 0;
            }

            screenGraphics.setColor(0x00ffffff);
            screenGraphics.fillRect(gameCompletedX, gameCompletedY,
                    gameCompletedWidth, gameCompletedHeight);

            screenGraphics.setColor(0x000000);
            screenGraphics.drawString(gameCompletedString, screenWidth / 2,
                    gameCompletedY + 3,
                    Graphics.HCENTER | Graphics.TOP);
            screenGraphics.drawString(scoreString, screenWidth / 2,
                    gameCompletedY + font.getHeight() + 4,
                    Graphics.HCENTER | Graphics.TOP);

            screenGraphics.drawRect(gameCompletedX, gameCompletedY,
                    gameCompletedWidth - 1, gameCompletedHeight);
        }

        repaint();
    }

    public void paint(Graphics g) {
        // All drawing goes into screenImage elsewhere; painting only copies it.
        g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Any soft key opens the menu; keys 2, 4, 6, 8 move, 5 uncovers and 1 toggles a flag, other
     * keys go through the device's game action mapping.
     */
    public void keyPressed(int keyCode) {
        switch (keyCode) {
            case KEY_SOFTKEY1:
            case KEY_SOFTKEY2:
            case KEY_SOFTKEY3:
                // Soft keys open the menu instead of queuing an action, so pendingAction is left
                // as it was.
                if (menuEnabled) {
                    Display.getDisplay(midlet).setCurrent(menuList);
                }
                break;
            case Canvas.KEY_NUM2:
                pendingAction = Canvas.UP;
                break;
            case Canvas.KEY_NUM4:
                pendingAction = Canvas.LEFT;
                break;
            case Canvas.KEY_NUM6:
                pendingAction = Canvas.RIGHT;
                break;
            case Canvas.KEY_NUM8:
                pendingAction = Canvas.DOWN;
                break;
            case Canvas.KEY_NUM5:
                pendingAction = Canvas.FIRE;
                break;
            case Canvas.KEY_NUM1:
                pendingAction = GAME_ACTION_FLAG;
                break;
            default:
                // Keys without a game action give 0, which handleAction treats as unknown. A key
                // mapped to GAME_A is handled like FIRE.
                pendingAction = this.getGameAction(keyCode);
                break;
        }
    }

    /**
     * A tap on the board above the status line moves the cursor to the tapped cell and queues a
     * reveal; taps elsewhere are ignored.
     */
    public void pointerPressed(final int x, final int y) {
        // Taps on the status line fall outside because y must be above statusY. The cursor moves
        // here directly rather than through pendingAction. For example, with boardOffsetX 15 and
        // 16-pixel cells, a tap at x 50 selects column (50 - 15) / 16 = 2.
        if (x >= boardOffsetX && x < boardRight &&
                y >= boardOffsetY && y < statusY) {
            cursor[0] = (byte) ((x - boardOffsetX) / cellWidth);
            cursor[1] = (byte) ((y - boardOffsetY) / cellHeight);
            pendingAction = Canvas.FIRE;
        }
    }

    /**
     * Returns true only while a game is in progress and the action is one it knows; every path
     * clears pendingAction so an action runs once. Moves are clamped to the grid edges.
     */
    public boolean handleAction(final int action) {
        if (gameState == STATE_IN_GAME) {
            switch (action) {
                case Canvas.UP:
                    if (cursor[1] > 0) {
                        cursor[1]--;
                    }
                    pendingAction =  -1;
                    return true;

                case Canvas.LEFT:
                    if (cursor[0] > 0) {
                        cursor[0]--;
                    }
                    pendingAction =  -1;
                    return true;

                case Canvas.RIGHT:
                    if (cursor[0] < (columns - 1)) {
                        cursor[0]++;
                    }
                    pendingAction =  -1;
                    return true;

                case Canvas.DOWN:
                    if (cursor[1] < (rows - 1)) {
                        cursor[1]++;
                    }
                    pendingAction =  -1;
                    return true;

                case Canvas.FIRE:
                case Canvas.GAME_A:
                    // The mine check comes before any flag check, so firing on a flagged mine also
                    // ends the game. Every mine is shown and marked CLEAR, which leaves endGame's
                    // flagging loop nothing to change on a loss.
                    if (mineMap[cursor[0]][cursor[1]] == MINE) {
                        for (int x = 0; x < columns; x++) {
                            for (int y = 0; y < rows; y++) {
                                if (mineMap[x][y] == MINE) {
                                    cellState[x][y] = STATE_CELL_CLEAR;
                                    boardGraphics.drawImage(bombImage,
                                            cellWidth * x, cellHeight * y,
                                            Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }

                        // gameState must be set before endGame, since endGame and its redraw use
                        // it to choose the overlay and whether to offer a score.
                        gameState = STATE_GAME_OVER;
                        endGame();

                        pendingAction =  -1;

                        // Needs the sounds array filled by loadSounds first.
                        playSound(0, 1);

                        vibrate(200);

                        return true;
                    } else {
                        // revealCell does nothing on a flagged cell. In the win check, a flagged
                        // safe cell counts as handled because its state is not UNKNOWN.
                        revealCell(cursor[0], cursor[1]);

                        boolean allVisited = true;
                        for (int x = 0; x < columns && allVisited; x++) {
                            for (int y = 0; y < rows && allVisited; y++) {
                                if (cellState[x][y] ==
                                        STATE_CELL_UNKNOWN && mineMap[x][y] !=
                                        MINE) {
                                    allVisited = false;
                                }
                            }
                        }
                        if (allVisited) {
                            gameState = STATE_GAME_COMPLETED;
                            endGame();

                            playSound(1, 1);

                            pendingAction =  -1;

                            return true;
                        }
                    }
                    pendingAction =  -1;
                    return true;

                case GAME_ACTION_FLAG:
                    // Only hidden and flagged cells toggle; revealed cells ignore the flag action.
                    // needsRedraw makes updateFrame refresh the flag count on the status line.
                    if (cellState[cursor[0]][cursor[1]] == STATE_CELL_UNKNOWN) {
                        cellState[cursor[0]][cursor[1]] = STATE_CELL_FLAGGED;
                        boardGraphics.drawImage(flagImage, cellWidth * cursor[0],
                                cellHeight *
                                cursor[1],
                                Graphics.TOP | Graphics.LEFT);
                        flagsLeft--;
                        needsRedraw = true;
                    } else if (cellState[cursor[0]][cursor[1]] ==
                            STATE_CELL_FLAGGED) {
                        cellState[cursor[0]][cursor[1]] = STATE_CELL_UNKNOWN;
                        boardGraphics.drawImage(hiddenCellImage,
                                cellWidth * cursor[0],
                                cellHeight * cursor[1],
                                Graphics.TOP | Graphics.LEFT);
                        flagsLeft++;
                        needsRedraw = true;
                    }
                    pendingAction =  -1;
                    return true;

                default:
                    break;
            }
        }
        pendingAction =  -1;
        return false;
    }

    /**
     * Recursive flood fill. A hidden cell is marked before any recursion, so each cell is
     * processed at most once. Flagged and revealed cells stop the fill.
     */
    public void revealCell(byte x, byte y) {
        if (cellState[x][y] == STATE_CELL_UNKNOWN) {
            byte xVal, yVal, mineCount = 0;
            for (xVal = -1; xVal <= 1; xVal++) {
                if ((xVal + x) < 0 || (xVal + x) >= columns) {
                    continue;
                }
                for (yVal = -1; yVal <= 1; yVal++) {
                    if (xVal == 0 && yVal == 0) {
                        continue;
                    }
                    if ((yVal + y) < 0 || (yVal + y) >= rows) {
                        continue;
                    }
                    if (mineMap[x + xVal][y + yVal] == MINE) {
                        mineCount++;
                    }
                }
            }
            // A revealed cell stores 2 plus its neighbouring mine count; for example, three
            // neighbouring mines give state 5 and numberImages[3].
            if (mineCount > 0) {
                cellState[x][y] = (byte) (mineCount + STATE_CELL_CLEAR);
                boardGraphics.drawImage(numberImages[mineCount], x * cellWidth,
                        y * cellHeight,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                cellState[x][y] = STATE_CELL_CLEAR;
                boardGraphics.drawImage(numberImages[0], x * cellWidth,
                        y * cellHeight,
                        Graphics.TOP | Graphics.LEFT);
                // Only cells with no neighbouring mines spread to all of their in-grid neighbours.
                for (xVal = -1; xVal <= 1; xVal++) {
                    if ((xVal + x) < 0 || (xVal + x) >= columns) {
                        continue;
                    }
                    for (yVal = -1; yVal <= 1; yVal++) {
                        if (xVal == 0 && yVal == 0) {
                            continue;
                        }
                        if ((yVal + y) < 0 || (yVal + y) >= rows) {
                            continue;
                        }
                        revealCell((byte) (x + xVal), (byte) (y + yVal));
                    }
                }
            }
        }
    }

    /**
     * Disarms the ticker, then flags every still-hidden mine and lowers flagsLeft for each. On a
     * win, redraw runs before offerScore, which may switch the display to a name-entry form.
     */
    public void endGame() {
        midlet.boardTicker.disarm();

        for (byte x = 0; x < columns; x++) {
            for (byte y = 0; y < rows; y++) {
                if (mineMap[x][y] == MINE && cellState[x][y] ==
                        STATE_CELL_UNKNOWN) {
                    cellState[x][y] = STATE_CELL_FLAGGED;
                    boardGraphics.drawImage(flagImage, cellWidth * x,
                            cellHeight * y,
                            Graphics.TOP | Graphics.LEFT);
                    flagsLeft--;
                }
            }
        }
        if (gameState == STATE_GAME_COMPLETED) {
            redraw();
            midlet.scores.offerScore(elapsedSeconds, this);
        } else {
            redraw();
        }

        // Resets the tick reference so time passing after the end is not counted.
        lastTickTime = System.currentTimeMillis();
    }

    public void vibrate(int duration) {
        // Any exception from the vibration call is ignored, so the game continues without
        // vibration.
        try {
            if (vibrationEnabled) {
                DeviceControl.startVibra(50, duration);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds three tone sequences from hex text. Index 2 is played at half the gain of the others
     * and is treated by playSound as music. An exception stops loading and leaves the remaining
     * entries null.
     */
    public static void loadSounds() {
        try {
            sounds = new Sound[3];
            sounds[0] = new Sound(
                    decodeHex("024A3A59B58DD1BDB9940400191C61A61862061A6D86A06986206185E061A000"), Sound.FORMAT_TONE);
            sounds[0].setGain(50);
            sounds[1] = new Sound(
                    decodeHex("024A3A59B58DD1BDB99404002F2A492418498498598418498418598418658418718418658418718418A22C20C24900"), Sound.FORMAT_TONE);
            sounds[1].setGain(50);
            sounds[2] = new Sound(
                    decodeHex("024A3A7D89BDB589CD7DD1A195B5957DCDA1BC0400731C4604204E04205204205A04206204205204206204184205E04204E04205E04184205A04204A04205A04184204604204E04205204205A0420620420520420620420A23021049B81081881081481081881081B80000"), Sound.FORMAT_TONE);
            sounds[2].setGain(25);
        } catch (Exception e) {
        }
    }

    public static void playSound(final int index, final int loop) {
        // Music (index 2) depends on musicEnabled and is started only when stopped, so repeated
        // calls leave a playing tune alone. Other indexes depend on soundEnabled.
        if (index == 2) {
            if (musicEnabled) {
                if (sounds[2].getState() == Sound.SOUND_STOPPED) {
                    sounds[2].play(loop);
                }
            }
        } else if (soundEnabled) {
            sounds[index].play(loop);
        }
    }

    public static void stopSound(final int index) {
        sounds[index].stop();
    }

    /**
     * Turns each pair of characters into one byte, high nibble first. Only digits and uppercase A
     * to F are read correctly, and the length must be even or charAt(i + 1) goes past the end. For
     * example, "4A" gives 4 * 16 + 10 = 74.
     */
    private static byte[] decodeHex(String hexString) {
        byte[] result = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length(); i += 2) {
            int lsn = hexString.charAt(i + 1);
            if (lsn >= '0' && lsn <= '9') {
                lsn -= '0';
            } else {
                lsn -= 'A' - 10;
            }

            int msn = hexString.charAt(i);
            if (msn >= '0' && msn <= '9') {
                msn -= '0';
            } else {
                msn -= 'A' - 10;
            }

            result[i / 2] = (byte) (msn * 16 + lsn);
        }
        return result;
    }
}
