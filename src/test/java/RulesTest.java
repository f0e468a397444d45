/*
 * Checks the game's rules directly on its running classes through JUnit. The rules covered are
 * score names, the high-score record store, hole map data and pars, club ranges and choice, lie
 * penalties, the phone opponent's stroke limit, saving and restoring the canvas, fixed-point
 * maths, the shot planner, the scorecard, help text wrapping and the options menu. One host
 * started before every test is shared by all of them, so the midlet and its saved scores carry
 * from test to test; tests that save scores clear them. Canvases are set up by editing fields of
 * the comma-separated text toString produces and feeding it back to restoreState. Private members
 * are reached by reflection, either directly or through the Golf helpers.
 */
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules that the jobs rest on, checked on the running game's classes. */
public class RulesTest {
    /**
     * Set once in startHost and shared by every test; its midlet holds the persistent score store.
     */
    static Golf golf;

    @BeforeClass
    public static void startHost() {
        golf = Golf.start();
        golf.menu();
    }

    /**
     * Worked cases: one stroke is always "Hole in one!", even on par 5. Two on par 5 (-3) is an
     * albatross and two on par 4 (-2) an eagle. Eight on par 4 (+4) falls through to the plain "8
     * shots".
     */
    @Test
    public void scoreNamesGoByStrokesAgainstParAndOneStrokeIsAHoleInOne() {
        assertEquals("Hole in one!", GolfMidlet.getScoreName(1, 3));
        assertEquals("Hole in one!", GolfMidlet.getScoreName(1, 5));
        assertEquals("Albatross", GolfMidlet.getScoreName(2, 5));
        assertEquals("Eagle", GolfMidlet.getScoreName(2, 4));
        assertEquals("Birdie", GolfMidlet.getScoreName(3, 4));
        assertEquals("Par", GolfMidlet.getScoreName(5, 5));
        assertEquals("Bogey", GolfMidlet.getScoreName(4, 3));
        assertEquals("Double bogey", GolfMidlet.getScoreName(6, 4));
        assertEquals("Triple bogey", GolfMidlet.getScoreName(7, 4));
        assertEquals("8 shots", GolfMidlet.getScoreName(8, 4));
    }

    @Test
    public void highScoresKeepOneRecordPerCourseAndOpenOnlyToABetterRound() throws Exception {
        GolfMidlet midlet = golf.midlet;
        // Cleared first because the record store outlives each test; with no record on a course,
        // even 90 counts as a high score.
        midlet.clearScores();
        assertTrue(midlet.isHighScore(0, 90));
        midlet.saveScore(0, 70, "Ann");
        midlet.saveScore(1, 75, "Bo");
        // Saving 68 over Ann's 70 replaces course 0's record rather than adding one, which is why
        // the store holds exactly two records below.
        midlet.saveScore(0, 68, "Cy");
        String[][] scores = midlet.loadScores();
        assertArrayEquals(new String[] {"68", "Cy"}, scores[0]);
        assertArrayEquals(new String[] {"75", "Bo"}, scores[1]);
        // Opened with createIfNecessary false, so this also proves saveScore created the "ghs"
        // store.
        RecordStore store = RecordStore.openRecordStore("ghs", false);
        assertEquals(2, store.getNumRecords());
        store.closeRecordStore();
        assertTrue(midlet.isHighScore(0, 67));
        // Only a strictly lower score counts: tying the stored 68 does not.
        assertFalse(midlet.isHighScore(0, 68));
        assertFalse(midlet.isHighScore(0, 72));
        // A stored score of 0 behaves as no record, so 99 still qualifies on course 1.
        midlet.saveScore(1, 0, "Dee");
        assertTrue(midlet.isHighScore(1, 99));
        midlet.clearScores();
        assertNull(midlet.loadScores()[0][0]);
        assertTrue(midlet.isHighScore(0, 72));
    }

