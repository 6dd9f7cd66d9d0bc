import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.ui.CommandUI;

/**
 * Runs icTank in MicroEmulator's Headless phone and presses its keys the way the phone does:
 * keys go through the display's event queue, soft keys are the commands under the screen.
 */
class Phone {

    /**
     * Starts a new icTank, as the phone does when the user picks it; the phone first destroys
     * the one before, so each test gets a fresh game.
     */
    static TankGameCanvas start() {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "icTank"});
        waitFor("the game on the screen", () -> display().getCurrentUI() != null);
        return icTank.screen;
    }

    /** Starts the game, skips the intro and waits for the menu. */
    static TankGameCanvas menu() {
        TankGameCanvas s = start();
        skip(s);
        waitFor("the menu", () -> s.state == 2 && s.subState == 3);
        return s;
    }

    /**
     * Presses skip while the intro's smile waits. The soft key comes from another thread than
     * the painting, so it is pressed where no frame moves the intro on to its next step.
     */
    static void skip(TankGameCanvas s) {
        waitFor("the smile", () -> s.subState == 4);
        soft("跳过");
    }

    /** Picks "新游戏" and waits until the board of level 1 is drawn. */
    static TankGameCanvas newGame() {
        TankGameCanvas s = menu();
        tap(Canvas.FIRE);
        waitFor("the game", () -> s.state == 3);
        waitForBoard(s);
        return s;
    }

    static void waitForBoard(TankGameCanvas s) {
        waitFor("the board", () -> !(Boolean) get(s, "showLevelTitle") && !(Boolean) get(s, "needRedraw"));
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static MIDletAccess midlet() {
        return MIDletBridge.getMIDletAccess();
    }

    static void press(int gameAction) {
        display().keyPressed(icTank.screen.getKeyCode(gameAction));
    }

    static void release(int gameAction) {
        display().keyReleased(icTank.screen.getKeyCode(gameAction));
    }

    static void tap(int... gameActions) {
        for (int ga : gameActions) {
            press(ga);
            release(ga);
        }
    }

    /** The soft key with this label, or null when the screen does not show it. */
    static Command softKey(String label) {
        for (Object o : display().getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) o).getCommand();
            if (c.getLabel().equals(label)) return c;
        }
        return null;
    }

    static void soft(String label) {
        Command c = softKey(label);
        if (c == null) throw new AssertionError("no soft key " + label);
        display().commandAction(c, display().getCurrent());
    }

    /** Polls until cond holds; fails after 30 seconds. */
    static void waitFor(String what, BooleanSupplier cond) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for two beats of the game's one-second timer. */
    static void waitASecond(TankGameCanvas s) {
        int t = s.ticker.ticks;
        waitFor("a second", () -> s.ticker.ticks >= t + 2);
    }

    /** Whether the game's MIDlet has ended: the phone is back at its launcher. */
    static boolean ended(icTank m) {
        return MIDletBridge.getCurrentMIDlet() != m && icTank.screen.thread == null;
    }

    /** The colour of the canvas pixel at (x, y) on the phone's screen. */
    static int pixel(int x, int y) {
        J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        Rectangle r = d.getDisplayPaintable();
        int[] rgb = new int[1];
        d.getDisplayImage().getRGB(rgb, 0, 1, r.x + x, r.y + y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Paints the whole phone screen white. */
    static void cover() {
        MutableImage screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        Graphics g = screen.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
    }

    static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static PlayerTank player(TankGameCanvas s) {
        return (PlayerTank) get(s, "player");
    }

    static EnemyTank[] tanks(TankGameCanvas s) {
        return (EnemyTank[]) get(s, "tanks");
    }

    static Bullet[] shots(TankGameCanvas s) {
        return (Bullet[]) get(s, "shots");
    }

    /** Moves e to (x, y), heading in direction (1 left, 2 right, 3 up, 4 down) at speed. */
    static void place(EnemyTank e, int x, int y, int direction, int speed) {
        synchronized (e) {
            e.posX = x;
            e.posY = y;
            e.direction = 0x10 | direction;
            e.speed = speed;
        }
    }

    /** Lets e fire as soon as its next frame allows. */
    static void fire(EnemyTank e) {
        synchronized (e) {
            e.hasFired = false;
            e.fireCooldown = 0;
        }
    }

    /** Keeps the enemies from firing for the rest of the test. */
    static void holdFire(TankGameCanvas s) {
        for (EnemyTank t : tanks(s)) {
            if (t != null) t.fireCooldown = 100000;
        }
    }
}
