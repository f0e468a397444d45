/*
 * Plays rounds through Golf's key presses, from a new game through shots, holes and the scorecard
 * to the end of a round, leaving the game and restoring it. Most tests read the game's private
 * fields by reflection and compare the painted screen with expected text. Several begin from a
 * hand-built save, written by cardSave and stored by startWithSave before a restart, so they can
 * open the scorecard after any hole without playing up to it. Tests that play shots wait on the
 * stroke totals.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** A round as a player plays it: new game, shots, holes, scorecard, end of round, leaving and saving. */
public class PlayTest {
    static final String CONTINUE = GolfMidlet.getMessage(0), VIEW_SCORES = GolfMidlet.getMessage(1),
            NEW_GAME = GolfMidlet.getMessage(2);

    /** A save made on the scorecard after the given hole, as GolfMidlet.destroyApp writes it. */
    static String cardSave(int opponent, int hole, int course, int[] you, int[] phone) {
        // Fields are opponent, hole, course and a separator, then '.', 18 comma-terminated player
        // strokes, '.', the phone's 18 and a closing '.'; holes past an array are written as 0.
        // For example cardSave(1, 3, 0, {4, 5, 3}, {5, 4, 4}) gives
        // "1,3,0,|,.4,5,3,0,...,0,.5,4,4,0,...,0,.".
        StringBuffer text = new StringBuffer(opponent + "," + hole + "," + course + ",|,.");
        for (int i = 0; i < 18; i++) text.append(i < you.length ? you[i] : 0).append(',');
        text.append('.');
        for (int i = 0; i < 18; i++) text.append(i < phone.length ? phone[i] : 0).append(',');
        return text.append('.').toString();
    }

    /** Quits a freshly started game, stores the save and starts again, so the menu offers Continue. */
    static Golf startWithSave(String save) {
        Golf golf = Golf.start();
        golf.menu();
        // The save is stored after the quit, so it is the record in place when the restarted
        // MIDlet starts.
        golf.key(Golf.RIGHT_SOFT);
        golf.midlet.saveGame(save.getBytes());
        return golf.restart();
    }

    static int[] fours(int holes) {
        int[] scores = new int[holes];
        for (int i = 0; i < holes; i++) scores[i] = 4;
        return scores;
    }

    /** Skips the hole's preview, as a player pressing 5 would, and waits for the first shot. */
    static void skipPreview(Golf golf, GameCanvas game) {
        // State 0x2 follows the hole's opening 0x1 screen; waiting for it first makes the 5 land
        // on the preview.
        Golf.waitState(game, 0x2);
        golf.key(Golf.KEY_5);
        Golf.waitState(game, Golf.SHOT_DETAILS);
    }

    static String[] dialog(GameCanvas game) {
        return (String[]) Golf.get(game, "dialogLines");
    }

    @Test
    public void newGameTakesTheCourseThenTheOpponentThenStartsItsFirstHole() {
        Golf golf = Golf.start();
        // Course 1 is one Down on the course list, opponent 2 two Downs on the opponent list.
        GameCanvas game = golf.newGame(1, 2);
        assertEquals(1, golf.midlet.getCourse());
        assertEquals(2, golf.midlet.getOpponent());
        assertEquals(1, Golf.getInt(game, "holeNumber"));
        assertEquals(1, Golf.getInt(game, "courseNumber"));
        assertEquals(0x1, game.getState());
        // The par line sits 2 pixels below the hole title, drawn in the large font from y 35; the
        // yardage follows one small-font line and 2 pixels lower.
        int y = 35 + Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight() + 2;
        String par = "Par 4";
        assertTrue(Golf.shows(game, par, 64 - GolfMidlet.smallFont.stringWidth("Par 5") / 2, y, Graphics.TOP | Graphics.LEFT, 0));
        String yards = Golf.getInt(game, "totalShots") + " y";
        y += GolfMidlet.smallFont.getHeight() + 2;
        assertTrue(Golf.shows(game, yards, 64 - GolfMidlet.smallFont.stringWidth(yards) / 2, y, Graphics.TOP | Graphics.LEFT, 0));
        Golf.waitState(game, 0x2);
        Golf.waitState(game, Golf.SHOT_DETAILS);
        // The phone's solver takes the chosen opponent as its level.
        assertEquals(2, Golf.getInt(Golf.get(game, "solver"), "level"));
    }

