/*
 * Tests for the menus, each run against a fresh headless host started through Golf. The tests
 * steer by key presses, read the menu canvas's private fields by reflection, and compare what it
 * paints with text drawn at an expected place and colour. The settings test restarts the MIDlet in
 * the same host, so what it stored must still be there.
 */
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import static org.junit.Assert.*;

/** The menus: start, main menu, high scores, settings and instructions. */
public class MenuTest {
    /**
     * Colours seen at pixel (0, 64) during the start sequence: the logo, the second splash, then
     * the menu background.
     */
    static final int LOGO = 0x283c8c, SPLASH = 0x3c8c3c, MENU_BG = 0xc8e6be;
    static final String NEW_GAME = GolfMidlet.getMessage(2), HIGH_SCORES = GolfMidlet.getMessage(3),
            SETTINGS = GolfMidlet.getMessage(4), INSTRUCTIONS = GolfMidlet.getMessage(5);

    /**
     * Repaints the menu off-screen until its pixel at the left edge, halfway down, has the colour,
     * and fails after Golf's timeout.
     */
    static void waitForPixel(final MainCanvas menu, final int color) {
        Golf.waitFor("the colour " + Integer.toHexString(color), new Callable<Boolean>() {
            public Boolean call() {
                return Golf.pixel(menu, 0, 64) == color;
            }
        });
    }

    /**
     * A header is centred with the same offset as a menu item, one pixel further right, in black
     * at y 2.
     */
    static boolean headerShows(MainCanvas menu, String title) {
        int x = 64 - GolfMidlet.smallFont.stringWidth(title) / 2 + 10 + 1;
        return Golf.shows(menu, title, x, 2, Graphics.TOP | Graphics.LEFT, 0);
    }

    @Test
    public void startShowsTheTwoSplashScreensThenTheMainMenu() {
        Golf golf = Golf.start();
        MainCanvas menu = golf.waitForScreen(MainCanvas.class);
        // Each wait begins only after the one before it has succeeded, so the three colours must
        // appear in this order.
        waitForPixel(menu, LOGO);
        waitForPixel(menu, SPLASH);
        waitForPixel(menu, MENU_BG);
        golf.menu();
        assertArrayEquals(new String[] {NEW_GAME, HIGH_SCORES, SETTINGS, INSTRUCTIONS}, (String[]) Golf.get(menu, "itemNames"));
        assertTrue(headerShows(menu, "Golf"));
        assertTrue(Golf.showsItem(menu, NEW_GAME, 0, true));
        assertTrue(Golf.showsItem(menu, INSTRUCTIONS, 3, false));
    }

