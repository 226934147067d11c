package unnamed;

import java.util.TimerTask;

public class WatchdogTask extends TimerTask {
    private BoardCanvas monitor;
    private boolean armed;

    public WatchdogTask(BoardCanvas monitor) {
        this.monitor = monitor;
        this.armed = false;
        // Constructing the task resets the monitor's lastTickTime to now.
        this.monitor.lastTickTime = System.currentTimeMillis();
    }

    public void run() {
        // Ticks do nothing until arm() is called, and only while gameState is 5, so an early or
        // stray timer fire skips the frame.
        if (armed && monitor.gameState == 5) {
            monitor.updateFrame();
        }
    }

    public void arm() {
        this.armed = true;
    }

    public void disarm() {
        this.armed = false;
    }
}