    @Test
    public void thePlayersShotGoesFromViewHoleThroughClubAimAndSwingToItsResult() {
        Golf golf = Golf.start();
        GameCanvas game = golf.newGame(0, 0);
        skipPreview(golf, game);
        assertFalse(Golf.getBoolean(game, "isPhoneTurn"));
        golf.key(Golf.KEY_5);
        Golf.waitState(game, Golf.VIEW_HOLE);
        final int viewY = Golf.getInt(game, "viewY");
        final GameCanvas g = game;
        // Key 2 scrolls the view up one 16-pixel block; the wait also needs pendingKey back at 0,
        // so the key is fully handled before the next press.
        golf.key(Golf.KEY_2);
        Golf.waitFor("the view to move up one block", new Callable<Boolean>() {
            public Boolean call() {
                return Golf.getInt(g, "viewY") == viewY - 16 && Golf.getInt(g, "pendingKey") == 0;
            }
        });
        golf.key(Golf.KEY_5);
        Golf.waitState(game, Golf.CLUB);
        assertEquals(0, Golf.getInt(game, "clubIndex"));
        // Up from club 0 wraps to 12, the last, and two Downs go from 12 through 0 to 1.
        golf.key(Golf.KEY_2);
        assertEquals(12, Golf.getInt(game, "clubIndex"));
        golf.key(Golf.KEY_8);
        golf.key(Golf.KEY_8);
        assertEquals(1, Golf.getInt(game, "clubIndex"));
        golf.key(Golf.KEY_5);
        Golf.waitState(game, Golf.AIM);
        int angle = Golf.getInt(game, "angle");
        golf.key(Golf.KEY_6);
        // Turning right past ANGLE_WRAP wraps to 0 and turning left below 0 wraps to ANGLE_WRAP,
        // so each expected angle is worked out from the one before.
        angle = angle + GameCanvas.ANGLE_STEP <= GameCanvas.ANGLE_WRAP ? angle + GameCanvas.ANGLE_STEP : 0;
        assertEquals(angle, Golf.getInt(game, "angle"));
        golf.key(Golf.KEY_4);
        angle = angle - GameCanvas.ANGLE_STEP >= 0 ? angle - GameCanvas.ANGLE_STEP : GameCanvas.ANGLE_WRAP;
        assertEquals(angle, Golf.getInt(game, "angle"));
        golf.key(Golf.KEY_5);
        // The meter is seen still filling at 20 pixels, and the swing is stopped once it passes
        // 72.
        Golf.waitBar(game, Golf.FILLING, 20, true);
        assertEquals(Golf.FILLING, game.getState());
        Golf.waitBar(game, Golf.FILLING, 72, true);
        golf.key(Golf.KEY_5);
        assertEquals(Golf.EMPTYING, game.getState());
        int shotPower = Golf.getInt(game, "shotPower");
        // The key lands a little after the bar passes 72, so the power is checked as a range.
        assertTrue("" + shotPower, shotPower >= 76 && shotPower <= 95);
        Golf.waitBar(game, Golf.EMPTYING, 18, false);
        golf.key(Golf.KEY_5);
        assertEquals(Golf.FLYING, game.getState());
        // maxPower scales 210 by shotPower over 80: 80 gives 210, 88 gives 231.
        assertEquals(210 * shotPower / 80, Golf.getInt(game, "maxPower"));
        // Waiting for the first stroke means the shot has ended and its result text is in place.
        Golf.waitForStrokes(game, 1);
        assertEquals(GolfMidlet.getMessage(23) + " " + Golf.getInt(game, "distance") + "y", dialog(game)[1]);
        assertEquals(1, Golf.getInt(game, "playerShots"));
    }

