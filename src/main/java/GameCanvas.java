import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {
    public final static int CELL_SIZE = 16; //the size of a map cell
    /**
     * This is 10 degrees in fixed-point radians, about 709. ANGLE_WRAP (350 degrees) comes to
     * about 25017, the last step before a full turn.
     */
    public static final int ANGLE_STEP = degreesToRadians(toFixed(10));
    public static final int ANGLE_WRAP = degreesToRadians(toFixed(350));
    public static final int TILE_PX = 16;	///< pixels per tile
    public static final int BLOCK_PX = 16;	///< pixels per block
    private final int PIECE_KINDS = 3;
    private final int STATE_POWER_UP = 0x40;
    private final int STATE_POWER_DOWN = 0x80;
    private final int STATE_FLIGHT = 0x100;
    private final int STATE_RESULT = 0x200;
    private final int STATE_HOLE_DONE = 0x400;
    /**
     * States are single bits from 1 to 0x400. keyPressed, loadLevelImages and the soft-key test
     * compare them by size, so their numeric order matters.
     */
    private final int STATE_INTRO = 0x1;
    private final int STATE_PREVIEW = 0x2;
    private final int STATE_SHOT_DETAILS = 0x4;
    private final int STATE_VIEW_HOLE = 0x8;

    private GolfMidlet host;
    private short wallBits[];
    public final static int STATE_SELECT_CLUB = 0x10;
    public final static int STATE_AIM = 0x20;
    public final static int MIN_STEP = 5;
    /**
     * Start of each ball frame in ballImage; the gap to the next entry is that frame's width.
     */
    private final int kindOffsets[] = new int[]{0, 4, 10, 18, 28};
    private PathPlanner solver;
    private Image tileImages[];//prepare cache of sprites
    private Image frame;
    private Image boardImage; 
    private Image lieImage;
    private Image pinImage;
    private Image clubsImage;
    private Image barImage;
    private Image barTopImage;
    private Image ballImage;
    private Image flagImage;
    private int rows[];
    public int rowCount;
    private byte startCell[];
    private byte goalCell[];
    private short layout[];
    private byte pathCells[][];
    private Timer timer;
    private Graphics graphics;
    private Random random; //used to pick the goal layout
    private Hashtable cellValues; //keep mapped cell values
    private int viewX, viewY;
    private int tileX, tileY, offsetX, offsetY;
    private int tileIndex;
    private int lieKind;
    private int levelSeed;
    private int goalX,goalY;
    private int courseNumber;
    private int pathIndex;
    private int heading, originX, originY, targetX, targetY;
    private int state;
    private int stateTimer;
    private int holeNumber;
    private int shotCount;
    private int playerShots, phoneShots;
    private int clubIndex;
    private int clubFrame; //for clubs sprites kind
    private int barWidth;
    private int panX, panY, angle, shotPower, power, maxPower;
    private int pendingKey;
    private int lieClass;
    private int totalShots;
    private int velocityX, dx, dy, travel, landX, landY, landKind, startX, startY, distance;
    private boolean isPhoneTurn;
    private boolean aimBlink, playerInRough, playerBunkered, phoneBunkered, playerHoled, phoneHoled, keyUp, finished;
    private int ballPos[] = new int[3]; //ball current position in pixels and its kind landing
    private int playerBall[] = new int[3]; //the player's last ball position
    private int phoneBall[] = new int[3]; //the phone's last ball position
    private int shotStart[] = new int[3]; //ball previous position in pixels and its kind before shot too
    private int cellPos[] = new int[3]; //ball position and kind in cells
    private String[] dialogLines;
	
    /**
     *	Starts the given hole of the given course.
     */
    public GameCanvas(GolfMidlet host, int hole,int course, boolean newGame) {
        this.host = host;
        holeNumber = hole;
        this.courseNumber = course;
        state = STATE_INTRO;
        stateTimer = 0;

        // initLevel uses random, so random must exist first. initLevel must also run before
        // loadImages, whose buildBoard reads layout and the goal position.
        random = new Random();		//prepare Random sequence

        initLevel();
        loadImages();

        if (newGame) {
            startGame();
        }
    }

    public void resumeGame() {
        // Rebuilds what releaseResources dropped: random, the solver, the images and the timer.
        random = new Random();
        solver = new PathPlanner(host.getOpponent(),cellValues);
        loadImages();
        renderScene();
        startTimer();
        pendingKey = 0;
    }

    private void loadImages() {
        // The first image that fails to load stops the loading, and the images after it stay null.
        try {
            // Off-screen frame that renderScene draws into and paint copies to the screen.
            frame = Image.createImage(this.getWidth(), this.getHeight());
            graphics = frame.getGraphics();
            tileImages = new Image[10];
            for (int i = 0; i < tileImages.length; ++i) {
                tileImages[i] = Image.createImage("/game/" + i + ".png");
            }
            flagImage = Image.createImage("/ui/flag.png");

            buildBoard();

            pinImage = Image.createImage("/ui/pin.png");
            ballImage = Image.createImage("/ui/ball.png");
        } catch (Exception ex) {
        }
    }

    private void loadLevelImages() {
        try {
            // Reloads what buildBoard released, plus the images for the saved state's screen.
            tileImages[1] = Image.createImage("/game/1.png");
            flagImage = Image.createImage("/ui/flag.png");

            if (state == STATE_SHOT_DETAILS || state == STATE_VIEW_HOLE) {
                lieImage = Image.createImage("/ui/lie" + lieKind + ".png");
            } else if (state >= STATE_SELECT_CLUB && state < STATE_FLIGHT) {
                clubsImage = Image.createImage("/ui/clubs.png");

                if (state >= STATE_AIM) {
                    barImage = Image.createImage("/ui/bar.png");
                    barTopImage = Image.createImage("/ui/barTop.png");
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * After this, tileImages and frame are null, so renderScene cannot run again until loadImages
     * does.
     */
    private void releaseResources() {
        tileImages = null;
        flagImage = null;
        boardImage = null;
        frame = null;
        random = null;
        stopTimer();
        solver = null;
        Runtime.getRuntime().gc();
    }

    /**
     *	Registers a continuously repeating timer that calls this.tick() every 75 ms
     *	and readies it to be canceled in this.stopTimer.
     */
    private void startTimer() {
        // Each call makes a new Timer, and stopTimer cancels only the latest one.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                tick();
            }
        }, 75, 75);
    }

    private void stopTimer() {
        if (timer != null)
            timer.cancel();
        timer = null;
    }

    /**
     *	Loads the level data, picks a goal layout and places the ball on the start cell.
     */
    private void initLevel(){
        MapDataLoader level = new MapDataLoader(courseNumber, holeNumber);
        // which pattern of block positions in map to use
        int pieceSelection = Math.abs(random.nextInt() % PIECE_KINDS);
        rows = level.getIntTable();
        startCell = level.getFooterBytes();
        goalCell = level.getHeaderBytes();
        layout = level.getPattern(pieceSelection);
        levelSeed = MapDataLoader.randomStep(pieceSelection);
        wallBits = level.getShortTable();
        cellValues = level.getLookupTable();
        // goalX and goalY index the 5×3 board when levelSeed is 0..14. For example 7 gives column
        // 2, row 1.
        goalX = levelSeed % 5;
        goalY = levelSeed / 5;


        pathCells = level.getByteRows();
        rowCount = rows.length;

        //put the ball on the start cell
        ballPos = new int[]{(startCell[0] + 2) << 4, (startCell[1] + 1) << 4, 0};
        // Each side keeps its own array, all starting two cells right and one down of startCell.
        // startCell (3,20) gives 80,336.
        playerBall = new int[]{(startCell[0] + 2) << 4, (startCell[1] + 1) << 4, 0};
        phoneBall = new int[]{(startCell[0] + 2) << 4, (startCell[1] + 1) << 4, 0};
        cellPos = toCellIndex(ballPos);
        setStartPos(ballPos[0], ballPos[1]);
        //now the lie kind can be computed
        updateDifficulty();
        totalShots = shotCount = distanceToPin(ballPos);

        phoneShots = playerShots = 0;
        // The player plays the first shot of the hole.
        isPhoneTurn = false;

        Runtime.getRuntime().gc();
    }


 /**
     *	Returns the mapped cell value for a cell in cell coordinates
     */
    private int cellValue(int x, int y){
            // The key is y × 16 + x, so x must stay under 16. Cell (3,2) has key 35.
            return ((Integer)cellValues.get(new Integer((y << 4) + x))).intValue();
    }

    private void buildBoard() {
        // Prebuilds the 5×3 goal board as one 80×48 image. It needs layout, goalX and goalY from
        // initLevel, plus tileImages[1] and flagImage, and it releases the last two.
        boardImage = Image.createImage(BLOCK_PX * 5, BLOCK_PX * 3);
        Graphics g = boardImage.getGraphics();

        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 3; ++j) {
                g.setClip(i << 4, j << 4, 16, 16);
                // Layout value 13 uses tileImages[0]. Any other value picks its 16-px frame from
                // the tileImages[1] strip.
                if (layout[j * 5 + i] == 13) {
                    g.drawImage(tileImages[0], i << 4, j << 4, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(tileImages[1], i << 4, (j << 4) - (layout[j * 5 + i] << 4), Graphics.TOP | Graphics.LEFT);
                }            
            }
        }
        g.setClip(0, 0, 5 * BLOCK_PX, 3 * BLOCK_PX);
        g.drawImage(flagImage, goalX << 4, goalY << 4, Graphics.TOP | Graphics.LEFT);

        //the board is drawn, the flag and the goal tiles are no longer needed
        tileImages[1] = null;
        flagImage = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Runs on the Timer thread every 75 ms, alongside key events. Each timed state adds MIN_STEP ×
     * 15 = 75 to stateTimer, so it counts milliseconds; 100 × 15 = 1500 is 20 ticks.
     */
    final void tick() {
        switch (state) {
            case STATE_INTRO: //report level setup
                stateTimer += MIN_STEP * 15;
                if (stateTimer >= 100 * 15) {
                    beginLevel();
                }
                break;
            case STATE_PREVIEW: //moving camera to path node
                stateTimer += MIN_STEP * 15;
                // Camera distance from the origin, 15/100 px per elapsed millisecond, so 150 px
                // after one second.
                int speed = fixedDiv(fixedMul(toFixed(15), toFixed(stateTimer)), toFixed(100));
                // heading drives x with sin and y with cos, so heading 0 moves straight down the
                // map, unlike shot angles.
                viewX = originX + toInt(fixedMul(speed, sinFixed(heading))) - (this.getWidth() >> 1); //translate world coords to screen x and Y
                viewY = originY + toInt(fixedMul(speed, cosFixed(heading))) - (this.getHeight() >> 1);

                renderScene();
                repaint();

                // A leg ends only when the view centre reaches targetY from above. Each path node
                // must therefore lie lower on the map than the point the leg starts from.
                if (viewY + (this.getHeight() >> 1) >= targetY) {
                    ++pathIndex;
                    // Index pathCells.length is the extra leg that nextAngle aims at the start
                    // cell. Play begins only after that leg.
                    if (pathIndex > pathCells.length) {
                        serviceRepaints();
                        resetLevel();
                        break;
                    } else {
                        stateTimer = 0;
                        heading = nextAngle();
                    }
                }
                break;
            case STATE_VIEW_HOLE: //moving cursor
                switch (pendingKey) {
                    case 1:
                        // Up and down keep the view inside the map rows, using 102 px as the map
                        // height above the HUD strip that drawHud starts at y 101. Moving right
                        // stops at viewX 128.
                        if (viewY - BLOCK_PX >= 0) {
                            viewY -= BLOCK_PX;
                            panY += BLOCK_PX;
                        }
                        break;
                    case 2:
                        if (viewY + BLOCK_PX <= rowCount * BLOCK_PX - 102) {
                            viewY += BLOCK_PX;
                            panY -= BLOCK_PX;
                        }
                        break;
                    case 4:

                        if (viewX - BLOCK_PX >= 0) {
                            viewX -= BLOCK_PX;
                            panX += BLOCK_PX;
                        }
                        break;
                    case 8:
                        if (viewX + BLOCK_PX <= 128) {
                            viewX += BLOCK_PX;
                            panX -= BLOCK_PX;
                        }
                        break;
                    default:
                        break;
                }
                // The held key moves the view once per tick. A release is acted on only after that
                // tick's move, so even a short tap moves one block.
                if (keyUp) {
                    pendingKey = 0;// not pressing when released
                    keyUp = false;
                }

                renderScene();
                repaint();
                serviceRepaints();

                break;
            case STATE_AIM: //aiming, the guide line blinks
                stateTimer += MIN_STEP * 15;
                // The aim line changes colour every 7 ticks (525 ms).
                if (stateTimer >= 500) {

                    stateTimer = 0;
                    aimBlink = !aimBlink;
                    repaint();

                }
                break;
            case STATE_POWER_UP:
            	// The bar grows 6 px per tick. Reaching the full barTop width forces power 100 and
            	// starts emptying.
            	barWidth += 6;
                if (barWidth >= barTopImage.getWidth()) {
                    setPowerTo(barWidth * 100 / barTopImage.getWidth());
                }
                repaint();

                break;
            case STATE_POWER_DOWN:
                barWidth -= 6;// speed
                if (barWidth <= 0) {
                    // Reaching zero fires with a power of 0 or below, which finishShot clamps to
                    // 0.
                    finishShot(barWidth * 100 / barTopImage.getWidth());
                }
                repaint();

                break;
            case STATE_FLIGHT://the ball flies until it stops or leaves the map
                stateTimer += MIN_STEP * 15;
                ballPos = ballPositionAt(stateTimer);
                cellPos = toCellIndex(ballPos);
                centerView();
                // The map is 16 cells (256 px) wide and rows.length cells tall. Leaving it sends
                // the ball back to shotStart.
                if (ballPos[1] < rows.length << 4 && ballPos[1] >= 0 && ballPos[0] < 256 && ballPos[0] >= 0) {
                    // The order of checks matters. A tree cell stops the ball only while it is
                    // low (kind under 3) and after 48 px of flight. A wallBits cell stops it only
                    // on ground contact after the first tenth. Otherwise the ball flies its full
                    // range.
                    if (ballPos[2] < 3 && hasTree(cellPos[0], cellPos[1]) && distance > 48) {
                        dialogLines = new String[]{GolfMidlet.getMessage(24), GolfMidlet.getMessage(23) + " " + distance + GolfMidlet.getMessage(15)};
                        ballPos[2] = 0;
                        // Passing true means the dialog is already set, so attemptMove skips its
                        // own cell checks.
                        attemptMove(true);
                        break;
                    } else if (lieClass > 0 && ballPos[2] == 0 && (wallBits[cellPos[1]] & 1 << cellPos[0]) > 0) {                       
                        attemptMove(false);
                        break;
                    } else if (distance >= maxPower) {
                        attemptMove(false);
                        break;
                    } else {
                        renderScene();
                        repaint();
                    }
                } else {
                    //outside the map: the shot is taken back
                    dialogLines = new String[]{GolfMidlet.getMessage(22), GolfMidlet.getMessage(23) + " " + distance + GolfMidlet.getMessage(15)};
                    undoMove();
                    attemptMove(true);
                    break;
                }
                break;
            case STATE_RESULT:
                stateTimer += MIN_STEP * 15;
                if (stateTimer >= 100 * 15) {
                	resolveAttempt();
                }
                break;
            case STATE_HOLE_DONE:
                stateTimer += MIN_STEP * 15;
                if (stateTimer >= 100 * 15) {
                    // Set before releaseResources, so a hideNotify caused by the host's screen
                    // change does not also open the menu.
                    finished = true;
                    releaseResources();
                    host.recordHole(playerShots, phoneShots);
                }
                break;
            default:
                break;
        }
    }

	/**
	 *	Computes the ball position and landing kind after the given flight time in
	 *	milliseconds.
	 */
	private int[] ballPositionAt(int time) {
		// u is the elapsed time in seconds in fixed point; tick passes milliseconds.
		int u = fixedDiv(toFixed(time), toFixed(1000));
		// px is the sideways drift. It is applied along (cos, sin), which is perpendicular to the
		// flight direction (sin, -cos). fixedDiv(square(u), 8192) is u²/2. Because px is scaled by
		// velocityX, power 20 gives no drift.
		int px = fixedMul(
				fixedMul(fixedMul(travel, u), 2253) - fixedDiv(square(u), 8192), velocityX);
		// Measures the distance along the aim line only. At 75 px/s it is 150 after 2 s, and tick
		// compares it with maxPower to end the flight.
		distance = toInt(
		fixedSqrt(square(fixedMul(dx, u)) +
		square(fixedMul(dy, u))));
		// Club 12 never overshoots. Past its range it is pinned at maxPower straight along the
		// angle, with no drift.
		if (clubIndex == 12 && distance > maxPower){
			landX = startX + toInt(fixedMul(toFixed(maxPower), sinFixed(angle)));
			landY =	startY - toInt(fixedMul(toFixed(maxPower), cosFixed(angle)));
			distance = maxPower;
		}else{
		landX= startX + toInt(fixedMul(dx, u) + fixedMul(px, cosFixed(angle)));
		landY = startY + toInt(fixedMul(dy, u) + fixedMul(px, sinFixed(angle)));
		}
		if (clubIndex == 12) landKind = 0;
		else {
			// Splits the flight into tenths of maxPower, and each tenth picks the height kind
			// 0..3. Tenths 0, 7, 9 and later are on the ground (kind 0). Tenths 3 and 4 are
			// highest.
			lieClass = distance / (maxPower / 10);
			if (lieClass == 1 || lieClass == 6 || lieClass == 8)
				landKind = 1;
			else if (lieClass == 2 || lieClass == 5)
				landKind = 2;
			else if (lieClass == 3 || lieClass == 4)
				landKind = 3;
			else
				landKind = 0;
		}
		return new int[] { landX, landY, landKind };
	}

    /**
     *	Centers the view in the window according to the current ball location.
     */
    private void centerView() {
        // panX and panY are where the ball is drawn on screen. clampView moves the ball off-centre
        // near the map edges.
        viewX = ballPos[0] - (this.getWidth() >> 1);
        viewY = ballPos[1] - (this.getHeight() >> 1);
        panX = this.getWidth() >> 1;
        panY = this.getHeight() >> 1;
        clampView();
    }

    /**
     * Keeps the view inside the 256-px map width and at or below y 0. Whatever the view cannot
     * move is added to the ball's screen position instead.
     */
    private void clampView() {
        if (viewX < 0) {
            panX += viewX;
            viewX = 0;
        } else if (viewX > 256 - this.getWidth()) {
            panX += viewX - (256 - this.getWidth());
            viewX = 256 - this.getWidth();
        }
        if (viewY < 0) {
            panY += viewY;
            viewY = 0;
        }
    }

    private void renderScene() {
        // viewX 37 gives tileX 2 and offsetX 5.
        tileX = viewX / BLOCK_PX;
        tileY = viewY / BLOCK_PX;
        offsetX = viewX % BLOCK_PX;
        offsetY = viewY % BLOCK_PX;
        // Starting at -1 and running one tile past the screen covers tiles cut at both edges.
        for (int i = -1; i < (this.getWidth() >> 4) + 1; i++) {
            for (int j = -1; j < (this.getHeight() >> 4) + 1; j++) {
                // TILE_PX serves here as the map width of 16 columns.
                if (tileX + i >= 0 && tileY + j >= 0 && tileX + i < TILE_PX && tileY + j < rowCount) {
                    if ((rows[tileY + j] & (1 << tileX + i)) > 0) {
                        tileIndex = ((tileX + i) * (tileY + j)) % PIECE_KINDS + 3;
                        graphics.drawImage(tileImages[tileIndex], (i << 4) - offsetX, (j << 4) - offsetY, Graphics.TOP | Graphics.LEFT);
                    } else if ((wallBits[tileY + j] & (1 << tileX + i)) > 0) {
                        graphics.setClip((i << 4) - offsetX, (j << 4) - offsetY, 16, 16);
                        // Shifting the strip up by value × 16 and clipping to one cell shows that
                        // value's 16-px frame.
                        graphics.drawImage(tileImages[2], (i << 4) - offsetX, (j << 4) - (cellValue(i + tileX, j + tileY) << 4) - offsetY, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, frame.getWidth(), frame.getHeight());
                    } else {
                        // Shifting tileImages[0] by 0..15 px per cell varies the visible part, so
                        // neighbouring cells differ.
                        tileIndex = Math.abs((tileX + i) * (tileY + j)) % 16;
                        graphics.setClip((i << 4) - offsetX, (j << 4) - offsetY, 16, 16);
                        graphics.drawImage(tileImages[0], (i << 4) - offsetX - tileIndex, (j << 4) - offsetY - tileIndex, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, 128, 128);
                    }
                } else {
                    // Outside the map one of tileImages 3..5 is used. Math.abs keeps the index
                    // positive when the column or row is -1.
                    tileIndex = Math.abs((tileX + i) * (tileY + j) % PIECE_KINDS) + PIECE_KINDS;
                    graphics.drawImage(tileImages[tileIndex], (i << 4) - offsetX, (j << 4) - offsetY, Graphics.TOP | Graphics.LEFT); //true putting top,left corner on specified coords
                }
            }
        }

        //the start tile and the 5x3 goal board
        graphics.drawImage(tileImages[6],(startCell[0] -  tileX <<4) - offsetX, (startCell[1] - tileY <<4) - offsetY, Graphics.TOP | Graphics.LEFT);
        // - binds tighter than <<, so this is (goalCell[0] - tileX) × 16.
        graphics.drawImage(boardImage, (goalCell[0] - tileX <<4) - offsetX, (goalCell[1] - tileY <<4) - offsetY, Graphics.TOP | Graphics.LEFT);

        // A second pass draws the tree layer (bit x + 16) with tileImages 7..9 over the start
        // tile and the goal board.
        for (int i = 0; i < (this.getWidth() >> 4) + 1; i++) {
            for (int j = 0; j < (this.getHeight() >> 4) + 1; j++) {
                if (tileX + i >= 0 && tileY + j >= 0 && tileX + i < TILE_PX && tileY + j < rowCount
                        && (rows[tileY + j] & (1 << tileX + i + 16)) != 0) {
                    tileIndex = Math.abs((tileX + i) * (tileY + j) % PIECE_KINDS) + 7;
                    graphics.drawImage(tileImages[tileIndex], (i << 4) - offsetX, (j << 4) - offsetY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }


    /**
     *	Renders the game map and shows the current status of the ball, ball guide, etc.
     *	Also shows dialog screens as needed.
     */
    protected void paint(Graphics g) {
        try {
            switch (state) {
                case STATE_INTRO:
                    g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawPanel(g);
                    int y = 35;
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
                    g.drawString(GolfMidlet.getMessage(13) + " " + holeNumber, centerX(GolfMidlet.getMessage(13) + " " + holeNumber, g.getFont()), y, Graphics.TOP | Graphics.LEFT);
                    y += g.getFont().getHeight() + 2;
                    g.setFont(GolfMidlet.smallFont);
                    g.drawString(GolfMidlet.getMessage(14) + " " + MapDataLoader.getPar(courseNumber, holeNumber), centerX(GolfMidlet.getMessage(14) + " " + 5, g.getFont()), y, Graphics.TOP | Graphics.LEFT);
                    y += g.getFont().getHeight() + 2;
                    g.drawString(totalShots + " " + GolfMidlet.getMessage(15), centerX(totalShots + " " + GolfMidlet.getMessage(15), g.getFont()), y, Graphics.TOP | Graphics.LEFT);
                    break;
                case STATE_PREVIEW:
                    g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.setFont(GolfMidlet.smallFont);
                    g.drawString(GolfMidlet.getMessage(65), centerX(GolfMidlet.getMessage(65), g.getFont()), 1, Graphics.TOP | Graphics.LEFT);
                    break;
                case STATE_SHOT_DETAILS:
                    g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawCursor(g, panX, panY);
                    drawHud(g);
                    g.setFont(GolfMidlet.smallFont);
                    g.drawString(isPhoneTurn ? GolfMidlet.getMessage(16) : GolfMidlet.getMessage(17), 31, 106, Graphics.TOP | Graphics.LEFT);
                    g.drawString(GolfMidlet.getMessage(14) + " " + MapDataLoader.getPar(courseNumber, holeNumber), 31, 117, Graphics.TOP | Graphics.LEFT);
                    g.drawString(GolfMidlet.getMessage(18) + " " + (isPhoneTurn ? phoneShots + 1 : playerShots + 1), 82, 106, Graphics.TOP | Graphics.LEFT);
                    g.drawString(shotCount + GolfMidlet.getMessage(15), 90, 117, Graphics.TOP | Graphics.LEFT); //distance to target
                    g.drawImage(pinImage, 82, 117, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(lieImage, 3, 105, Graphics.TOP | Graphics.LEFT); //current cell lie kind

                    break;
                case STATE_VIEW_HOLE:
                    g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawCursor(g, panX, panY);
                    drawHud(g);
                    g.setFont(GolfMidlet.smallFont);
                    g.drawImage(lieImage, 3, 105, Graphics.TOP | Graphics.LEFT); //current cell lie kind
                    g.drawString(GolfMidlet.getMessage(48), 31, 106, Graphics.TOP | Graphics.LEFT);
                    break;
                case STATE_SELECT_CLUB://choosing a club
                    g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawCursor(g, panX, panY);
                    g.setFont(GolfMidlet.smallFont);
                    drawHud(g);
                    g.drawString(GolfMidlet.getClubName(clubIndex) + " (" + clubRange(clubIndex, shotCount) + GolfMidlet.getMessage(15) + ")", 31, 105, Graphics.TOP | Graphics.LEFT); //club name and range
                    g.drawString(shotCount + GolfMidlet.getMessage(15), 39, 116, Graphics.TOP | Graphics.LEFT); //distance to target
                    g.setClip(3, 105, 25, 21);
                    g.drawImage(clubsImage, -(clubFrame * 25) + 3, 105, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, this.getWidth(), this.getHeight());
                    g.drawImage(pinImage, 31, 115, Graphics.TOP | Graphics.LEFT);
                    break;
                case STATE_AIM://aiming
                    g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawAim(g, panX, panY);
                    drawCursor(g, panX, panY);
                    drawHud(g);
                    g.setClip(3, 105, 25, 21);
                    g.drawImage(clubsImage, -(clubFrame * 25) + 3, 105, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, this.getWidth(), this.getHeight());
                    g.drawImage(barImage, 31, 109, Graphics.TOP | Graphics.LEFT);

                    break;

                case STATE_POWER_UP://power bar filling
                case STATE_POWER_DOWN://power bar emptying
                    g.drawImage(barImage, 31, 109, Graphics.TOP | Graphics.LEFT);
                    g.setClip(31, 109, barWidth, 12);
                    g.drawImage(barTopImage, 31, 109, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, this.getWidth(), this.getHeight());
                    break;
                case STATE_FLIGHT: case STATE_RESULT: case STATE_HOLE_DONE: //ball flight, shot result, hole finished
                    g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // The ball is hidden once the side whose turn it is has holed.
                    if ((!isPhoneTurn || phoneHoled) && (isPhoneTurn || playerHoled));//ball already in the hole is not drawn
                    else drawCursor(g, panX, panY);
                    if (state != STATE_FLIGHT) drawDialog(g, dialogLines);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        }
    }

    /**
     *	Draws the ball sprite frame for its current landing kind.
     */
    private void drawCursor(Graphics g, int x, int y) {
        // The frame width is the gap between neighbouring kindOffsets: 4, 6, 8 and 10 px for kinds
        // 0..3. Kind 2 uses the 8-px frame starting at x 10 of ballImage.
        int width = kindOffsets[landKind + 1]-kindOffsets[landKind];
        // Draws a shadow square of side ballPos[2], placed ballPos[2] × 3 px lower. A ball on the
        // ground (kind 0) gets none.
        g.fillRect(x,y + ballPos[2]*3, ballPos[2], ballPos[2]);
        g.setClip(x - (width>>1), y - (width>>1), width, width);
        g.drawImage(ballImage, x - (width>>1) - kindOffsets[landKind], y - (width>>1), Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    private void drawDialog(Graphics g, String[] lines) {
        g.setFont(GolfMidlet.smallFont);
        g.setColor(0);
        g.drawRect(14, 44, 100, 40);
        g.setColor(12644544);
        g.fillRect(15, 45, 99, 39);
        g.setColor(0);
        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], centerX(lines[i], g.getFont()), 53 + i * (g.getFont().getHeight() + 4), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     *	Draws the framed box behind the level introduction.
     */
    private void drawPanel(Graphics g) {
        g.setColor(0);
        g.drawRect(29, 31, 70, 65);
        g.setColor(12644544);
        g.fillRect(30, 32, 69, 64);
        g.setColor(0);
    }
    
    private void drawHud(Graphics g) {
    	g.setColor(0);
    	g.drawRect(0, 101, 128, 1);
    	g.setColor(12644544);
    	g.fillRect(0, 102, 128, 26);
    	g.setColor(0);
	}

    /**
     *		Draws the aiming guide line; it blinks between white and red.
     */
	private void drawAim(Graphics g, int x, int y) {
        int x2 = x+toInt(fixedMul(toFixed(30), sinFixed(angle)));
        int y2 = y- toInt(fixedMul(toFixed(30), cosFixed(angle)));
		if (!aimBlink)
			g.setColor(16777215);
		else
			g.setColor(16711680);
		g.drawLine(x2, y2, x, y);
		g.setColor(0);
	}

   /**
    *	Draws a small V-shaped mark of the given color at the given location.
    */
    private void drawWave(Graphics g, int x, int y, int color) {
        g.setColor(color);
        for (int i = 0; i < 9; i++) {
            g.fillRect(x + i, y + Math.abs(i - 4), 1, 1);
        }
    }

	/**
	 *	Returns the x coordinate that centers the text on the screen.
	 */
    private int centerX(String text, Font font) {
        return this.getWidth() / 2 - font.stringWidth(text) / 2;
    }

    protected void keyPressed(int keyCode) {
        if (finished) return;
        //the soft keys leave to the menu while playing
        if ((keyCode == -6 || keyCode == -7) && state > STATE_PREVIEW && state < STATE_FLIGHT) {
            finished = true;
            releaseResources();
            host.showMenu(true);
            return;
        }
        int keyState = getGameAction(keyCode);
        switch (state) {
            case STATE_PREVIEW:
                if (keyCode == KEY_NUM5 || keyState == FIRE) {
                    resetLevel();
                }
                break;
            case STATE_SHOT_DETAILS:
                if (keyCode == KEY_NUM5 || keyState == FIRE) {
                    // On the phone's turn, FIRE lets the solver take the shot. Otherwise the
                    // user pans the view and picks a club.
                    if (isPhoneTurn) {
                        aimShot();
                    } else {
                        startPutt();
                    }
                }
                break;
            case STATE_VIEW_HOLE:
                if (keyCode == KEY_NUM2 || keyState == UP) {
                    pendingKey = 1;
                } else if (keyCode == KEY_NUM8 || keyState == DOWN) {
                    pendingKey = 2;
                } else if (keyCode == KEY_NUM4 || keyState == LEFT) {
                    pendingKey = 4;
                } else if (keyCode == KEY_NUM6 || keyState == RIGHT) {
                    pendingKey = 8;
                } else if (keyCode == KEY_NUM5 || keyState == FIRE) {
                    openClubPicker();
                }
                break;
            case STATE_SELECT_CLUB:
                if (keyCode == KEY_NUM2 || keyState == UP) {
                    // Clubs wrap around from 0 to 12 and back.
                    clubIndex = clubIndex == 0 ? 12 : clubIndex - 1;
                    clubFrame = kindForClub();
                    repaint();
                } else if (keyCode == KEY_NUM8 || keyState == DOWN) {                                    
                    clubIndex = clubIndex == 12 ? 0 : clubIndex + 1;                   
                    clubFrame = kindForClub();
                    repaint();
                } else if (keyCode == KEY_NUM5 || keyState == FIRE) {
                    openPowerBar();
                }
                break;
            case STATE_AIM: //introducing angle here
               	if (keyCode == KEY_NUM6 || keyState == RIGHT) {
               		// Stepping past ANGLE_WRAP returns to 0, and stepping below 0 goes to
               		// ANGLE_WRAP.
               		angle = (angle + ANGLE_STEP <= ANGLE_WRAP)? angle + ANGLE_STEP : 0;
               	}
               	else if (keyCode == KEY_NUM4 || keyState == LEFT) {
               		angle = (angle - ANGLE_STEP >= 0)? angle - ANGLE_STEP : ANGLE_WRAP;
               	}
               	else if (keyCode == KEY_NUM5 || keyState == FIRE) {
               		startPower();
               	}
               	repaint();
                break;
            case STATE_POWER_UP:
                // A press is ignored until the bar passes 20 px.
                if (barWidth > 20) {
                    setPowerTo(barWidth * 100 / barTopImage.getWidth());
                }
                break;
            case STATE_POWER_DOWN:
                // While the bar empties, a press only fires once it is under 60 px.
                if (barWidth < 60) {
                    finishShot(barWidth * 100 / barTopImage.getWidth());
                }
                break;
            default:
                break;
        }
    }

    protected void keyReleased(int keyCode) {
		if (state == STATE_VIEW_HOLE)
			keyUp = true;
	}

    /**
     *	Creates the opponent's planner, points the camera at the first path node
     *	and starts the timer.
     */
    private void startGame() {
        solver = new PathPlanner(host.getOpponent(),cellValues);
        heading = nextAngle();
        viewX = originX - (this.getWidth() >> 1);
        viewY = originY - (this.getHeight() >> 1);
        renderScene();
        startTimer();
    }

    /**
     *	Sets the game state to move the camera along the level path.
     */
    private void beginLevel() {
        
        stateTimer = 0;
        pathIndex = 0;

        state = STATE_PREVIEW;
    }

    /**
     *	Works out where the ball ended, sets the message to show and records the
     *	shot for the side that played it.
     */
    private void attemptMove(boolean test) {
        int cell[];

        repaint();
        serviceRepaints();

        state = STATE_RESULT;

        boolean diagOn = test;
        cell = toCellCoords(ballPos);
        stateTimer = 0;

        // Checks run in order and the first match sets the dialog. A shot already reported (test
        // true) skips all of them except the hole check.
        if (!diagOn && isGoalCell(cell[0], cell[1])) {
            dialogLines = new String[] {GolfMidlet.getMessage(25), GolfMidlet.getMessage(23) + " " + distance + GolfMidlet.getMessage(15)};
            diagOn = true;
        } else if (!diagOn && isRough(cell[0], cell[1])) {
            dialogLines = new String[] {GolfMidlet.getMessage(27), GolfMidlet.getMessage(23) + " " + distance + GolfMidlet.getMessage(15)};

       	 	if (!isPhoneTurn) playerInRough = true;
            diagOn = true;
        } else if (!diagOn && hasTree(cell[0], cell[1])) {
            dialogLines = new String[] {GolfMidlet.getMessage(57), GolfMidlet.getMessage(23) + " " + distance + GolfMidlet.getMessage(15)};
            diagOn = true;
        }
        // A wallBits cell with a mapped value above 12 sends the ball back. A lower value keeps
        // the ball there and makes that side's next lie kind 4 through its bunkered flag.
        if (!diagOn && ((wallBits[cell[1]] & (1 << cell[0])) > 0)) {
            if (cellValue(cell[0], cell[1]) > 12) {
            	undoMove();
                dialogLines = new String[] {GolfMidlet.getMessage(29), GolfMidlet.getMessage(23) + " " + distance + GolfMidlet.getMessage(15)};
            } else {
                dialogLines = new String[] {GolfMidlet.getMessage(30), GolfMidlet.getMessage(23) + " " + distance + GolfMidlet.getMessage(15)};

                if (isPhoneTurn) phoneBunkered = true;
                else playerBunkered = true;
            }
            diagOn = true;
        }
  		// + binds tighter than <<, so this is (goalCell[0] + goalX) × 16. The ball counts within 3
  		// px of the hole. For goalCell (4,10) with goalX 2 and goalY 1, the hole is at 101,187 and
  		// ballPos[0] + 2 must be 98..104.
  		if (ballPos[0] + 2 >= (goalCell[0] + goalX << 4) + 5 - 3 &&
            ballPos[0] + 2 <= (goalCell[0] + goalX << 4) + 5 + 3 &&
            ballPos[1] + 2 >= (goalCell[1] + goalY << 4) + 11 - 3 &&
            ballPos[1] + 2 <= (goalCell[1] + goalY << 4) + 11 + 3) {
            // The first side to hole stays in STATE_RESULT so the other side plays on. The second side
            // to hole ends the hole through STATE_HOLE_DONE.
            if (!playerHoled && !phoneHoled) {
                if (isPhoneTurn) {
                    dialogLines = new String[] {GolfMidlet.getScoreName(phoneShots + 1, MapDataLoader.getPar(courseNumber, holeNumber))};
                    phoneHoled = true;
                } else {
                    dialogLines = new String[] {GolfMidlet.getScoreName(playerShots + 1, MapDataLoader.getPar(courseNumber, holeNumber))};
                    playerHoled = true;
                }
            } else {
                if (isPhoneTurn) {
                    dialogLines = new String[] {GolfMidlet.getScoreName(phoneShots + 1, MapDataLoader.getPar(courseNumber, holeNumber))};
                    phoneHoled = true;
                } else {
                    dialogLines = new String[] {GolfMidlet.getScoreName(playerShots + 1, MapDataLoader.getPar(courseNumber, holeNumber))};
                    playerHoled = true;
                }
                stateTimer = 0;
                state = STATE_HOLE_DONE;
            }
            diagOn = true;
        }
        if (!diagOn) {
            dialogLines = new String[] {GolfMidlet.getMessage(26), GolfMidlet.getMessage(23) + " " + distance + GolfMidlet.getMessage(15)};
        }
        repaint();
        serviceRepaints();

        // Vibrates only when the side that just played has holed, including a hole it made
        // earlier.
        if ((isPhoneTurn && phoneHoled) || (!isPhoneTurn && playerHoled))
            vibrate();
        if (!isPhoneTurn) {
            playerBall = ballPos;
            playerShots++;
        } else {
            phoneBall = ballPos;
            phoneShots++;
            // Only the phone is stopped, after 12 strokes; the hole ends then if the player
            // has holed.
            if (phoneShots == 12) {
                dialogLines = new String[] {GolfMidlet.getScoreName(phoneShots, MapDataLoader.getPar(courseNumber, holeNumber))};
                phoneHoled = true;
                if (playerHoled) state = STATE_HOLE_DONE;
            }
        }

    }

    /**
     *	Shows the ball's lie and centers the view on the ball before the next shot.
     */
    private void resetLevel() {
        state = STATE_SHOT_DETAILS;
        try {
        	lieImage = Image.createImage("/ui/lie"+lieKind+".png");
        } catch (Exception e) {          
        }
        centerView();
        renderScene();
        repaint();
    }

    /**
     *  Picks the side that plays next: the side farther from the hole plays, unless
     *  one side has already holed out, and puts the ball at that side's position.
     */
    private void resolveAttempt() {
        int playerDistance = distanceToPin(playerBall);
        int phoneDistance = distanceToPin(phoneBall);
		// The side farther from the hole plays next. A tie, or the player having holed, gives the turn
		// to the phone. The solver's obstacle list is cleared whenever the player
		// plays.
		if (!playerHoled && (playerDistance > phoneDistance || phoneHoled)) {
            isPhoneTurn = false;
            solver.clearObstacles();
            ballPos = playerBall;
        } else {
            isPhoneTurn = true;
            ballPos = phoneBall;
        }
        stateTimer = 0;
        power = 0;
        shotPower = 0;
        barWidth = 0;
        // setStartPos reads ballPos, so ballPos must be switched first.
        setStartPos(ballPos[0], ballPos[1]);

        shotStart = ballPos;
        computeAngle();
        centerView();
        // Reads both isPhoneTurn and ballPos, so it must follow both assignments.
        updateDifficulty();
        resetLevel();
    }

    /**
     *  calculates the angle and clubIndex using the PathPlanner object.
     */
	private void aimShot() {
		// On the phone's turn the solver plays. Elements 0..3 are power, shotPower, angle and
		// club, and the shot starts at once without the club and bar screens.
		int[] plan = solver.planShot(ballPos, goalCell, wallBits, rows,
				new int[] { goalX, goalY }, lieKind);
		clubIndex = plan[3];
		angle = plan[2];
		power = plan[0];
		shotPower = plan[1];
		finishShot(power);
	}

    private static int[] toCellCoords(int[] pos) {
      return new int[]{pos[0] >> 4, pos[1] >> 4, pos[2]};
    }

    private void openClubPicker() {
        try {
            lieImage = null;
            Runtime.getRuntime().gc();
            clubsImage = Image.createImage("/ui/clubs.png");
        } catch (Exception ex) {
        }
        state = STATE_SELECT_CLUB;
        centerView();

        clubIndex = chooseClubIndex(shotCount, lieKind, false);
        clubFrame = kindForClub();//used to show club index for lie
        renderScene();
        repaint();
    }

    private void openPowerBar() {
        try {
            barImage = Image.createImage("/ui/bar.png");
            barTopImage = Image.createImage("/ui/barTop.png");
        } catch (Exception ex) {
        }
        state = STATE_AIM;

        computeAngle();
        stateTimer = 0;
        renderScene();
        repaint();
        serviceRepaints();
    }

    private void startPower() {
        state = STATE_POWER_UP;
        barWidth = 0;
    }

    private void setPowerTo(int power) {
       	state = STATE_POWER_DOWN;
       	shotPower = power > 100 ? 100 : power;
    }

    private void startPutt() {
        state = STATE_VIEW_HOLE;
        keyUp = false;
        Runtime.getRuntime().gc();
        repaint();
    }

    /**
     *	Fixes the shot power, computes the shot's range and starts the ball flight.
     */
    private synchronized void finishShot(int power) {
		// Power is clamped to 0..40, because aimShot passes the solver's value unchecked.
		if (power < 0)
			this.power = 0;
		else if (power > 40)
			this.power = 40;
		else
			this.power = power;

		this.stateTimer = 0;	
        shotStart = ballPos;
        // Must run after power is set and before STATE_FLIGHT, so the first flight tick sees the new
        // range.
        maxPower = computeScore ();
        state = STATE_FLIGHT;//operation in progress
        
        barTopImage = null;
        barImage = null;
        clubsImage = null;
        Runtime.getRuntime().gc();
	}

	/**
	 * Computes the flight parameters of the shot from the power, the club and the
	 * angle, and returns the range of the shot (at least 2).
	 */
	private int computeScore () {
        int actual;
        // Club 12 with a full bar gets 140, which gives 1.75 times its range.
        if (clubIndex == 12 && shotPower == 100) {
            shotPower += 40;
        }
		// The range is shotPower/80 of the club's range. Club 0 (230) at shotPower 100 gives 287,
		// and at shotPower 80 gives 230.
		actual = adjustForWind (toInt(fixedMul(fixedDiv(toFixed(shotPower), toFixed(80)),
                toFixed(clubRange(clubIndex,shotCount)))),clubIndex);
		// Sideways curve factor, where 8192 is 2.0. Power 20 flies straight. Lower powers curve
		// one way and higher powers the other, from -40 at power 0 to 40 at power 40.
		velocityX = fixedMul(toFixed(power-20), 8192);
		// The ball moves 75 px per second (45 for club 12) along the angle. With angle 0 it moves
		// up the screen.
		dx = fixedMul (toFixed(clubIndex == 12 ? 45 :75),
				sinFixed(angle));
		dy = -fixedMul (toFixed(clubIndex == 12 ? 45 :75),
				cosFixed(angle));
		// Flight time in seconds for the range. A range of 150 at 75 px/s gives 2.0, stored as
		// 8192.
		travel = fixedDiv(toFixed(actual), toFixed(clubIndex == 12 ? 45 :75));
		// A range under 2 is raised to 2, so the flight always reaches its end.
		return actual < 2 ? 2 : actual;
	}

	/**
	 * Shortens the range of a shot played from a hazard lie and clears the matching
	 * flag. The second argument is not used.
	 */
	private int adjustForWind(int range, int club) {
		int adjusted = range;
		// Lie kind 3 shortens the range for the player only: half for clubs 0..2,
		// three quarters for 3..9, and unchanged for 10..12.
		if (!isPhoneTurn && lieKind == 3) {
			playerInRough = false;
			if (clubIndex <= 2) {
				adjusted = range / 2;
			} else if (clubIndex > 2 && clubIndex <= 9) {
				adjusted = range * 3 / 4;
			}
		} else if (lieKind == 4) {
			if (isPhoneTurn) {
				phoneBunkered = false;
				return range;
			}
			playerBunkered = false;
			if (clubIndex == 12) {
				adjusted = 10;
			} else if (clubIndex <= 2) {
				adjusted = range / 5;
			} else if (clubIndex > 2 && clubIndex <= 9) {
				adjusted = range / 2;
			}
		}
		return adjusted;
	}

	private void setStartPos(int sx, int sy) {
		// Reads ballPos rather than sx and sy, so ballPos must already hold the new position. The
		// landing point restarts at the start with kind 0.
		this.shotCount = distanceToPin (ballPos); // distances before a shot
		this.startX = sx;
		this.landX = sx;
		this.startY = sy;
		this.landY = sy;
		this.landKind = 0;
	}

    /**
     *	Sets the origin and target of the next camera move along the level path and
     *	returns the heading from the origin to the target.
     */
	private int nextAngle() {
		// The first leg starts 3 cells right and 1 down of goalCell. Later legs start from the
		// current view centre, and the leg after the last path cell goes to the start cell.
		if (pathIndex == 0) {
			originX = (goalCell[0]+3)<< 4;
			originY =  (goalCell[1]+1) <<4;
		}
		else {
			originX = viewX + (this.getWidth() >> 1);
			originY = viewY + (this.getHeight() >> 1);
		}
		if (pathCells == null || pathIndex >= pathCells.length) {
			targetX = (startCell[0]+2)<<4;
			targetY = startCell[1]<<4;
		}
		else {
			targetX = pathCells[pathIndex][0] << 4;
			targetY = pathCells[pathIndex][1] << 4;
		}
		int angle;
        if (targetX - originX == 0) {//same X
            angle = 0;
        } else if (targetY - originY == 0) {//same Y
            angle = degreesToRadians(toFixed(targetX < originX ? -90 : 90));
        } else {
            int hypotenuse = fixedSqrt(square(
                    toFixed(targetX - originX)) + square(toFixed(targetY - originY)));
            angle = acosFixed(fixedDiv(
                    toFixed(targetY - originY), hypotenuse));
            if (targetX < originX) 
            	angle = -angle;
        }
		return angle;
	}
	
    /**
     *	Points the shot angle from the ball towards the hole.
     */
	private void computeAngle() {
		// Screen y grows downward, so dy is negated. Angle 0 points up the screen and grows
		// clockwise, matching dx = sin and dy = -cos in computeScore. The hole sits 5 px right and
		// 11 px down inside its board cell.
		int dx = toFixed((goalCell[0] + goalX <<4) + 5 - ballPos[0]);
		int dy = -toFixed((goalCell[1] + goalY <<4) + 11 - ballPos[1]);
        if (dy!=0) {
            int q = fixedDiv(dx, dy);
            if (dy > 0) {
                angle = atanFixed(q);
            } else if (dy < 0) {
                // Adds a half turn for holes lower on the screen than the ball.
                angle = 12867 + atanFixed(q);
            }
        }else if (dx > 0) {
            angle = degreesToRadians(toFixed(90));
        } else {
            angle = degreesToRadians(toFixed(270));
        }
		
		// Wraps the angle into 0..25734 so that sinFixed and cosFixed fold it correctly.
		if (angle < 0) {
			angle = 25734 + angle;
        }
	}
	
    /**
     *	Returns the frame of the clubs sprite for the current club.
     */
	private int kindForClub() {
		// clubsImage frames are 25 px wide; paint clips to 25 px and shifts the image by clubFrame
		// × 25.
		if (clubIndex < 3){
			return 0;
        }else if (clubIndex >= 3 && clubIndex <= 9) {
			return 1;
        }else if (clubIndex == 10 || clubIndex == 11) {
            return 2;
        } else {
			return 3;
		}
	}

    /**
     * Returns the first club whose range does not exceed the distance; when none
     * does, returns 12 or 11 depending on the lie kind and the flag.
     */
	public static int chooseClubIndex (int distance, int kind, boolean near) {
		// Clubs are ordered longest first, so this returns the longest club that does not
		// overshoot. A distance of 160 gives club 4 (155).
		for (int clubIndex = 0; clubIndex <= 11; ++clubIndex) {
			if (clubRange (clubIndex,0) <= distance)
				return clubIndex;
		}
		// This is reached when no club fits, below 40. && binds tighter than ||, so club 12 is
		// picked on lie kind 1 or 2, or when near is set and the kind is not 5.
		if (near && kind != 5 || kind == 2 || kind == 1)
			return 12;
		else
			return 11;
	}

    /**
     * Returns the range of the given club; the last club's range is the given
     * distance, capped at 30.
     *
     * @param clubIndex the club
     * @param shotCount the distance to the pin
     */
	public static int clubRange (int clubIndex, int shotCount) {
		// Ranges are 0→230, 1→210, 2→190, 3→170, then 4..9 falling by 15 from 155 to 80, 10→50 and
		// 11→40.
		if (clubIndex == 0) return  230 ;
		else if (clubIndex < 4) return  230 - 20 * clubIndex;
		else if (clubIndex < 10) return  170 - 15 * (clubIndex - 3);
		else if (clubIndex == 10) return  50;
		else if (clubIndex == 11) return  40;
		else return shotCount > 30 ? 30 : shotCount;
	}

    /**
     *	Determines the distance in yards-to-the-pin from the ball's location to the hole.
     */
	private int distanceToPin(int[] pos) {
		// Pixel distance from pos to the hole. This is the distance shown before a shot and the
		// one used to choose clubs.
		int dx = toFixed((goalCell[0]+goalX<<4) + 5 - pos[0]);
		int dy = toFixed((goalCell[1]+goalY<<4) + 11 - pos[1]);
		return toInt (fixedSqrt (square (dx) + square (dy)));
	}


    /**
     * Converts a pixel position to cell coordinates, keeping the kind.
     */
	private int[] toCellIndex(int[] pos) {
        return new int[]{pos[0] >> 4,pos[1] >> 4,pos[2]};
	}

    /**
     *	Restores the ball's location prior to the last shot; on the phone's turn
     *	the shot angle is passed to the planner as an obstacle.
     */
	private void undoMove() {
		 // Records the failed angle for the solver. resolveAttempt clears the list when the player
		 // plays.
		 if (isPhoneTurn) solver.addObstacle(angle); 		
		 // shotStart is the position before the shot, set in finishShot.
		 ballPos = shotStart;
	}

    /**
     *	Finds whether the cell at the specified coordinates is rough.
     */
    private  boolean isRough(int x, int y) {
        if (y < 0 || y >= 32 || x < 0 || x >= 16)
    		return false;
    	return (rows[y] & (1 << x)) > 0;
    }

    /**
     *	Finds whether the given cell position is on the goal board.
     */
    private boolean isTargetCell(int pos[]) {
        return isGoalCell(pos[0], pos[1]);
    }

    private boolean isGoalCell(int x, int y) {
   		// Only the 5×3 board at goalCell counts. Board cells with layout 13 are excluded, the same
   		// value buildBoard draws with tileImages[0].
   		return y >= 0 &&
                y < 32 &&
                x >= 0 &&
                x < 16 &&
                x >= goalCell[0] &&
                x < goalCell[0] + 5 &&
                y >= goalCell[1] &&
                y < goalCell[1] + 3 &&
                layout[(y - goalCell[1]) * 5 + (x - goalCell[0])] != 13;
   }

    /**
     *	Finds whether the tree bit (upper half of the row mask) is set at the
     *	specified cell.
     */
    private boolean hasTree(int x, int y) {
       if (y < 0 || y >= 32 || x < 0 || x >= 16)
    		return false;
    	// Bit x + 16 of a row is the tree layer and bit x is the rough layer tested by isRough.
    	// A map therefore has at most 16 columns, and rows from 32 on are rejected.
    	return (rows[y] & (1 << x + 16)) != 0;
   }
    
    private void vibrate() {
    	try {
            if (host.isVibration())
    		DeviceControl.startVibra(100, 150);
    	} catch (Exception e) {}
    }

    /**
     *	Sets the lie kind for the cell the ball is on.
     */
    private void updateDifficulty() {
        int cell[] = toCellCoords(ballPos);
        // The first match wins: goal board (2), rough bit (3), tree bit (5), start cell (0).
        // Otherwise the kind is 4 when the side's flag is set and 1 if not. The kind also names
        // /ui/lie<kind>.png.
        if (isGoalCell(cell[0],cell[1])) {
			lieKind = 2;
		} else if (isRough(cell[0], cell[1])) {
            lieKind = 3;
        } else if (hasTree(cell[0], cell[1])) {
			lieKind = 5;
		} else if (cell[0] == startCell[0]+2 && cell[1] == startCell[1]+1) {
			lieKind = 0;
		} else {
			lieKind = (isPhoneTurn && phoneBunkered) ||
                    (!isPhoneTurn && playerBunkered) ? 4 : 1;
		}
    }
    public int getState() {
		return state;
	}

	/**
	 * Goes back one screen. From STATE_SHOT_DETAILS it replays the level introduction and the camera path.
	 */
	public void advanceState() {
		switch (state) {
            case STATE_SHOT_DETAILS:
                stateTimer = 0;
                pathIndex = 0;

                heading = nextAngle();
                viewX = originX - (this.getWidth() >> 1);
                viewY = originY - (this.getHeight() >> 1);

                state = STATE_INTRO;
                renderScene();
                repaint();

                break;
            case STATE_VIEW_HOLE:
            	resetLevel();
				break;
            case STATE_SELECT_CLUB:
                clubsImage = null;
				Runtime.getRuntime().gc();
                resetLevel();
                startPutt();                
				break;
            case STATE_AIM: 
                barImage = null;
                barTopImage = null;
                Runtime.getRuntime().gc();
                openClubPicker();
				break;                
			default:
				break;
		}
	}

    protected void hideNotify() {
        // finished is set whenever the canvas is left on purpose, so only other interruptions
        // release and open the menu here. showNotify clears the flag.
        if (!finished) {
            releaseResources();
            host.showMenu(true);
        }
    }

    public String toString() {
        // The field order must match restoreState, which expects this text without its first two
        // fields, the hole and course numbers. After the fields come the dialog line count, the
        // lines, the layout values and a final ".".
        String ret = holeNumber + "," + courseNumber + "," +
                viewX + "," + viewY + "," + tileX + "," + tileY + "," +
                offsetX + "," + offsetY + "," + tileIndex + "," + lieKind + "," +
                levelSeed + "," + goalX + "," + goalY + "," + pathIndex + "," +
                heading + "," + originX + "," + originY + "," + targetX + "," +
                targetY + "," + state + "," + stateTimer + "," + shotCount + "," +
                playerShots + "," + phoneShots + "," + clubIndex + "," + clubFrame + "," +
                barWidth + "," + panX + "," + panY + "," + angle + "," +
                shotPower + "," + power + "," + maxPower + "," + pendingKey + "," +
                lieClass + "," + totalShots+ "," + velocityX + "," + dx + "," +
                dy + "," + travel + "," + landX + "," + landY + "," + landKind + "," +
                startX + "," + startY + "," + distance + "," + isPhoneTurn + "," +
                aimBlink + "," + playerInRough + "," + playerBunkered + "," + phoneBunkered + "," +
                playerHoled + "," + phoneHoled + "," + keyUp + "," + ballPos[0] + "," +
                ballPos[1] + "," + ballPos[2] + "," + playerBall[0] + "," + playerBall[1] + "," +
                playerBall[2] + "," + phoneBall[0] + "," + phoneBall[1] + "," + phoneBall[2] + "," +
                shotStart[0] + "," + shotStart[1] + "," + shotStart[2] + "," + cellPos[0] + "," +
                cellPos[1] + "," + cellPos[2] + ",";
        String textAndMap = ret;
        textAndMap += dialogLines == null ? "0," : dialogLines.length + ",";
        for (int i = 0; dialogLines != null && i < dialogLines.length; i++) {
			textAndMap += dialogLines[i] + ",";
        }
        for(int i = 0; layout !=null && i< layout.length; i++){
            textAndMap += layout[i] + ",";
        }
        return textAndMap + ".";
    }

    public void restoreState(String data) {
        int restorePosition = 0, lenLines = 0;
        // Each pass takes the text before the next comma, so the trailing "." is never parsed. A
        // dialog line containing a comma would shift every later field.
        while (GolfMidlet.contains(data, ',')) {
            String[] tok = GolfMidlet.splitOnce(data, ',');
            switch (restorePosition) {
                case 0: viewX = Integer.parseInt(tok[0]); break;
                case 1: viewY = Integer.parseInt(tok[0]); break;
                case 2: tileX = Integer.parseInt(tok[0]); break;
                case 3: tileY = Integer.parseInt(tok[0]); break;
                case 4: offsetX = Integer.parseInt(tok[0]); break;
                case 5: offsetY = Integer.parseInt(tok[0]); break;
                case 6: tileIndex = Integer.parseInt(tok[0]); break;
                case 7: lieKind = Integer.parseInt(tok[0]); break;
                case 8: levelSeed = Integer.parseInt(tok[0]); break;
                case 9: goalX = Integer.parseInt(tok[0]);; break;
                case 10: goalY = Integer.parseInt(tok[0]); break;
                case 11: pathIndex = Integer.parseInt(tok[0]);; break;
                case 12: heading = Integer.parseInt(tok[0]);; break;
                case 13: originX = Integer.parseInt(tok[0]);; break;
                case 14: originY = Integer.parseInt(tok[0]);; break;
                case 15: targetX = Integer.parseInt(tok[0]); break;
                case 16: targetY = Integer.parseInt(tok[0]); break;
                case 17: state = Integer.parseInt(tok[0]); break;
                case 18: stateTimer = Integer.parseInt(tok[0]); break;
                case 19: shotCount = Integer.parseInt(tok[0]); break;
                case 20: playerShots = Integer.parseInt(tok[0]); break;
                case 21: phoneShots = Integer.parseInt(tok[0]); break;
                case 22: clubIndex = Integer.parseInt(tok[0]); break;
                case 23: clubFrame = Integer.parseInt(tok[0]); break;
                case 24: barWidth = Integer.parseInt(tok[0]); break;
                case 25: panX = Integer.parseInt(tok[0]); break;
                case 26: panY = Integer.parseInt(tok[0]); break;
                case 27: angle = Integer.parseInt(tok[0]);; break;
                case 28:shotPower = Integer.parseInt(tok[0]); break;
                case 29: power = Integer.parseInt(tok[0]);; break;
                case 30: maxPower = Integer.parseInt(tok[0]);; break;
                // The held key is not restored.
                case 31: pendingKey = 0; break;
                case 32 : lieClass = Integer.parseInt(tok[0]); break;
                case 33 : totalShots = Integer.parseInt(tok[0]); break;
                case 34: velocityX = Integer.parseInt(tok[0]);; break;
                case 35: dx = Integer.parseInt(tok[0]);; break;
                case 36: dy = Integer.parseInt(tok[0]);; break;
                case 37: travel = Integer.parseInt(tok[0]);; break;
                case 38: landX = Integer.parseInt(tok[0]); break;
                case 39: landY = Integer.parseInt(tok[0]); break;
                case 40: landKind = Integer.parseInt(tok[0]); break;
                case 41: startX = Integer.parseInt(tok[0]); break;
                case 42: startY = Integer.parseInt(tok[0]); break;
                case 43: distance = Integer.parseInt(tok[0]); break;
                case 44: isPhoneTurn = tok[0].equals("true"); break;
                case 45: aimBlink = tok[0].equals("true"); break;
                case 46: playerInRough = tok[0].equals("true");; break;
                case 47: playerBunkered = tok[0].equals("true");; break;
                case 48: phoneBunkered = tok[0].equals("true"); break;
                case 49: playerHoled = tok[0].equals("true"); break;
                case 50: phoneHoled = tok[0].equals("true"); break;
                case 51: keyUp = tok[0].equals("true");; break;
                case 52: case 53: case 54:
                    ballPos[restorePosition - 52] = Integer.parseInt(tok[0]);; break;
                case 55: case 56: case 57:
                    playerBall[restorePosition - 55] = Integer.parseInt(tok[0]); break;
                case 58: case 59: case 60:
                    phoneBall[restorePosition - 58] = Integer.parseInt(tok[0]); break;
                case 61: case 62: case 63:
                    shotStart[restorePosition - 61] = Integer.parseInt(tok[0]);; break;
                case 64: case 65: case 66:
                    cellPos[restorePosition - 64] = Integer.parseInt(tok[0]); break;
                default:
                    break;
            }
            // Position 67, after the 67 fixed fields, holds the dialog line count. The lines
            // follow, then the layout values, which are written into the existing layout array.
            if (restorePosition == 67) {
                lenLines = Integer.parseInt(tok[0]);
                if(lenLines>0)
                    dialogLines = new String[lenLines];
            } else if (restorePosition >= 68 && restorePosition < 68 + lenLines) {
                dialogLines[restorePosition - (68)] = tok[0];
            }else if(restorePosition >= 68 + lenLines){
                layout[restorePosition -(68 + lenLines)] = Short.parseShort(tok[0]);
            }
            data = tok[1];
            restorePosition++;
        }

        // buildBoard needs tileImages[1] and flagImage, which the previous buildBoard released, so
        // loadLevelImages must run first.
        loadLevelImages();
        buildBoard();
        renderScene();
        solver = new PathPlanner(host.getOpponent(),cellValues);

        // A power bar in progress is not resumed; play returns to aiming.
        if(this.state == STATE_POWER_UP || this.state == STATE_POWER_DOWN){
            this.state = STATE_AIM;
        }
        startTimer();
    }

    /**
     * Fixed point with 12 fraction bits, so 1.0 is 4096 and toFixed(3) is 12288. Values beyond
     * about ±524287 overflow the shift.
     */
    public static int toFixed(int x) {
        return x << 12;
    }

    /**
     * The arithmetic shift rounds toward negative infinity, so toInt(-1) is -1 and toInt(-4097) is
     * -2.
     */
    public static int toInt(int x) {
        return x >> 12;
    }

    /**
     * The product is formed in a long, so two in-range values do not overflow before the shift.
     * For example fixedMul(12288, 8192) is 24576, which is 3 × 2 = 6.
     */
    public static int fixedMul(int x, int y) {     
      return (int)(((long) x * y) >> 12);
   }

    /**
     * Shifting by 24 and then by 12 keeps 12 extra bits through the division. fixedDiv(4096, 8192)
     * is 2048, which is 0.5. A zero divisor throws ArithmeticException.
     */
    public static int fixedDiv(int x, int y) {
        return (int)(((((long) x) << 24) / y) >> 12);
    }  
 
    public static int fixedSqrt(int x) {
    	// Zero has to return early. The Newton steps halve the guess toward 0 and would reach a
    	// zero divisor.
    	if (x == 0) return 0;
        // Newton's method runs a fixed 16 steps from (x + 1.0) / 2. For toFixed(9) the guesses go
        // 5.0, 3.4, 3.02 and settle at about 12288, which is 3.0.
        int guess = (x + 0x1000) >> 1;
        for (int i = 0; i < 16; i++) {
            guess = (guess + fixedDiv(x, guess)) >> 1;
        }
        return guess;
    }

    /**
     * Angles use the same 4096 scale with 25734 as a full turn, since degreesToRadians builds its
     * full circle as 2 × 12867. So 6433, 12867 and 19300 are the quarter, half and three-quarter
     * turns. The angle is folded into the first quadrant before the odd polynomial. Inputs below a
     * quarter turn, negative ones included, go straight into the polynomial.
     */
    public static int sinFixed(int x) {
    	boolean minus = false;
    	if (x > 6433 && x <= 12867) {
    		x = 12867 - x;
    	} else if (x > 12867 && x <= 19300) {
    		x = x - 12867;
    		minus = true;
    	} else if (x > 19300) {
    		x = 25734 - x;
    		minus = true;  
    	}
    	int square = fixedMul(x,x);

    	int temp = fixedMul(31, square) - 680;
    	temp = fixedMul(temp, square);
    	temp = temp + 4096 ;
    	
    	int result = fixedMul(temp, x);
    	return minus ? -result : result;
    }

    /**
     * This uses the same folding as sinFixed, with the cosine's signs: the result is negative for
     * the second and third quarter turns.
     */
    public static int cosFixed(int x) {
    	boolean minus = false;
    	if (x > 6433 && x <= 12867) {
        	x = 12867 - x;
    		minus = true;
    	} else if (x > 12867 && x <= 19300) {
    		x = x - 12867;
    		minus = true;
    	} else if (x > 19300) {
    		x = 25734 - x;
    	}
    	int square = fixedMul(x,x);

    	int temp = fixedMul(151, square) - 2034;
    	temp= fixedMul(temp, square);
    	square = temp + 4096;
    	return minus ? -square : square;
    }

    public static int acosFixed(int x) {
    	return fixedMul(fixedSqrt(4096 - x), fixedMul(fixedMul(fixedMul(-76,x)+304,x)-868,x)+6433);
    }
    /**
     * Arguments beyond ±1.0 (4096) are folded through their reciprocal: the result is a quarter
     * turn less the result for the reciprocal.
     */
    public static int atanFixed(int x) {
      if (x > 4096) return (6433-(atanFixed(fixedDiv(4096,x)))); 
      else if (x < -4096) return (-6433-(atanFixed(fixedDiv(4096,x))));
      int x2 = fixedMul(x,x);
      int tmp = fixedMul(85,x2) - 348;
      tmp = fixedMul(tmp,x2) + 737;
      tmp = fixedMul(tmp,x2) - 1352;
      tmp = fixedMul(tmp,x2) + 4095;
      return fixedMul(tmp, x);   
    }

    /**
     * The degrees argument is already in fixed point. degreesToRadians(toFixed(90)) gives 6433, a
     * quarter turn.
     */
    public static int degreesToRadians(int degrees) {
        int fullCircle = fixedMul(toFixed(2), 12867);
        return fixedMul(fixedDiv(degrees, toFixed(360)), fullCircle);
    }

    public static int square(int x) {
    	return fixedMul(x, x);
    }
    public void showNotify() {
        finished = false;
    }
}