    @Test
    public void mainMenuWrapsBothWaysAndExitQuits() {
        Golf golf = Golf.start();
        MainCanvas menu = golf.menu();
        // Up from the first item wraps to the last, index 3 of four, and the cursor row follows
        // it.
        golf.key(Golf.UP);
        assertEquals(3, Golf.getInt(menu, "topItem"));
        assertEquals(3, Golf.getInt(menu, "cursorRow"));
        assertTrue(Golf.showsItem(menu, INSTRUCTIONS, 3, true));
        golf.key(Golf.DOWN);
        assertEquals(0, Golf.getInt(menu, "topItem"));
        assertTrue(Golf.showsItem(menu, NEW_GAME, 0, true));
        // The right soft key on the main menu quits, after which the host no longer reports this
        // MIDlet as current.
        golf.key(Golf.RIGHT_SOFT);
        final GolfMidlet midlet = golf.midlet;
        Golf.waitFor("the game to quit", new Callable<Boolean>() {
            public Boolean call() {
                return org.microemu.MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
        // No game was started, so quitting leaves no saved game.
        assertNull(golf.midlet.readSavedGame());
    }

    @Test
    public void highScoresShowEachCoursesBestWithItsName() {
        Golf golf = Golf.start();
        MainCanvas menu = golf.menu();
        // A score of 70 on course 1 is expected as -2 below, so the list shows each score against
        // a par of 72.
        golf.midlet.saveScore(1, 70, "Ann");
        golf.choose(HIGH_SCORES);
        assertEquals(3, Golf.getInt(menu, "currScreen"));
        assertTrue(headerShows(menu, HIGH_SCORES));
        int left = Graphics.TOP | Graphics.LEFT;
        // Course 0 has no score, so message 52 is expected where course 1 shows its name.
        assertTrue(Golf.shows(menu, "Birchwood", 33, 20, left, 0));
        assertTrue(Golf.shows(menu, GolfMidlet.getMessage(52), 40, 31, left, 0));
        assertTrue(Golf.shows(menu, "Glen Waters", 33, 50, left, 0));
        assertTrue(Golf.shows(menu, "Ann", 40, 61, left, 0));
        assertTrue(Golf.shows(menu, "-2", 123, 61, Graphics.TOP | Graphics.RIGHT, 0));
        golf.key(Golf.RIGHT_SOFT);
        golf.menu();
    }

    @Test
    public void settingsKeepVibrationAcrossStartsAndClearScoresEmptiesThem() {
        Golf golf = Golf.start();
        assertTrue(golf.midlet.isVibration());
        golf.choose(SETTINGS);
        MainCanvas menu = golf.waitForScreen(MainCanvas.class);
        assertEquals(9, Golf.getInt(menu, "currScreen"));
        // Left soft toggles the first option, vibration; right soft goes back to the main menu,
        // and right soft there quits.
        golf.key(Golf.LEFT_SOFT);
        golf.key(Golf.RIGHT_SOFT);
        golf.menu();
        golf.key(Golf.RIGHT_SOFT);

        // A restart keeps the record stores, so vibration stays off.
        golf.restart();
        assertFalse(golf.midlet.isVibration());
        golf.midlet.saveScore(0, 68, "Bo");
        golf.choose(SETTINGS);
        menu = golf.waitForScreen(MainCanvas.class);
        CheckMenu options = (CheckMenu) Golf.get(menu, "optionsMenu");
        assertFalse(options.getChecked()[0]);
        // Selecting the second option and pressing right soft leads to screen 11, where Down
        // changes nothing.
        golf.key(Golf.DOWN);
        golf.key(Golf.LEFT_SOFT);
        golf.key(Golf.RIGHT_SOFT);
        assertEquals(11, Golf.getInt(menu, "currScreen"));
        golf.key(Golf.DOWN);
        assertEquals(11, Golf.getInt(menu, "currScreen"));
        // With no further key the main menu comes back by itself, or this wait would time out;
        // vibration is left as it was.
        golf.menu();
        assertFalse(golf.midlet.isVibration());
        golf.choose(HIGH_SCORES);
        // The course 0 score just saved is gone, so its row shows message 52 as on an empty store.
        assertTrue(Golf.shows(menu, GolfMidlet.getMessage(52), 40, 31, Graphics.TOP | Graphics.LEFT, 0));
    }

    @Test
    public void instructionsShowTheWrappedHelpAndScrollWithinItsEnds() {
        Golf golf = Golf.start();
        golf.choose(INSTRUCTIONS);
        MainCanvas menu = golf.waitForScreen(MainCanvas.class);
        HelpViewer help = (HelpViewer) Golf.get(menu, "helpPage");
        java.util.Vector lines = (java.util.Vector) Golf.get(help, "lines");
        int left = Graphics.TOP | Graphics.LEFT;
        assertTrue(Golf.shows(menu, (String) lines.elementAt(0), 30, 17, left, 0));
        golf.key(Golf.UP);
        assertEquals(0, Golf.getInt(help, "scrollOffset"));
        // One Down per line is more than enough; the offset stops six short of the line count, so
        // six lines show at a 15-pixel pitch and the last lies at y 17 + 5 * 15 = 92. With 10
        // lines the offset stops at 4.
        for (int i = 0; i < lines.size(); i++) golf.key(Golf.DOWN);
        assertEquals(lines.size() - 6, Golf.getInt(help, "scrollOffset"));
        assertTrue(Golf.shows(menu, (String) lines.lastElement(), 30, 17 + 5 * 15, left, 0));
        golf.key(Golf.UP);
        assertEquals(lines.size() - 7, Golf.getInt(help, "scrollOffset"));
        // Leaving the help screen drops the viewer.
        golf.key(Golf.RIGHT_SOFT);
        golf.menu();
        assertNull(Golf.get(menu, "helpPage"));
    }
}