    @Test
    public void thePhonesShotIsPlannedForItsLevel() {
        Golf golf = Golf.start();
        GameCanvas game = golf.newGame(0, 2);
        skipPreview(golf, game);
        // The player plays first; after this swing the turn passes to the phone.
        golf.playerShot(game, 0, 78);
        Golf.waitForStrokes(game, 1);
        Golf.waitState(game, Golf.SHOT_DETAILS);
        assertTrue(Golf.getBoolean(game, "isPhoneTurn"));
        assertTrue(Golf.shows(game, GolfMidlet.getMessage(16), 31, 106, Graphics.TOP | Graphics.LEFT, 0));
        // The expected club comes from the game's own chooser, read before the shot changes the
        // shot count and lie.
        int club = GameCanvas.chooseClubIndex(Golf.getInt(game, "shotCount"), Golf.getInt(game, "lieKind"), true);
        // A single 5 plays the phone's whole shot: once the key is handled the ball is already
        // flying, with power 20 and shot power 80.
        golf.key(Golf.KEY_5);
        assertEquals(Golf.FLYING, game.getState());
        assertEquals(club, Golf.getInt(game, "clubIndex"));
        assertEquals(20, Golf.getInt(game, "power"));
        assertEquals(80, Golf.getInt(game, "shotPower"));
        Golf.waitForStrokes(game, 2);
        assertEquals(1, Golf.getInt(game, "phoneShots"));
        assertEquals(GolfMidlet.getMessage(23) + " " + Golf.getInt(game, "distance") + "y", dialog(game)[1]);
    }

    static int vibrations(ByteArrayOutputStream out) {
        // Counts the host's vibration lines in the captured output; the -1 limit keeps a trailing
        // empty piece, so "aVibra 100 150" splits into two pieces and counts 1.
        return out.toString().split("Vibra 100 150", -1).length - 1;
    }

    @Test
    public void holingOutNamesTheScoreAndVibratesOnlyWhileTheSettingIsOn() {
        Golf golf = Golf.start();
        GameCanvas game = golf.newGame(0, 0);
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The host prints vibrations to standard output, so it is captured with autoflush and
        // restored in finally even when an assertion fails.
        System.setOut(new PrintStream(out, true));
        try {
            // Shots go on until either side holes out; isPhoneTurn then still names the one who
            // just played.
            while (!Golf.getBoolean(game, "playerHoled") && !Golf.getBoolean(game, "phoneHoled"))
                golf.nextShot(game);
            boolean phone = Golf.getBoolean(game, "isPhoneTurn");
            int strokes = Golf.getInt(game, phone ? "phoneShots" : "playerShots");
            assertEquals(GolfMidlet.getScoreName(strokes, 4), dialog(game)[0]);
            assertEquals(1, vibrations(out));

            Golf.waitState(game, Golf.SHOT_DETAILS);
            // The game is left for the settings, vibration is switched off with left soft, and the
            // same game is continued.
            golf.key(Golf.LEFT_SOFT);
            golf.choose(GolfMidlet.getMessage(4));
            golf.key(Golf.LEFT_SOFT);
            golf.key(Golf.RIGHT_SOFT);
            golf.choose(CONTINUE);
            assertSame(game, golf.waitForScreen(GameCanvas.class));
            // nextShot must not reach the scorecard before both have holed; the second holing,
            // with vibration off, adds no vibration.
            while (!Golf.getBoolean(game, "playerHoled") || !Golf.getBoolean(game, "phoneHoled"))
                assertTrue(golf.nextShot(game));
            strokes = Golf.getInt(game, phone ? "playerShots" : "phoneShots");
            assertEquals(GolfMidlet.getScoreName(strokes, 4), dialog(game)[0]);
            assertEquals(1, vibrations(out));
        } finally {
            System.setOut(stdout);
        }
        golf.waitForScreen(StatsCanvas.class);
        // The finished hole's strokes are kept at index 0 of the MIDlet's arrays.
        assertEquals(Golf.getInt(game, "playerShots"), golf.midlet.getStrokes()[0]);
        assertEquals(Golf.getInt(game, "phoneShots"), golf.midlet.getPhoneStrokes()[0]);
    }

