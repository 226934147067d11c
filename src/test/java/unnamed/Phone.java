package unnamed;

import com.lanlenia.games.bombs.full.BombsMidlet;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the game in MicroEmulator with no display before each test and works the emulated
 * phone's buttons, as a player does.
 */
public abstract class Phone {

    protected BombsMidlet midlet;
    private Display display;
    private byte[] bombCounts;

    @Before
    public void startPhone() throws Exception {
        // A new phone starts with the class defaults that an earlier test may have changed.
        BoardCanvas.musicEnabled = BoardCanvas.soundEnabled = BoardCanvas.vibrationEnabled = true;
        // Tests write into bombCounts, so a copy is kept and put back after each test.
        bombCounts = BoardCanvas.bombCounts.clone();
        // With the system class loader the MIDlet uses the same classes as this test, so statics
        // such as BoardCanvas.sounds are shared.
        Headless.main(new String[]{"--usesystemclassloader", BombsMidlet.class.getName()});
        started();
    }

    /** Takes the MIDlet that the emulator has just started. */
    protected void started() {
        midlet = (BombsMidlet) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
    }

    @After
    public void stopPhone() {
        BoardCanvas.bombCounts = bombCounts;
        // After Quit the MIDlet has ended and its timers have nothing left to cancel.
        if (MIDletBridge.getCurrentMIDlet() != midlet) {
            return;
        }
        // Timers are cancelled so their threads do not run on into the next test.
        if (midlet.timer != null) {
            midlet.timer.cancel();
        }
        if (shown() instanceof MenuScreen) {
            ((MenuScreen) shown()).timer.cancel();
        }
    }

    protected Displayable shown() {
        return display.getCurrent();
    }

    protected static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms and fails after 5 seconds.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    protected <T extends Displayable> T await(Class<T> screen) throws InterruptedException {
        await(screen.getSimpleName(), () -> screen.isInstance(shown()));
        // The screen may have been shown with events still queued, so they are waited for too.
        handed();
        return screen.cast(shown());
    }

    /**
     * Presses and releases the phone's button of that name ("SOFT1", "SELECT", "DOWN", "5"...)
     * and waits until the MIDlet has been handed the key.
     */
    protected void press(String button) throws InterruptedException {
        J2SEInputMethod keys = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object each : DeviceFactory.getDevice().getButtons()) {
            J2SEButton b = (J2SEButton) each;
            if (b.getName().equals(button)) {
                // '\0' presses the button with no character typed.
                keys.buttonPressed(b, '\0');
                keys.buttonReleased(b, '\0');
                handed();
                return;
            }
        }
        // A button name the device does not have is refused.
        throw new IllegalArgumentException(button);
    }

    /** Taps the screen at that point and waits until the MIDlet has been handed the tap. */
    protected void tap(int x, int y) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
        handed();
    }

    /** Waits for the events queued before it, such as a key or the change of screen, to be handled. */
    private void handed() throws InterruptedException {
        CountDownLatch handed = new CountDownLatch(1);
        // callSerially runs the latch only after the events queued before it.
        display.callSerially(handed::countDown);
        // If the MIDlet ends, the latch may never count down, so that ends the wait too.
        await("the MIDlet to take the event", () -> handed.getCount() == 0 || MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /** Presses a button on the board and waits for the game to take the action. */
    protected void key(BoardCanvas board, String button) throws InterruptedException {
        press(button);
        // pendingAction goes back to -1 once the board has taken the key.
        await("the board to take " + button, () -> board.pendingAction == -1);
    }

    /** Waits for the splash and opens the main menu with the left soft key. */
    protected MenuScreen openMenu() throws InterruptedException {
        MenuScreen menu = await(MenuScreen.class);
        await("the splash", () -> menu.state == 2);
        press("SOFT1");
        await(List.class);
        return menu;
    }

    /** Picks an item of the list shown and selects it with the middle key. */
    protected void choose(String item) throws InterruptedException {
        List list = await(List.class);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                // Selecting first makes the SELECT press pick this item.
                list.setSelectedIndex(i, true);
                press("SELECT");
                // Quit ends the MIDlet and may leave the list shown.
                await("the list to close", () -> shown() != list || MIDletBridge.getCurrentMIDlet() != midlet);
                return;
            }
        }
        throw new IllegalArgumentException(item);
    }

    protected BoardCanvas startGame() throws InterruptedException {
        openMenu();
        choose("Start Game");
        return await(BoardCanvas.class);
    }

    /** Uncovers the top left square with 5, dealing again with Restart until it is as wanted. */
    protected void uncoverUntil(BoardCanvas board, BooleanSupplier wanted) throws InterruptedException {
        key(board, "5");
        while (!wanted.getAsBoolean()) {
            press("SOFT2");
            choose("Restart");
            key(board, "5");
        }
    }

    /** The state of the board that the game keeps to itself. */
    protected static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared on the owner's own class, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    protected static byte[] record(String store, int id) throws Exception {
        // false needs the store to exist already; a missing store throws
        // RecordStoreNotFoundException.
        RecordStore records = RecordStore.openRecordStore(store, false);
        try {
            return records.getRecord(id);
        } finally {
            records.closeRecordStore();
        }
    }

    /** What the phone's screen shows, one int a pixel, row after row. */
    protected int[] screen() {
        int width = shown().getWidth(), height = shown().getHeight();
        Image image = Image.createImage(width, height);
        // Paints the current screen into an off-screen image instead of onto a display.
        MIDletBridge.getMIDletAccess().getDisplayAccess().paint(image.getGraphics());
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    protected static int colour(String image) throws Exception {
        int[] pixel = new int[1];
        // The top left pixel of the image stands for its colour on the screen.
        Image.createImage("/images/" + image + ".png").getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0];
    }
}