    @Test
    public void everyHoleLoadsInTheFormatAndItsParsMakeSeventyTwo() {
        for (int course = 0; course < 2; course++) {
            int total = 0;
            for (int hole = 1; hole <= 18; hole++) {
                MapDataLoader map = new MapDataLoader(course, hole);
                int par = MapDataLoader.getPar(course, hole);
                total += par;
                // One int per map row, and a hole has 8 to 32 rows.
                int[] rows = map.getIntTable();
                assertTrue(rows.length >= 8 && rows.length <= 32);
                byte[] green = map.getHeaderBytes(), tee = map.getFooterBytes();
                // The header holds the green's column and row and the footer the tee's. The green
                // column may not pass 11, and the row below the tee must still be on the map.
                assertTrue(green[0] <= 11 && tee[1] + 1 < rows.length);
                short[] hazards = map.getShortTable();
                Hashtable values = map.getLookupTable();
                int cells = 0;
                for (int y = 0; y < rows.length; y++)
                    for (int x = 0; x < 16; x++)
                        if ((hazards[y] & 1 << x) != 0) {
                            assertNotNull(values.get(new Integer((y << 4) + x)));
                            cells++;
                        }
                assertEquals(values.size(), cells);
                // Path waypoints must run strictly down the map: each row times 16 exceeds the
                // last, starting from the row below the green and ending at the tee.
                int previous = (green[1] + 1) << 4;
                byte[][] path = map.getByteRows();
                for (int i = 0; i < path.length; i++) {
                    assertTrue(path[i][1] << 4 > previous);
                    previous = path[i][1] << 4;
                }
                assertTrue(tee[1] << 4 > previous);
                // Straight-line pixel distance from the green's point at ((gx+2)*16+5,
                // (gy+1)*16+11) to the tee's ((tx+2)*16, (ty+1)*16), taken as yards.
                double yards = Math.sqrt(Math.pow((green[0] + 2) * 16 + 5 - (tee[0] + 2) * 16, 2)
                        + Math.pow((green[1] + 1) * 16 + 11 - (tee[1] + 1) * 16, 2));
                // Indexed by par, with 16 yards of slack either side: a par 4 must measure 204 to
                // 346.
                double[] low = {0, 0, 0, 100, 220, 350}, high = {0, 0, 0, 170, 330, 460};
                assertTrue(course + "_" + hole + ": " + yards, yards >= low[par] - 16 && yards <= high[par] + 16);
            }
            assertEquals(72, total);
        }
        assertEquals(5, MapDataLoader.getPar(0, 9));
        assertEquals(3, MapDataLoader.getPar(0, 12));
        assertEquals(5, MapDataLoader.getPar(1, 14));
        assertEquals(3, MapDataLoader.getPar(1, 8));
        assertEquals(4, MapDataLoader.getPar(1, 5));
        // There are only courses 0 and 1, so course 2 yields no row table.
        assertNull(new MapDataLoader(2, 1).getIntTable());
    }

    @Test
    public void clubsRangeLongestFirstAndTheShortGameTakesThePutterOrTheWedge() {
        // Ranges for clubs 0 to 11, longest first, with 0 as the second argument.
        int[] ranges = {230, 210, 190, 170, 155, 140, 125, 110, 95, 80, 50, 40};
        for (int club = 0; club < ranges.length; club++) assertEquals(ranges[club], GameCanvas.clubRange(club, 0));
        // For club 12 the second argument sets the range: 25 gives 25, but 45 gives 30.
        assertEquals(25, GameCanvas.clubRange(12, 25));
        assertEquals(30, GameCanvas.clubRange(12, 45));
        // At 300 nothing reaches, so club 0 is chosen. At 160 the choice is 4, whose 155 is the
        // longest range not past 160, and at 40 club 11 fits exactly.
        assertEquals(0, GameCanvas.chooseClubIndex(300, 0, false));
        assertEquals(4, GameCanvas.chooseClubIndex(160, 1, false));
        assertEquals(11, GameCanvas.chooseClubIndex(40, 2, false));
        // Just under club 11's 40, the second argument and the flag decide between 11 and 12: with
        // false, 1 or 2 give 12 and 3 gives 11; with true, 3 gives 12 and 5 gives 11.
        assertEquals(12, GameCanvas.chooseClubIndex(39, 1, false));
        assertEquals(12, GameCanvas.chooseClubIndex(39, 2, false));
        assertEquals(11, GameCanvas.chooseClubIndex(39, 3, false));
        assertEquals(12, GameCanvas.chooseClubIndex(39, 3, true));
        assertEquals(11, GameCanvas.chooseClubIndex(39, 5, true));
    }