    @Test
    public void theScorecardBetweenHolesTotalsScrollsAndPlaysTheNextHole() {
        // After hole 3 of course 0 the player has 4 + 5 + 3 = 12 and the phone 5 + 4 + 4 = 13,
        // against a par of 11.
        Golf golf = startWithSave(cardSave(1, 3, 0, new int[] {4, 5, 3}, new int[] {5, 4, 4}));
        golf.choose(CONTINUE);
        StatsCanvas card = golf.waitForScreen(StatsCanvas.class);
        assertEquals(12, Golf.getInt(card, "playerTotal"));
        assertEquals(13, Golf.getInt(card, "opponentTotal"));
        assertEquals(11, Golf.getInt(card, "parTotal"));
        // The card opens at column 2; the player's 5 is drawn red while the phone's 4 below it is
        // black.
        assertEquals(2, Golf.getInt(card, "firstColumn"));
        assertTrue(cellShows(card, "3", 0, 1, 0));
        assertTrue(cellShows(card, "5", 2, 0, 0xf00000));
        assertTrue(cellShows(card, "4", 3, 0, 0));
        // 25 presses are more than enough; scrolling stops at column 20, where the totals show 12
        // as +1 and 13 as +2 over the par of 11.
        for (int i = 0; i < 25; i++) golf.key(Golf.KEY_6);
        assertEquals(20, Golf.getInt(card, "firstColumn"));
        assertTrue(cellShows(card, "12", 2, 1, 0));
        assertTrue(cellShows(card, "+1", 2, 2, 0));
        assertTrue(cellShows(card, "13", 3, 1, 0));
        assertTrue(cellShows(card, "+2", 3, 2, 0));
        golf.key(Golf.KEY_4);
        assertEquals(19, Golf.getInt(card, "firstColumn"));
        // Left soft plays the next hole, 4, with the solver at the saved opponent 1.
        golf.key(Golf.LEFT_SOFT);
        GameCanvas game = golf.waitForScreen(GameCanvas.class);
        assertEquals(4, golf.midlet.getHole());
        assertEquals(4, Golf.getInt(game, "holeNumber"));
        assertEquals(1, Golf.getInt(Golf.get(game, "solver"), "level"));
    }

    /** Whether the card's cell, row 0 to 3 and visible column 0 to 2, shows the text in the colour. */
    static boolean cellShows(StatsCanvas card, String text, int row, int column, int color) {
        int width = Golf.getInt(card, "cellWidth"), height = Golf.getInt(card, "cellHeight");
        // The grid starts at x 28 and y 25; text is centred in its cell one pixel to the right, 4
        // pixels below the row's top. With 30-pixel cells, column 1 centres on x 73 before that
        // pixel.
        int x = 28 + column * width + (width >> 1) - (GolfMidlet.smallFont.stringWidth(text) >> 1) + 1;
        return Golf.shows(card, text, x, 25 + row * height + 4, Graphics.TOP | Graphics.LEFT, color);
    }

    static boolean resultShows(StatsCanvas card, String text, int line) {
        // Result lines start 3 pixels below a large-font title at y 1, one small-font line plus 3
        // pixels apart, centred and shifted 14 pixels right.
        int y = 1 + Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight() + 3;
        y += line * (GolfMidlet.smallFont.getHeight() + 3);
        return Golf.shows(card, text, 64 - GolfMidlet.smallFont.stringWidth(text) / 2 + 14, y, Graphics.TOP | Graphics.LEFT, 0);
    }

