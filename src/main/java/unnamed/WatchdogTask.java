package unnamed;

import java.util.TimerTask;

public class WatchdogTask extends TimerTask {
    private BoardCanvas board;
    private boolean armed;

    public WatchdogTask(BoardCanvas board) {
        this.board = board;
        this.armed = false;
        // Constructing the task resets the board's lastTickTime to now.
        this.board.lastTickTime = System.currentTimeMillis();
    }

    public void run() {
        // Ticks do nothing until arm() is called, and only while the game is in play, so an early
        // or stray timer fire skips the frame.
        if (armed && board.gameState == BoardCanvas.STATE_IN_GAME) {
            board.updateFrame();
        }
    }

    public void arm() {
        this.armed = true;
    }

    public void disarm() {
        this.armed = false;
    }
}