    /** A hole-1 canvas restored from its own save text with the given state, lie, side and club. */
    static GameCanvas restored(int state, int lie, boolean phone, int club) {
        // The phone has taken no strokes and the player has not holed.
        return restored(state, lie, phone, club, 0, false);
    }

    static GameCanvas restored(int state, int lie, boolean phone, int club, int phoneStrokes, boolean playerHoled) {
        // Hole 1 of course 0, so toString starts "1,0,"; the 2 + n indexes below skip those two
        // fields to reach field n of the restored text.
        GameCanvas game = new GameCanvas(golf.midlet, 1, 0, false);
        String[] fields = game.toString().split(",");
        fields[2 + 7] = "" + lie;
        fields[2 + 17] = "" + state;
        fields[2 + 21] = "" + phoneStrokes;
        fields[2 + 22] = "" + club;
        fields[2 + 44] = "" + phone;
        fields[2 + 49] = "" + playerHoled;
        restore(game, fields);
        return game;
    }

    /**
     * Restores the canvas from toString's fields, less the hole and course in front and the final
     * "."; returns the text it restored.
     */
    static String restore(GameCanvas game, String[] fields) {
        StringBuffer text = new StringBuffer();
        // Drops the two leading fields and the final "." field and ends the text with a comma, so
        // toString reads "hole,course," plus this text plus ".".
        for (int i = 2; i < fields.length - 1; i++) text.append(fields[i]).append(',');
        game.restoreState(text.toString());
        return text.toString();
    }

    static void stop(GameCanvas game) throws Exception {
        // stopTimer is private; halting the timer keeps the state from moving on while the test
        // reads it.
        Method stop = GameCanvas.class.getDeclaredMethod("stopTimer");
        stop.setAccessible(true);
        stop.invoke(game);
    }

    /** The range of a full player's swing from the given lie with the given club. */
    static int playersRange(int lie, int club, int[] unpenalised) throws Exception {
        GameCanvas game = restored(Golf.AIM, lie, false, club);
        // Three presses of 5: the first starts the bar, the second comes after waiting on the
        // filling bar with 78, and the third after waiting on the emptying bar with 18, which
        // launches the ball.
        game.keyPressed(Golf.KEY_5);
        Golf.waitBar(game, Golf.FILLING, 78, true);
        game.keyPressed(Golf.KEY_5);
        Golf.waitBar(game, Golf.EMPTYING, 18, false);
        game.keyPressed(Golf.KEY_5);
        stop(game);
        assertEquals(Golf.FLYING, game.getState());
        int shotPower = Golf.getInt(game, "shotPower");
        // The full-lie range in fixed point: shotPower / 80 times the club's range. For example, a
        // shotPower of 80 with club 0 and shotCount 0 gives 230.
        unpenalised[0] = GameCanvas.toInt(GameCanvas.fixedMul(GameCanvas.fixedDiv(GameCanvas.toFixed(shotPower), GameCanvas.toFixed(80)),
                GameCanvas.toFixed(GameCanvas.clubRange(club, Golf.getInt(game, "shotCount")))));
        return Golf.getInt(game, "maxPower");
    }

    @Test
    public void roughAndBunkerLiesShortenThePlayersShotsButNotThePhones() throws Exception {
        int[] full = new int[1];
        // From lie 3, club 0 is halved, club 5 keeps three quarters and club 10 is unchanged. From
        // lie 4, club 1 keeps a fifth and club 7 half; lie 1 costs nothing.
        int range = playersRange(3, 0, full);
        assertEquals(full[0] / 2, range);
        range = playersRange(3, 5, full);
        assertEquals(full[0] * 3 / 4, range);
        range = playersRange(3, 10, full);
        assertEquals(full[0], range);
        range = playersRange(4, 1, full);
        assertEquals(full[0] / 5, range);
        range = playersRange(4, 7, full);
        assertEquals(full[0] / 2, range);
        range = playersRange(1, 0, full);
        assertEquals(full[0], range);

        // The phone's shot from lie 4 still gets its club's whole range.
        golf.midlet.setOpponent(2);
        GameCanvas phone = restored(Golf.SHOT_DETAILS, 4, true, 0);
        phone.keyPressed(Golf.KEY_5);
        stop(phone);
        int club = Golf.getInt(phone, "clubIndex");
        assertEquals(GameCanvas.clubRange(club, Golf.getInt(phone, "shotCount")), Golf.getInt(phone, "maxPower"));
    }