    @Test
    public void aRecordRoundEndsWithTheNameBoxAndItsEntryMarkedInTheHighScores() {
        int[] you = fours(18);
        // Seventeen 4s and a 3 make 71, one under the 72 of all fours, on a course with no stored
        // score.
        you[17] = 3;
        Golf golf = startWithSave(cardSave(0, 18, 1, you, fours(18)));
        golf.choose(CONTINUE);
        StatsCanvas card = golf.waitForScreen(StatsCanvas.class);
        // The first left soft shows the round's result lines; the second opens the name box,
        // filled with message 51.
        golf.key(Golf.LEFT_SOFT);
        assertTrue(resultShows(card, GolfMidlet.getMessage(45), 0));
        assertTrue(resultShows(card, GolfMidlet.getMessage(40), 1));
        assertTrue(resultShows(card, "Score: -1", 2));
        golf.key(Golf.LEFT_SOFT);
        TextBox name = golf.waitForScreen(TextBox.class);
        assertEquals(GolfMidlet.getMessage(51), name.getString());
        name.setString("Ann");
        golf.command(GolfMidlet.getMessage(11));
        MainCanvas menu = golf.waitForScreen(MainCanvas.class);
        // Saving the name leads to the high scores, screen 4, with the new entry drawn in white.
        assertEquals(4, Golf.getInt(menu, "currScreen"));
        assertTrue(Golf.shows(menu, "Ann", 40, 61, Graphics.TOP | Graphics.LEFT, 0xffffff));
        assertTrue(Golf.shows(menu, "-1", 123, 61, Graphics.TOP | Graphics.RIGHT, 0xffffff));
        golf.key(Golf.LEFT_SOFT);
        menu = golf.menu();
        // Back on the main menu no game is left to continue, and quitting leaves no save.
        assertEquals(MenuTest.MENU_BG, Golf.pixel(menu, 0, 64));
        assertEquals(NEW_GAME, ((String[]) Golf.get(menu, "itemNames"))[0]);
        golf.key(Golf.RIGHT_SOFT);
        assertNull(golf.midlet.readSavedGame());
    }

    @Test
    public void aRoundWithNoRecordEndsOnTheMenu() {
        int[] you = fours(18);
        // A 6 on hole 1 makes 74, or +2, which does not beat the stored 70, so no name box follows
        // the result.
        you[0] = 6;
        Golf golf = startWithSave(cardSave(0, 18, 0, you, fours(18)));
        golf.midlet.saveScore(0, 70, "Bo");
        golf.choose(CONTINUE);
        StatsCanvas card = golf.waitForScreen(StatsCanvas.class);
        golf.key(Golf.LEFT_SOFT);
        assertTrue(resultShows(card, GolfMidlet.getMessage(41), 0));
        assertTrue(resultShows(card, "Score: +2", 1));
        golf.key(Golf.LEFT_SOFT);
        MainCanvas menu = golf.menu();
        assertEquals(MenuTest.MENU_BG, Golf.pixel(menu, 0, 64));
        assertTrue(Golf.showsItem(menu, NEW_GAME, 0, true));
        assertEquals("70", Golf.scores(golf.midlet)[0][0]);
    }

    @Test
    public void leavingAGameOffersContinueTheResumeItemAndTheScores() {
        Golf golf = Golf.start();
        GameCanvas game = golf.newGame(0, 0);
        skipPreview(golf, game);
        golf.key(Golf.KEY_5);
        Golf.waitState(game, Golf.VIEW_HOLE);
        // Leaving from the view-hole step gives seven items, Continue first and message 49 second.
        golf.key(Golf.LEFT_SOFT);
        MainCanvas menu = golf.menu();
        assertArrayEquals(new String[] {CONTINUE, GolfMidlet.getMessage(49), VIEW_SCORES, NEW_GAME, GolfMidlet.getMessage(3),
                GolfMidlet.getMessage(4), GolfMidlet.getMessage(5)}, (String[]) Golf.get(menu, "itemNames"));
        assertEquals(MenuTest.MENU_BG, Golf.pixel(menu, 0, 64));
        assertTrue(Golf.showsItem(menu, CONTINUE, 0, true));
        // Message 49 brings back the same canvas, which goes on to the shot details.
        golf.choose(GolfMidlet.getMessage(49));
        assertSame(game, golf.waitForScreen(GameCanvas.class));
        Golf.waitState(game, Golf.SHOT_DETAILS);

        golf.key(Golf.LEFT_SOFT);
        // Leaving from the shot details puts message 46 second instead.
        assertEquals(GolfMidlet.getMessage(46), ((String[]) Golf.get(golf.menu(), "itemNames"))[1]);
        golf.choose(CONTINUE);
        assertSame(game, golf.waitForScreen(GameCanvas.class));
        assertEquals(Golf.SHOT_DETAILS, game.getState());
        assertNotNull(Golf.get(game, "frame"));

        golf.key(Golf.LEFT_SOFT);
        // View scores opens the card with message 9 at the bottom right; right soft returns to the
        // menu with Continue still first.
        golf.choose(VIEW_SCORES);
        StatsCanvas card = golf.waitForScreen(StatsCanvas.class);
        assertTrue(Golf.shows(card, GolfMidlet.getMessage(9), 126, 126, Graphics.BOTTOM | Graphics.RIGHT, 0));
        golf.key(Golf.RIGHT_SOFT);
        menu = golf.menu();
        assertEquals(MenuTest.MENU_BG, Golf.pixel(menu, 0, 64));
        assertTrue(Golf.showsItem(menu, CONTINUE, 0, true));
    }

