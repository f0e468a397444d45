import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Runs the game in MicroEmulator's headless host and presses its keys as a player would. */
final class Golf {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2;
    static final int KEY_2 = '2', KEY_4 = '4', KEY_5 = '5', KEY_6 = '6', KEY_8 = '8';
    static final long TIMEOUT_MS = 30000;

    GolfMidlet midlet;

    /** Starts the host with an empty record store and waits for the MIDlet's first screen. */
    static Golf start() {
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "128", "128",
                "--appclassloader", "system", "GolfMidlet", "--propertiesjad", "src/main/resources/Golf.jad"});
        return new Golf().attach(null);
    }

    /** Starts the MIDlet again in the same host, so its record stores are kept. */
    Golf restart() {
        MIDlet old = midlet;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return attach(old);
    }

    private Golf attach(final MIDlet old) {
        midlet = waitFor("the MIDlet to start", new Callable<GolfMidlet>() {
            public GolfMidlet call() {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return m instanceof GolfMidlet && m != old && Display.getDisplay(m).getCurrent() != null ? (GolfMidlet) m : null;
            }
        });
        return this;
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    private DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key through the host, and waits until the game has handled it. */
    void key(int code) {
        DisplayAccess access = access();
        access.keyPressed(code);
        access.keyReleased(code);
        settle();
    }

    void command(String label) {
        Displayable d = current();
        access().commandAction(new Command(label, Command.OK, 1), d);
        settle();
    }

    /** Waits until the events queued so far have been handled on the host's event thread. */
    void settle() {
        final CountDownLatch done = new CountDownLatch(1);
        try {
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
        } catch (NullPointerException quit) {
            // A MIDlet that has quit has no display and handles no more events.
            return;
        }
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        try {
            while (!done.await(20, TimeUnit.MILLISECONDS) && MIDletBridge.getCurrentMIDlet() == midlet)
                if (System.currentTimeMillis() > end) fail("the event thread is stuck");
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    <T extends Displayable> T waitForScreen(final Class<T> type) {
        return waitFor("a " + type.getName(), new Callable<T>() {
            public T call() {
                Displayable d = current();
                return type.isInstance(d) ? type.cast(d) : null;
            }
        });
    }

    static <T> T waitFor(String what, Callable<T> check) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        try {
            while (System.currentTimeMillis() < end) {
                T value = check.call();
                if (value != null && !Boolean.FALSE.equals(value)) return value;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        fail("timed out waiting for " + what);
        return null;
    }

    /** Reads a private field, for checks and for timing keys as a player watching the screen would. */
    static Object get(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int getInt(Object owner, String name) {
        return ((Integer) get(owner, name)).intValue();
    }

    static boolean getBoolean(Object owner, String name) {
        return ((Boolean) get(owner, name)).booleanValue();
    }

    MainCanvas menu() {
        final MainCanvas menu = waitForScreen(MainCanvas.class);
        waitFor("the main menu", new Callable<Boolean>() {
            public Boolean call() {
                return getInt(menu, "currScreen") == 2;
            }
        });
        return menu;
    }

    /** Moves the main menu's highlight down to the item and selects it. */
    void choose(String item) {
        MainCanvas menu = menu();
        for (int i = 0; !item.equals(((String[]) get(menu, "itemNames"))[getInt(menu, "topItem")]); i++) {
            if (i > 8) fail("no menu item " + item);
            key(DOWN);
        }
        key(LEFT_SOFT);
    }

    /** New game on the given course against the given opponent, up to the first shot's details. */
    GameCanvas newGame(int course, int opponent) {
        choose(GolfMidlet.getMessage(2));
        for (int i = 0; i < course; i++) key(DOWN);
        key(LEFT_SOFT);
        for (int i = 0; i < opponent; i++) key(DOWN);
        key(LEFT_SOFT);
        return waitForScreen(GameCanvas.class);
    }

    static final int SHOT_DETAILS = 0x4, VIEW_HOLE = 0x8, CLUB = 0x10, AIM = 0x20, FILLING = 0x40,
            EMPTYING = 0x80, FLYING = 0x100, RESULT = 0x200, HOLE_DONE = 0x400;

    static void waitState(final GameCanvas game, final int state) {
        waitFor("game state " + state, new Callable<Boolean>() {
            public Boolean call() {
                return game.getState() == state;
            }
        });
    }

    /** Waits for the bar to pass the given width, as a player watching it would. */
    static void waitBar(final GameCanvas game, final int state, final int width, final boolean growing) {
        waitFor("the swing meter at " + width, new Callable<Boolean>() {
            public Boolean call() {
                int w = getInt(game, "barWidth");
                return game.getState() != state || (growing ? w >= width : w <= width);
            }
        });
    }

    /** The player's shot from the shot details: the suggested club, the aim turned right, a swing. */
    void playerShot(GameCanvas game, int turns, int backswing) {
        key(KEY_5);
        waitState(game, VIEW_HOLE);
        key(KEY_5);
        waitState(game, CLUB);
        key(KEY_5);
        waitState(game, AIM);
        for (int i = 0; i < turns; i++) key(KEY_6);
        swing(game, backswing);
    }

    void swing(GameCanvas game, int backswing) {
        key(KEY_5);
        waitBar(game, FILLING, backswing, true);
        key(KEY_5);
        // 18 px of a 94-px meter gives a power of 19: almost no curve.
        waitBar(game, EMPTYING, 18, false);
        key(KEY_5);
    }

    private int[] from;
    private int turns;

    /**
     * Plays the next shot, whoever's it is, and waits for its result; false once the scorecard
     * shows instead. The player swings 78 px back at the pin, and turns a little further right
     * each time the ball comes back to where it was.
     */
    boolean nextShot(final GameCanvas game) {
        waitFor("the next shot or the scorecard", new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof StatsCanvas || game.getState() == SHOT_DETAILS;
            }
        });
        if (current() instanceof StatsCanvas) return false;
        int strokes = getInt(game, "playerShots") + getInt(game, "phoneShots");
        if (getBoolean(game, "isPhoneTurn")) key(KEY_5);
        else {
            int[] ball = (int[]) get(game, "ballPos");
            turns = Arrays.equals(ball, from) ? turns + 1 : 0;
            from = (int[]) ball.clone();
            playerShot(game, turns, 78);
        }
        waitForStrokes(game, strokes + 1);
        return true;
    }

    /** Waits for the result of the shot that makes the given number of strokes on the hole. */
    static void waitForStrokes(final GameCanvas game, final int strokes) {
        // The stroke is counted last, once the result is set.
        waitFor("the shot's result", new Callable<Boolean>() {
            public Boolean call() {
                return getInt(game, "playerShots") + getInt(game, "phoneShots") == strokes;
            }
        });
    }

    StatsCanvas playHole(GameCanvas game) {
        for (int shots = 0; nextShot(game); shots++)
            if (shots > 60) fail("the hole did not end");
        return (StatsCanvas) current();
    }

    static String[][] scores(GolfMidlet midlet) {
        try {
            return midlet.loadScores();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * What the screen shows: the displayable painted into a 128x128 image on the host's event
     * thread, where the host paints it too.
     */
    static int[] screen(final Displayable d) {
        final Image image = Image.createImage(128, 128);
        final CountDownLatch done = new CountDownLatch(1);
        final Exception[] failure = new Exception[1];
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                try {
                    Method paint = d.getClass().getDeclaredMethod("paint", Graphics.class);
                    paint.setAccessible(true);
                    paint.invoke(d, image.getGraphics());
                } catch (Exception e) {
                    failure[0] = e;
                }
                done.countDown();
            }
        });
        try {
            if (!done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) fail("the event thread is stuck");
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (failure[0] != null) throw new RuntimeException(failure[0]);
        return rgb(image);
    }

    /** The image's pixels as 0xRRGGBB. */
    private static int[] rgb(Image image) {
        int[] rgb = new int[128 * 128];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xffffff;
        return rgb;
    }

    static int pixel(Displayable d, int x, int y) {
        return screen(d)[y * 128 + x];
    }

    /** Whether the screen shows the text there: every pixel that the text fills wholly has its colour. */
    static boolean shows(Displayable d, String text, int x, int y, int anchor, int color) {
        int[] screen = screen(d);
        Image image = Image.createImage(128, 128);
        Graphics g = image.getGraphics();
        g.setColor(0xff00ff);
        g.fillRect(0, 0, 128, 128);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(color);
        g.drawString(text, x, y, anchor);
        int[] ink = rgb(image);
        int inked = 0;
        for (int i = 0; i < ink.length; i++) {
            if (ink[i] != color) continue;
            if (screen[i] != color) return false;
            inked++;
        }
        return inked > 0;
    }

    /** Whether a main menu row shows the item, black or, on the highlight, white. */
    static boolean showsItem(MainCanvas menu, String item, int row, boolean highlighted) {
        int x = 64 - GolfMidlet.smallFont.stringWidth(item) / 2 + 10;
        return shows(menu, item, x, ((int[]) get(menu, "itemY"))[row], Graphics.TOP | Graphics.LEFT, highlighted ? 0xffffff : 0);
    }
}