    @Test
    public void thePhoneStopsAtTwelveStrokesAndTheHoleEndsWhenThePlayerHasHoled() throws Exception {
        for (int i = 0; i < 2; i++) {
            final boolean playerHoled = i == 1;
            // With 11 phone strokes on the card, the next phone shot makes 12.
            final GameCanvas game = restored(Golf.SHOT_DETAILS, 1, true, 0, 11, playerHoled);
            game.keyPressed(Golf.KEY_5);
            // Waits until either the hole has ended or the next shot's details show.
            Golf.waitFor("the phone's next shot, the player's or the hole's end", new java.util.concurrent.Callable<Boolean>() {
                public Boolean call() {
                    return game.getState() == Golf.HOLE_DONE || game.getState() == Golf.SHOT_DETAILS;
                }
            });
            stop(game);
            // The dialog title names a 12-stroke score on the par-4 hole, and the phone stops
            // there; after that, play ends if the player has holed, and otherwise passes to the
            // player.
            assertEquals(GolfMidlet.getScoreName(12, 4), PlayTest.dialog(game)[0]);
            assertEquals(12, Golf.getInt(game, "phoneShots"));
            if (playerHoled) assertEquals(Golf.HOLE_DONE, game.getState());
            else assertFalse(Golf.getBoolean(game, "isPhoneTurn"));
        }
    }

    @Test
    public void aRestoredGameKeepsItsDialogAndTakesABarInProgressBackToAiming() throws Exception {
        // A canvas saved mid-bar comes back aiming, with its club kept.
        GameCanvas game = restored(Golf.FILLING, 1, false, 3);
        stop(game);
        assertEquals(Golf.AIM, game.getState());
        assertEquals(3, Golf.getInt(game, "clubIndex"));
        String[] fields = game.toString().split(",");
        // This one field becomes three once rejoined with commas: a line count of 2, then the
        // dialog's two lines.
        fields[2 + 67] = "2,Bunker,Shot length: 12y";
        GameCanvas again = new GameCanvas(golf.midlet, 1, 0, false);
        String text = restore(again, fields);
        stop(again);
        assertArrayEquals(new String[] {"Bunker", "Shot length: 12y"}, PlayTest.dialog(again));
        assertArrayEquals((short[]) Golf.get(game, "layout"), (short[]) Golf.get(again, "layout"));
        // Round trip: the restored canvas writes back exactly the text it was given.
        assertEquals("1,0," + text + ".", again.toString());
    }

    @Test
    public void fixedPointHelpersKeepTwelveFractionBitsAndAFullTurnOf25734() {
        // 12 fraction bits, so 1.0 is 4096 and 3 is 12288. toInt(-4097) is -2 because the shift
        // floors toward minus infinity.
        assertEquals(12288, GameCanvas.toFixed(3));
        assertEquals(-2, GameCanvas.toInt(-4097));
        assertEquals(24576, GameCanvas.fixedMul(12288, 8192));
        assertEquals(2048, GameCanvas.fixedDiv(4096, 8192));
        assertEquals(0, GameCanvas.fixedSqrt(0));
        assertEquals(12288, GameCanvas.fixedSqrt(GameCanvas.toFixed(9)), 2);
        // 90 degrees is pi/2 times 4096, truncated to 6433, and ANGLE_STEP is 10 degrees.
        assertEquals(6433, GameCanvas.degreesToRadians(GameCanvas.toFixed(90)));
        assertEquals(GameCanvas.degreesToRadians(GameCanvas.toFixed(10)), GameCanvas.ANGLE_STEP);
        assertEquals(0, GameCanvas.sinFixed(0));
        assertEquals(4096, GameCanvas.sinFixed(6433), 8);
        assertEquals(-4096, GameCanvas.sinFixed(19300), 8);
        assertEquals(4096, GameCanvas.cosFixed(0));
        assertEquals(-4096, GameCanvas.cosFixed(12867), 8);
        assertEquals(0, GameCanvas.cosFixed(6433), 8);
        // atanFixed folds arguments beyond 1 through their reciprocal.
        assertEquals(3216, GameCanvas.atanFixed(4096), 8);
        assertEquals(6433 - 1900, GameCanvas.atanFixed(8192), 8);
        assertEquals(-3216, GameCanvas.atanFixed(-4096), 8);
        assertEquals(6433, GameCanvas.acosFixed(0), 8);
        assertEquals(0, GameCanvas.acosFixed(4096), 8);
    }