    @Test
    public void aSavedGameRestoresTheHoleTheBallAndTheScores() throws Exception {
        Golf golf = Golf.start();
        // A first game is started and left, then replaced by a new game against opponent 1.
        skipPreview(golf, golf.newGame(0, 0));
        golf.key(Golf.LEFT_SOFT);
        GameCanvas game = golf.newGame(0, 1);
        golf.playHole(game);
        int you = golf.midlet.getStrokes()[0], phone = golf.midlet.getPhoneStrokes()[0];
        // destroyApp writes the save as quitting would, here on the scorecard after hole 1.
        MIDletBridge.getMIDletAccess(golf.midlet).destroyApp(true);

        golf.restart();
        golf.choose(CONTINUE);
        StatsCanvas card = golf.waitForScreen(StatsCanvas.class);
        assertEquals(1, Golf.getInt(card, "holeNumber"));
        assertEquals(you, Golf.getInt(card, "playerTotal"));
        assertEquals(phone, Golf.getInt(card, "opponentTotal"));
        golf.key(Golf.LEFT_SOFT);
        game = golf.waitForScreen(GameCanvas.class);
        skipPreview(golf, game);
        // One shot is played on hole 2 and the ball's place read before leaving and quitting,
        // which saves the game in progress.
        golf.nextShot(game);
        Golf.waitState(game, Golf.SHOT_DETAILS);
        int[] ball = (int[]) Golf.get(game, "ballPos");
        golf.key(Golf.LEFT_SOFT);
        golf.menu();
        golf.key(Golf.RIGHT_SOFT);
        String saved = new String(golf.midlet.readSavedGame());

        golf.restart();
        golf.choose(CONTINUE);
        GameCanvas restored = golf.waitForScreen(GameCanvas.class);
        assertArrayEquals(ball, (int[]) Golf.get(restored, "ballPos"));
        // The save begins with the opponent and then the same text as the restored canvas's
        // toString.
        assertTrue(saved.startsWith("1," + restored.toString()));
        assertEquals(2, golf.midlet.getHole());
        assertEquals(1, golf.midlet.getOpponent());
        assertEquals(you, golf.midlet.getStrokes()[0]);
        assertEquals(phone, golf.midlet.getPhoneStrokes()[0]);
    }

    @Test
    public void theHostHidingTheGameReleasesItAndShowsTheMenu() {
        Golf golf = Golf.start();
        GameCanvas game = golf.newGame(0, 0);
        skipPreview(golf, game);
        // Setting another screen, as the host does for a call, makes the game drop its frame and
        // show the main menu with Continue.
        javax.microedition.lcdui.Display.getDisplay(golf.midlet).setCurrent(new Form("Call"));
        MainCanvas menu = golf.menu();
        assertNull(Golf.get(game, "frame"));
        assertEquals(MenuTest.MENU_BG, Golf.pixel(menu, 0, 64));
        assertTrue(Golf.showsItem(menu, CONTINUE, 0, true));
        // Continuing gives back the same canvas at the same state, with a frame again.
        golf.choose(CONTINUE);
        assertSame(game, golf.waitForScreen(GameCanvas.class));
        assertEquals(Golf.SHOT_DETAILS, game.getState());
        assertNotNull(Golf.get(game, "frame"));
    }
}
