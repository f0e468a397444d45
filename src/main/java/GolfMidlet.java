/*
 * Runs a golf game on the phone: this MIDlet switches the Display between a menu canvas, a play
 * canvas and a scorecard canvas, and keeps one stroke count per hole for the player and for the
 * phone. Play starts in newGame, each finished hole goes through recordHole to the scorecard, and
 * nextHole builds the next play canvas. Settings, high scores and one saved game are kept in three
 * record stores ("gpf", "ghs", "ggs"). Every store helper opens its store, enumerates records,
 * then destroys the enumeration and closes the store, all through the shared recordStore and
 * recordEnum fields, so these helpers must not run interleaved.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GolfMidlet extends MIDlet implements CommandListener {

  private int playerCount;

  //Canvases
  private GameCanvas playCanvas;
  private MainCanvas menuCanvas;
  private StatsCanvas scorecardCanvas;

  private int hole;
  private int course;
  private int opponent;
  private int playerIndex;
  /**
   * Indexed by hole number minus one, so hole 1 is slot 0; newGame and resetGame replace both
   * arrays with fresh zeroed ones.
   */
  private int strokes [] = new int [18];
  private int phoneStrokes [] = new int [18];

  private TextBox nameBox;
  private boolean nameEntered;
  private boolean vibration;
  private boolean hasSavedGame;

  private RecordStore recordStore;
  private RecordEnumeration recordEnum;


  /**
   * Any exception stops setup at the failing step and is swallowed, so the steps after it are
   * skipped; hasSavedGame is true only when the "ggs" store already holds a record.
   */
  public GolfMidlet() {
    try{
      
      vibration = loadVibration();
      playerCount = 1;
      hole = 1;
      menuCanvas = new MainCanvas(this);
      hasSavedGame = readSavedGame() != null;
    }catch(Exception ex){
    }
  }

  public void startApp() {
    // A non-null current screen means the app is resuming after a pause, so that screen is shown
    // again; only a first start shows the menu.
    Displayable currentScreen = Display.getDisplay(this).getCurrent();
    if (currentScreen == null) Display.getDisplay(this).setCurrent(menuCanvas); else Display.getDisplay(this).setCurrent(currentScreen);
  }

  public void pauseApp() {}

  protected void destroyApp(boolean unconditional){
    Displayable currentScreen = Display.getDisplay(this).getCurrent();
    // A game in progress is saved as "opponent," + the play canvas text + player scores + phone
    // scores; restoreSession expects that canvas text to begin with "hole,course," and end its
    // state with '.'.
    if((currentScreen instanceof GameCanvas) || (((currentScreen instanceof MainCanvas) || (currentScreen instanceof StatsCanvas)) && menuCanvas.hasContinue())){
      // save current game
      String scores = getOpponent() + "," + playCanvas.toString() + encodeScores(false) + encodeScores(true);
      saveGame(scores.getBytes());
    }
    else if(currentScreen instanceof StatsCanvas){
      // Scorecard-only layout, e.g. opponent 0, hole 3, course 1 gives "0,3,1,|,." then both score
      // blocks; the "|" field tells restoreSession not to rebuild a play canvas.
      String scores = getOpponent() + "," + hole + "," + course + "," + "|," + "." + encodeScores(false) + encodeScores(true);
      saveGame(scores.getBytes());
    }
    else if((currentScreen instanceof MainCanvas) && !menuCanvas.hasContinue() && !hasSavedGame){
      // With nothing to continue and no unrestored save, any stale record in "ggs" is removed.
      deleteSavedGame();
    }
  }

  /**
   * Writes all HOLE_COUNT values, each followed by a comma, then a closing '.', e.g. strokes 4 and
   * 5 on holes 1 and 2 give "4,5,0,...,0,." with eighteen numbers.
   */
  private String encodeScores(boolean phoneScores){
    String scores = new String();
    for(int i = 0; i < HOLE_COUNT; i++){
      scores += (phoneScores)? phoneStrokes[i] : strokes[i];
      scores += ",";
    }
    scores += ".";
    return scores;
  }

  /**
   * Fills successive slots from index 0, one per comma-terminated number; text after the last
   * comma, such as a trailing '.', is ignored, and slots past the last number keep their values.
   */
  private void decodeScores(String scores, boolean phoneScores){
    int counter = 0;
    String [] scoreStrings;
    while(contains(scores, ',')){
      scoreStrings = splitOnce(scores, ',');
      if(phoneScores) phoneStrokes[counter++] = Integer.parseInt(scoreStrings[0]);
      else strokes[counter++] = Integer.parseInt(scoreStrings[0]);
      scores = scoreStrings[1];
    }
  }

  public void quit() {
    // destroyApp runs first so the current game is written to the store before the platform is
    // told the MIDlet has ended.
    destroyApp(false);
    notifyDestroyed();
  }

  public static final int HOLE_COUNT = 18;
  public void newGame(){
    try{
      // The old canvas reference is dropped and the collector run before a new GameCanvas is
      // built, so both never need to be held in memory at once.
      if(playCanvas != null){
        playCanvas = null;
        Runtime.getRuntime().gc();
      }
      hole = 1;
      strokes = new int [HOLE_COUNT];
      phoneStrokes = new int [HOLE_COUNT];
      // The course is whatever setCourse last stored; play always restarts at hole 1.
      playCanvas = new GameCanvas(this, hole, course, true);
      hasSavedGame = false;
      menuCanvas.clearContinue();
      Display.getDisplay(this).setCurrent(playCanvas);
    }catch(Exception ex){
    }
  }

  public void resetGame(){
    playCanvas = null;
    scorecardCanvas = null;
    strokes = new int [HOLE_COUNT];
    phoneStrokes = new int [HOLE_COUNT];
    Runtime.getRuntime().gc();
  }

  public void recordHole(int playerShots, int phoneShots){
    playCanvas = null;
    Runtime.getRuntime().gc();
    // hole is 1-based, so hole 1 writes slot 0 of each array.
    strokes[hole - 1] = playerShots;
    phoneStrokes[hole - 1] = phoneShots;
    // The play canvas was released above, so the scorecard is built from hole and course rather
    // than from a live canvas.
    scorecardCanvas = new StatsCanvas(this, strokes, phoneStrokes, hole, course);
    Display.getDisplay(this).setCurrent(scorecardCanvas);
  }

  public void showScorecard(boolean releaseCanvas){
    // true builds the scorecard from hole and course only; false hands it the current play canvas
    // instead.
    if(releaseCanvas){
      scorecardCanvas = new StatsCanvas(this, strokes, phoneStrokes, hole, course);
    }else{
      scorecardCanvas = new StatsCanvas(this, strokes, phoneStrokes, hole, playCanvas);
    }
    Display.getDisplay(this).setCurrent(scorecardCanvas);
  }

  public boolean isGameSaved(){
    return hasSavedGame;
  }
  
  public void showMenu(boolean canContinue){
    scorecardCanvas = null;
    menuCanvas.resetMenu();
    if(canContinue) menuCanvas.startSession();
    else{
      menuCanvas.clearContinue();
      menuCanvas.ensureLogo();
    }
    Display.getDisplay(this).setCurrent(menuCanvas);
  }

  public void promptName(int player){
    scorecardCanvas = null;
    Runtime.getRuntime().gc();
    playerIndex = player;
    nameEntered = false;
    // Name box holds at most 7 characters, is pre-filled with the default name, and takes any
    // input (constraint 0).
    nameBox = new TextBox(getMessage(50), getMessage(51), 7, 0);
    nameBox.addCommand(new Command(getMessage(11), Command.OK, 1));
    nameBox.setCommandListener(this);
    Display.getDisplay(this).setCurrent(nameBox);
  }

  public void restoreSession(){
    menuCanvas.clearContinue();
    // The stored record is used first; with none, play returns to the play canvas still in memory,
    // which must then be non-null.
    if(hasSavedGame){
      byte data[] = readSavedGame();
      String [] scoreStrings;
      String scores = new String(data);
      scoreStrings = splitOnce(scores, ',');
      opponent = Integer.parseInt(scoreStrings[0]);
      scores = scoreStrings[1];
      scoreStrings = splitOnce(scores, ',');
      hole = Integer.parseInt(scoreStrings[0]);
      scores = scoreStrings[1];
      scoreStrings = splitOnce(scores, ',');
      course = Integer.parseInt(scoreStrings[0]);
      scores = scoreStrings[1];
      if(splitOnce(scores, ',')[0].equals("|")){
        // only the scorecard was saved
        scoreStrings = splitOnce(splitOnce(scores, '.')[1], '.');
        decodeScores(scoreStrings[0], false);
        decodeScores(splitOnce(scoreStrings[1], '.')[0], true);
        showScorecard(true);
      }
      else{
        // Full-game layout after course is "state.strokes.phoneStrokes.": the canvas state must
        // hold no '.', or the score fields shift and decodeScores reads the wrong text.
        scoreStrings = splitOnce(scores, '.');
        playCanvas = new GameCanvas(this, hole, course, false);
        playCanvas.restoreState(scoreStrings[0]);
        scores = scoreStrings[1];
        scoreStrings = splitOnce(scores, '.');
        decodeScores(scoreStrings[0], false);
        scores = scoreStrings[1];
        scoreStrings = splitOnce(scores, '.');
        decodeScores(scoreStrings[0], true);
        Display.getDisplay(this).setCurrent(playCanvas);
      }
      // Cleared once restored, so the loaded record is not restored a second time.
      hasSavedGame = false;
    }
    else{
      playCanvas.resumeGame();
      Display.getDisplay(this).setCurrent(playCanvas);
    }
  }

  public void nextHole(){
    try{
      playCanvas = null;
      scorecardCanvas = null;
      Runtime.getRuntime().gc();
      hole++;
      // hole is incremented before the canvas is built, so the new canvas gets the next hole
      // number.
      playCanvas = new GameCanvas(this, hole, course, true);
      Display.getDisplay(this).setCurrent(playCanvas);
    }catch(Exception ex){
      // quit also runs destroyApp, so the game on screen is saved before exit.
      quit();
    }
  }

  public void setCourse(int selectedCourse)
  {
    course = selectedCourse;
  }

  public int getCourse()
  {
    return course;
  }

  public void setOpponent(int aOpponent){
    opponent = aOpponent;
  }

  public boolean isVibration(){
    return vibration;
  }

  public int getOpponent(){
    return opponent;
  }

  public int getHole()
  {
    return hole;
  }

  public int [] getStrokes()
  {
    return strokes;
  }

  public int [] getPhoneStrokes()
  {
    return phoneStrokes;
  }

  public void commandAction(Command tOption, Displayable currentCard){
    // The OK command's label comes from getMessage(11), the same string literal, so the reference
    // comparison matches; nameEntered makes a second press do nothing.
    if((currentCard instanceof TextBox) && (tOption.getLabel() == getMessage(11)) && !nameEntered){
      nameEntered = true;
      // Stored under the course index with playerIndex as the second field, so loadScores returns
      // playerIndex in column 0 and the name in column 1.
      saveScore(course, playerIndex, ((TextBox)currentCard).getString());
      menuCanvas.resetMenu();
      menuCanvas.showChoice(course);
      Display.getDisplay(this).setCurrent(menuCanvas);
    }
  }

  public void resumeHole(){
    menuCanvas.clearContinue();
    // The canvas is resumed before its state is advanced, then shown; the play canvas must already
    // exist.
    playCanvas.resumeGame();
    playCanvas.advanceState();
    Display.getDisplay(this).setCurrent(playCanvas);
  }

  public int getGameState(){
    return playCanvas.getState();
  }

  /**
   * Indexes with no case, such as 6, 19, 20, 28, 31, 32 and 58, return null.
   */
  public static String getMessage(int index){
    String message = null;
    switch(index){
      case  0: message = "Continue"; break;
      case  1: message = "View scores"; break;
      case  2: message = "New game"; break;
      case  3: message = "High scores"; break;
      case  4: message = "Settings"; break;
      case  5: message = "Instructions"; break;
      case  7: message = "Select"; break;        
      case  8: message = "Exit"; break;
      case  9: message = "Back"; break;
      case 10: message = "Done"; break;
      case 11: message = "OK"; break;
      case 12: message = "Clear scores"; break;
      case 13: message = "Hole"; break;
      case 14: message = "Par"; break;
      case 15: message = "y"; break;
      case 16: message = "Phone"; break;
      case 21: message = "to pin"; break;
      case 17: message = "Player 1"; break;
      case 18: message = "Shot"; break;
      case 22: message = "Out of bounds"; break;
      case 23: message = "Shot length:"; break;
      case 24: message = "Hit tree"; break;
      case 25: message = "On the green"; break;
      case 26: message = "Fairway"; break;
      case 27: message = "Rough"; break;
      case 29: message = "Water"; break;
      case 30: message = "Bunker"; break;
      case 33: message = "Select course"; break;
      case 34: message = "Select opponent"; break;
      case 35: message = "Amateur"; break;
      case 36: message = "Semi pro"; break;
      case 37: message = "Pro"; break;
      case 38: message = "Total"; break;
      case 39: message = "You"; break;
      case 40: message = "You win"; break;
      case 41: message = "Phone wins"; break;
      case 42: message = "Draw"; break;
      case 43: message = "Shots taken:"; break;
      case 44: message = "Game over"; break;
      case 45: message = "High score"; break;
      case 46: message = "Hole details"; break;
      case 47: message = "Select club"; break;
      case 48: message = "View hole"; break;
      case 49: message = "Shot details"; break;
      case 50: message = "Enter name:"; break;
      case 51: message = "Golfer"; break;
      case 52: message = "No item"; break;
      case 53: message = "Scores cleared"; break;
      case 54: message = "Score:"; break;
      case 55: message = "Vibration"; break;
      case 56: message = "Swing"; break;
      case 57: message = "Trees"; break;
      case 59: message = "In"; break;
      case 60: message = "Out"; break;
      case 61: message = "Scorecard"; break;
      case 62: message = "Mark"; break;
      case 63: message = "Unmark"; break;
      case 64: message = "Loading"; break;
      case 65: message = "Hole Preview"; break;
    }
    return message;
  }

  /**
   * Valid indexes are 0 to 12; any other value returns null.
   */
  public static String getClubName(int index){
    String message = null;
    switch(index){
      case  0: message = "Driver"; break;
      case  1: message = "3 Wood"; break;
      case  2: message = "5 Wood"; break;
      case  3: message = "3 Iron"; break;
      case  4: message = "4 Iron"; break;
      case  5: message = "5 Iron"; break;
      case  6: message = "6 Iron"; break;
      case  7: message = "7 Iron"; break;
      case  8: message = "8 Iron"; break;
      case  9: message = "9 Iron"; break;
      case 10: message = "PW"; break;
      case 11: message = "SW"; break;
      case 12: message = "Putter"; break;
      }
    return message;
  }

  public static String getScoreName(int thisStrokes, int thisPar){
    String message = null;
    // One stroke is a hole in one whatever the par; otherwise the name follows strokes minus par,
    // e.g. 5 on a par 4 gives 1, "Bogey", and 8 on a par 4 gives 4, which falls to "8 shots".
    if(thisStrokes == 1) message = "Hole in one!";
    else{
      switch(thisStrokes - thisPar){
        case -3: message = "Albatross"; break;
        case -2: message = "Eagle"; break;
        case -1: message = "Birdie"; break;
        case 0:  message = "Par"; break;
        case 1:  message = "Bogey"; break;
        case 2:  message = "Double bogey"; break;
        case 3:  message = "Triple bogey"; break;
        default: message = thisStrokes + " shots";
      }
    }
    return message;
  }

  public static String getHelpText(){
    return "The aim is to complete the course taking as few shots as possible.\n\nView hole:\nPress 2, 4, 6 or 8 to move the view around to see other parts of the hole.\n\nSelect club:\nPress 2 or 8 to alter selection and 5 to select the club.\n\nAim:\nPress 4 or 6 to rotate the arrow and 5 to fix the direction.\n\nSwing the club:\nA meter will appear at the bottom of the screen. Press 5 to begin the backswing. Press 5 a second time when the cursor reaches the right-hand marker for optimal power. Press 5 a third time when cursor reaches the left-hand marker to add no spin to the shot. The further away from the left-hand marker, the more spin the shot will have.\n\nWhen the phone's shot details are displayed, press 5 to allow the phone to take a shot.";
  }

  // splits at the first separator; the separator must be present
  public static String [] splitOnce(String text, char separator){
    int index = text.indexOf(separator);
    // With no separator present indexOf returns -1 and the first substring call throws, which is
    // why the separator must be present.
    return new String[]{text.substring(0, index), text.substring(index + 1, text.length())};
  }

  public static boolean contains(String text, char separator){
    return text.indexOf(separator) != -1;
  }

  public void openStore(String storeName) throws Exception{

    // The true flag creates the store when it does not exist, so a store removed by
    // deleteRecordStore is recreated on its next use.
    recordStore = RecordStore.openRecordStore(storeName, true);

  }

  public void closeStore() throws Exception{

    recordStore.closeRecordStore();

  }

  public boolean loadVibration() throws Exception{
    // Vibration defaults to on when the store has no record; a stored value other than "true"
    // reads as off.
    boolean isVibrating = true;
    openStore("gpf");
    recordEnum = recordStore.enumerateRecords(null, null, false);
    if (recordEnum.hasNextElement()){
      isVibrating = (new String(recordEnum.nextRecord())).equals("true"); 
    }
    recordEnum.destroy();
    closeStore();
    return isVibrating;
  }

  public void saveVibration(boolean isVibrating){
    // The in-memory setting changes even if the store write below fails.
    vibration = isVibrating;
    try{
      openStore("gpf");
      recordEnum = recordStore.enumerateRecords(null, null, false);
      byte [] storeData = String.valueOf(isVibrating).getBytes();
      // The first record found is overwritten, so the store keeps a single setting record.
      if(recordEnum.hasNextElement()) recordStore.setRecord(recordEnum.nextRecordId(), storeData, 0, storeData.length);
      else recordStore.addRecord(storeData, 0, storeData.length);       
      recordEnum.destroy();
      closeStore();
    }catch(Exception ex){
    }
  }

  public boolean isHighScore(int course, int score){
    boolean highScore = false;
    try{
      String [][] scores = loadScores();
      // No stored entry counts as a high score; otherwise it is one when the stored value is 0 or
      // larger than score, and any read or parse failure gives false.
      if(scores[course][0] == null) return true;
      int best = Integer.parseInt(scores[course][0]);
      highScore = (best > score) || (best == 0);
    }catch(Exception ex){
    }
    return highScore;
  }

  public void saveScore(int playedHole, int par, String name){
    try{
      String score = playedHole + ";" + par + ";" + name + ";";
      saveScoreRecord(score.getBytes(), playedHole);
    }catch(Exception ex){
    }
  }

  public String [][] loadScores() throws Exception{
    // One row per course name, column 0 for the second stored field and column 1 for the third.
    String [][] scores = new String[MapDataLoader.courseNames.length][2];
    int scoreCount = 0;
    int field = 0;
    char inputChar;
    StringBuffer sb = new StringBuffer();
    openStore("ghs");
    recordEnum = recordStore.enumerateRecords(null, null, false);
    String recordString;
    StringBuffer recordBuffer;
    while (recordEnum.hasNextElement()){
      field = 0;
      recordString = new String(recordEnum.nextRecord());
      recordBuffer = new StringBuffer(recordString);
      // Each ';' ends a field: field 0 is parsed as the row index, later fields fill that row,
      // e.g. "2;5;Golfer;" sets row 2 to "5" and "Golfer"; records written by saveScore end with
      // ';', so sb is empty when the next record starts.
      for(int c = 0; c < recordBuffer.length(); c++){
        inputChar = recordBuffer.charAt(c);
        if(inputChar != ';') sb.append(inputChar);
        else{
          if(field == 0) scoreCount = Integer.parseInt(sb.toString());
          if(field > 0) scores[scoreCount][field - 1] = sb.toString();
          field++;
          sb = new StringBuffer();
        }
      }
    }                        
    recordEnum.destroy();
    closeStore();
    return scores;
  }

  public void saveScoreRecord(byte [] scores, int playedHole) throws Exception
  {
    boolean recordFound = false;
    openStore("ghs");
    recordEnum = recordStore.enumerateRecords(null, null, false);
    String recordString;
    while (recordEnum.hasNextElement()){
      int nextId = recordEnum.nextRecordId();
      recordString = new String(recordStore.getRecord(nextId));
      // Only the first character is read as a digit, so an existing record is found for indexes 0
      // to 9; when none matches, a new record is added.
      if((recordString.charAt(0) - '0') == playedHole){
        recordStore.setRecord(nextId, scores, 0, scores.length);
        recordFound = true;
        break;
      }
    }
    if(!recordFound) recordStore.addRecord(scores, 0, scores.length);       
    recordEnum.destroy();
    closeStore();
  }

  public void clearScores()
  {
    try{
      // Removing the whole store drops every high score at once; it is recreated empty by the next
      // openStore call.
      RecordStore.deleteRecordStore("ghs");
    }catch(Exception ex){
    }
  }

  public void saveGame(byte [] scores){
    try{
      openStore("ggs");
      recordEnum = recordStore.enumerateRecords(null, null, false);
      // The saved game occupies a single record, overwritten on each save.
      if(recordEnum.hasNextElement()) recordStore.setRecord(recordEnum.nextRecordId(), scores, 0, scores.length);
      else recordStore.addRecord(scores, 0, scores.length);       
      recordEnum.destroy();
      closeStore();
    }catch(Exception ex){
    }
  }

  public byte [] readSavedGame(){
    byte [] data = null;
    try{
      openStore("ggs");
      recordEnum = recordStore.enumerateRecords(null, null, false);
      // Returns null when the store is empty or any store call fails; the constructor relies on
      // this to set hasSavedGame.
      if(recordEnum.hasNextElement()) data = recordEnum.nextRecord();
      recordEnum.destroy();
      closeStore();
    }catch(Exception ex){
    }
    return data;
  }

  public void deleteSavedGame(){
    try{
      openStore("ggs");
      recordEnum = recordStore.enumerateRecords(null, null, false);
      // Only the first record is deleted, which is the single record saveGame maintains.
      if(recordEnum.hasNextElement()) recordStore.deleteRecord(recordEnum.nextRecordId());
      recordEnum.destroy();
      closeStore();
    }catch(Exception ex){
    }
  }

  /**
   * One shared small system font, created once when the class loads.
   */
  public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

}