    static int[] plan(PathPlanner planner, int fromY, int[] blocked) {
        // Column 7 unless the caller gives another.
        return plan(planner, 7, fromY, blocked);
    }

    /** Plans from the given column, 5 px into it, towards the target in that column. */
    static int[] plan(PathPlanner planner, int column, int fromY, int[] blocked) {
        short[] terrain = new short[blocked.length];
        // The target's stored column is two less than its pixel column, just as the green's is in
        // the yardage check, so the target sits in the same column as the start, on row 1, with
        // clear terrain.
        return planner.planShot(new int[] {column * 16 + 5, fromY}, new byte[] {(byte) (column - 2), 1}, terrain, blocked, new int[] {2, 1}, 1);
    }

    @Test
    public void thePhonePlansTheStraightestClearShotWithTheLongestClubThatFits() throws Exception {
        // Result entries are two shot values, an angle and a club; at level 2, a clear straight
        // shot from 300 gives 20, 80, angle 0 and club 0.
        PathPlanner pro = new PathPlanner(2, new Hashtable());
        int[] shot = plan(pro, 300, new int[20]);
        assertArrayEquals(new int[] {20, 80, 0, 0}, shot);
        // Marking angle 0 as an obstacle forces the planner off it, to ANGLE_WRAP, until the
        // obstacles are cleared.
        pro.addObstacle(0);
        assertEquals(GameCanvas.ANGLE_WRAP, plan(pro, 300, new int[20])[2]);
        pro.clearObstacles();
        assertEquals(0, plan(pro, 300, new int[20])[2]);

        int[] trees = new int[20];
        // Bits 16 and up of a blocked row mark trees by column; trees in column 7 block the
        // straight shot, so the angle must change.
        for (int row = 4; row < 16; row++) trees[row] = 1 << (7 + 16);
        assertTrue(plan(pro, 300, trees)[2] != 0);
        int[] edgeTrees = new int[20];
        for (int row = 4; row < 16; row++) edgeTrees[row] = 1 << (15 + 16);
        assertEquals(0, plan(pro, 15, 300, new int[20])[2]);
        assertTrue(plan(pro, 15, 300, edgeTrees)[2] != 0);
        GameCanvas game = new GameCanvas(golf.midlet, 1, 0, false);
        ((int[]) Golf.get(game, "rows"))[3] |= 1 << (15 + 16);
        Method tree = GameCanvas.class.getDeclaredMethod("hasTree", new Class[] {int.class, int.class});
        tree.setAccessible(true);
        assertEquals(Boolean.TRUE, tree.invoke(game, new Object[] {new Integer(15), new Integer(3)}));
        int[] forest = new int[20];
        for (int row = 0; row < 20; row++) forest[row] = 0xffff0000;
        // With a tree in every column, the planner falls back to club 11.
        assertEquals(11, plan(pro, 300, forest)[3]);

        // From 70 the short shot takes club 12.
        int[] putt = plan(pro, 70, new int[20]);
        assertEquals(12, putt[3]);
        assertTrue(putt[0] >= 10 && putt[0] < 30 && putt[1] >= 65 && putt[1] < 95);
        // Repeated because the lower levels vary their shot values, within 15 to 25 and 70 to 90
        // at level 1, and 10 to 30 and 65 to 95 at level 0.
        for (int i = 0; i < 20; i++) {
            int[] semiPro = plan(new PathPlanner(1, new Hashtable()), 300, new int[20]);
            assertTrue(semiPro[0] >= 15 && semiPro[0] < 25 && semiPro[1] >= 70 && semiPro[1] < 90);
            int[] amateur = plan(new PathPlanner(0, new Hashtable()), 300, new int[20]);
            assertTrue(amateur[0] >= 10 && amateur[0] < 30 && amateur[1] >= 65 && amateur[1] < 95);
        }
    }

    @Test
    public void theScorecardTotalsThePlayedHolesAndTheResultsCompareWithSeventyTwo() {
        int[] you = new int[18], phone = new int[18];
        for (int i = 0; i < 10; i++) {
            you[i] = 4;
            phone[i] = 5;
        }
        // Ten holes played: 9 fours and a 6 make 42, split 36 front and 6 back; the phone's tenth
        // hole is 5, and course 1's first ten pars sum to 40.
        you[9] = 6;
        StatsCanvas card = new StatsCanvas(golf.midlet, you, phone, 10, 1);
        assertEquals(42, Golf.getInt(card, "playerTotal"));
        assertEquals(36, Golf.getInt(card, "frontNineA"));
        assertEquals(6, Golf.getInt(card, "backNineA"));
        assertEquals(5, Golf.getInt(card, "backNineB"));
        assertEquals(40, Golf.getInt(card, "parTotal"));
        for (int i = 0; i < 12; i++) card.keyPressed(Golf.KEY_6);
        // Against par 40, the player's 42 shows +2 and the phone's 50 shows +10.
        assertTrue(PlayTest.cellShows(card, "+2", 2, 2, 0));
        assertTrue(PlayTest.cellShows(card, "+10", 3, 2, 0));

        for (int i = 0; i < 18; i++) you[i] = phone[i] = 4;
        golf.midlet.clearScores();
        // With 60 on record for course 0, an even-par 72 is not a high score, so the result shows
        // "Score: 0" and txtIn stays null.
        golf.midlet.saveScore(0, 60, "Eve");
        card = new StatsCanvas(golf.midlet, you, phone, 18, 0);
        card.keyPressed(Golf.LEFT_SOFT);
        assertEquals(GolfMidlet.getMessage(42), Golf.get(card, "resultText"));
        assertEquals("Score: 0", Golf.get(card, "txtOut"));
        assertNull(Golf.get(card, "txtIn"));
        golf.midlet.clearScores();
    }

    @Test
    public void helpTextWrapsWordsToTheScreenAndKeepsItsParagraphs() {
        HelpViewer help = new HelpViewer();
        Vector lines = (Vector) Golf.get(help, "lines");
        StringBuffer words = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            // Each wrapped line must be under 92 pixels wide in the small font.
            assertTrue(line, GolfMidlet.smallFont.stringWidth(line) < 92);
            words.append(line).append(' ');
        }
        // Rejoining the lines must give back the help text's words, with newlines and runs of
        // spaces collapsed.
        assertEquals(GolfMidlet.getHelpText().replace('\n', ' ').replaceAll(" +", " ").trim(), words.toString().replaceAll(" +", " ").trim());
        int view = lines.indexOf("View hole:");
        // A blank line before the "View hole:" heading keeps the paragraph break.
        assertEquals("", lines.elementAt(view - 1));
        assertTrue(((String) lines.elementAt(view + 1)).startsWith("Press 2, 4"));

        // a text shorter than one page stays at its top and draws the lines it has
        lines.setSize(3);
        help.scrollDown();
        assertEquals(0, Golf.getInt(help, "scrollOffset"));
        help.drawPage(Image.createImage(128, 128).getGraphics());
    }

    @Test
    public void theOptionsMenuWrapsAndTogglesTheSelectedItem() {
        // Starts with item 0 selected and checked; selectPrevious wraps to item 1, and each
        // selectNext steps on, wrapping back to 0.
        CheckMenu options = new CheckMenu(true);
        assertArrayEquals(new boolean[] {true, false}, options.getChecked());
        options.selectPrevious();
        options.toggleSelected();
        assertArrayEquals(new boolean[] {true, true}, options.getChecked());
        options.selectNext();
        options.toggleSelected();
        assertArrayEquals(new boolean[] {false, true}, options.getChecked());
        options.selectNext();
        options.selectNext();
        options.toggleSelected();
        assertArrayEquals(new boolean[] {true, true}, options.getChecked());
    }
}
