import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 *
 * Menu screens
 */
public final class MainCanvas extends FullCanvas
{
   // GENERAL
   public final static int VISIBLE_ROWS = 5;
   
   // MEMBER VARIABLES
   // general vars
   private GolfMidlet midlet;
   private GameCanvas gameScreen;
   private String[] itemNames;
   public boolean continueChoice;
   public boolean nokiaScreen;
   public boolean loading;

   // positioning vars
   private int[] itemY;
   private int cursorRow; // row the cursor is at, between 0 and visible rows
   private int topItem; // item at top of visible list
   private int rowHeight;
   private int pillWidth;
   private int itemCount;
   private int itemSpacing;
   /**
    * Screen ids used here: 1 splash, 2 main menu, 3 and 4 hall of fame (4 highlights itemIndex), 7
    * course, 8 opponent, 9 options, 10 help, 11 wait after erasing scores.
    */
   private int currScreen;
   private int pillX;
   private int insetHeight;
   private int inset;
   private int rowGap;
   private int rowSpacing;
   private int itemIndex; // item user picked, if any

   private Image bg;
   private String leftTooltip;
   private String rightTooltip;
   /**
    * setTooltip and clearTooltip compare with ==, so callers must pass these exact String objects.
    */
   private String doOk = GolfMidlet.getMessage(11);
   private String doSelect = GolfMidlet.getMessage(7);
   private String doBack = GolfMidlet.getMessage(9);
   private String doExit = GolfMidlet.getMessage(8);
   private Timer splashTimer;
   private HelpViewer helpPage;
   private CheckMenu optionsMenu;

   public MainCanvas(GolfMidlet theMidlet)
   {
      try
      {
         midlet = theMidlet;
         // On screen 1, paint shows only bg, with no header or tooltips.
         currScreen = 1;
         nokiaScreen = false;
         bg = Image.createImage("/ui/nokia.png");

         // alternate images and switch to next screen when done
         startSplashTimer();
      }
      catch (Exception e)
      {
      }
   }

   // schedule splash screens to run for a certain time
   private void startSplashTimer()
   {
      splashTimer = new Timer();
      // The first tick comes after 2 s, then one every 2 s until stopSplashTimer.
      splashTimer.schedule(new SplashTask(this), 2000, 2000);
   }

   private void stopSplashTimer()
   {
      // The null check makes repeated calls harmless.
      if (splashTimer != null)
      {
         splashTimer.cancel();
         splashTimer = null;
         Runtime.getRuntime().gc();
      }
   }

   /**
    * Called on the Timer thread from SplashTask, not from the key-event thread.
    */
   final void advanceSplash()
   {
      // change the image, and switch screens when finished
      try
      {
         // First tick swaps the logo for the splash image. The second tick loads the menu
         // background, opens the main menu and stops the timer.
         if (currScreen == 1)
         {
            if (nokiaScreen)
            {
               bg = Image.createImage("/ui/menu_bg.png");
               setMessages(2);
               stopSplashTimer();
            }
            else
            {
               bg = Image.createImage("/ui/splash.png");
               nokiaScreen = true;
               repaint();
            }
         }
         else if (currScreen == 11)
         {
            // Screen 11 stays up for one tick, then returns to the main menu and accepts keys
            // again.
            setMessages(2);
            loading = false;
            stopSplashTimer();
         }
      }
      catch (Exception e)
      {
      }
   }

   public void startSession()
   {
      continueChoice = true;
      cursorRow = topItem = 0;
      setMessages(2);
   }

   public boolean hasContinue()
   {
      return continueChoice;
   }

   public void clearContinue()
   {
      continueChoice = false;
   }

   public void resetMenu()
   {
      ensureLogo();
      cursorRow = topItem = 0;
      setMessages(2);
   }

   private void setMessages(int theScreen)
   {
      // update general data
      currScreen = theScreen;
      // Clears the old soft key labels first, so screens that set none show none.
      clearMessages();
      
      // update tooltips according to screen
      if (currScreen == 2)
      {
         // one select and one exit action
         setTooltip(doSelect);
         setTooltip(doExit);
      }
      else if (currScreen == 3)
         setTooltip(doBack);
      else if (currScreen == 4)
         setTooltip(doOk);
      else if (currScreen >= 6)
      {
         // list screens start at the top
         topItem = cursorRow = 0;
         setTooltip(doSelect);
         setTooltip(doBack);
      }
      
      // Must come after currScreen is set, because buildItems chooses its list by screen.
      setMenuItems();
      repaint();
   }

   private void clearMessages()
   {
      clearTooltip(doOk);
      clearTooltip(doSelect);
      clearTooltip(doBack);
      clearTooltip(doExit);
   }

   // sets a message on the soft keys

   private void setTooltip(String message)
   {
      // OK and Select go on the left soft key; every other label goes on the right.
      if (message == doOk || message == doSelect)
         leftTooltip = message;
      else
         rightTooltip = message;
   }

   private void clearTooltip(String message)
   {
      if (message == doOk || message == doSelect)
         leftTooltip = null;
      else
         rightTooltip = null;
   }

   // show the hall of fame with the given entry highlighted

   public void showChoice(int choice)
   {
      // paint highlights y 29 for index 0 and y 59 for anything else, so only two entries are
      // distinguished.
      itemIndex = choice;
      setMessages(4);
   }

   // locate the menu names and 2D-positions

   private void setMenuItems()
   {
      itemNames = buildItems();
      itemCount = itemNames.length;
      rowHeight = GolfMidlet.smallFont.getHeight();
      pillWidth = 65;
      pillX = getWidth()/2-pillWidth/2;
      insetHeight = VISIBLE_ROWS*rowHeight;
      // For a row height of 12 on a 128 px screen: insetHeight 60, inset 38, rowGap 3, rowSpacing
      // 18, so itemY is 19, 37, 55 and so on.
      inset = getHeight()-30-insetHeight;
      rowGap = inset/10;
      rowSpacing = 2*rowGap+rowHeight;
      itemY = new int[itemNames.length];
      int currOffset = 16;
      
      // set the correct y-coordinate for each item
      for (int i=0; i < itemNames.length; i++)
         itemY[i] = currOffset+rowSpacing*i+rowGap;
   }

   // draw scroll bar
   private void drawListScrollbar(Graphics g)
   {
      // size and position of the solid part of the bar
      int scrollHeight = 82/itemNames.length;
      // With 7 items, scrollHeight is 82/7 = 11, so topItem 2 puts the bar at y 37.
      int scrollY = 15+(topItem*scrollHeight);
      g.drawString(Integer.toString(topItem+1), 121, 2, Graphics.LEFT|Graphics.TOP); // current item number
      g.drawLine(getWidth()-4, 14, getWidth()-4, 10+(scrollHeight*itemNames.length)+3); // bar backdrop
      
	   // draw solid part of bar
      g.drawRect(getWidth()-5, scrollY, 2, scrollHeight);
      g.setColor(0xffffff);
      g.drawLine(getWidth()-4, scrollY, getWidth()-4, scrollY+scrollHeight);
	   g.setColor(0x000000);
   }

   // update visuals
   protected void paint(Graphics g)
   {
      try
      {
         g.setFont(GolfMidlet.smallFont);
         g.setColor(0x000000);
         // Coordinates assume a 128x128 screen.
         g.fillRect(0, 0, 128, 128);
         g.drawImage(bg, 64, 64, Graphics.VCENTER|Graphics.HCENTER);

         // Returning here also skips the soft key labels.
         if (currScreen == 1)
            return; // don't paint anything on top of the splash screens

         // header
         drawHeader(g);

         // scroll bar
         if (currScreen == 2 || currScreen == 7 || currScreen == 8)
            drawListScrollbar(g);

         if (currScreen == 3 || currScreen == 4)
         {
            // hall of fame page; display saved scores
            String[][] oldScores;

            try
            {
               oldScores = midlet.loadScores();
               for (int i=0; i<oldScores.length; i++)
                  if (oldScores[i][0] != null)
                  {
                     if (currScreen == 4 && i == itemIndex)
                     {
                        // selected item; highlight
                        g.fillRoundRect(38, itemIndex == 0 ? 29 : 59, 86, 12, 3, 3);
                        g.setColor(0xffffff);
                     }

                     // Par is 72. For example, 75 shots shows "+3", 70 shows "-2" and 72 shows
                     // "0".
                     int newShots = Integer.parseInt(oldScores[i][0]);
                     int scoreValue = newShots-72;

                     // score in vs or under par format
                     String parString = scoreValue > 0 ? "+" + scoreValue : Integer.toString(scoreValue);

                     g.drawString(oldScores[i][1], 40, 31+i*30, Graphics.TOP|Graphics.LEFT); // player name
                     g.drawString(parString, getWidth()-5, 31+i*30, Graphics.TOP|Graphics.RIGHT); // "vs par" value
                     // Resets to black after white highlighted text.
                     g.setColor(0x000000);
                  }
                  else
                     // empty slot
                     g.drawString(GolfMidlet.getMessage(52), 40, 31+i*30, Graphics.TOP|Graphics.LEFT);

               // course names above each score
               g.drawString(MapDataLoader.courseNames[0], 33, 20, Graphics.TOP|Graphics.LEFT);
               g.drawString(MapDataLoader.courseNames[1], 33, 50, Graphics.TOP|Graphics.LEFT);
            }
            catch (Exception e)
            {
            }
         }
         else if (currScreen == 9)
            // options
            optionsMenu.drawMenu(g);
         else if (currScreen == 10)
         {
            // display help page once it has been created
            if (helpPage != null)
               helpPage.drawPage(g);
            else
               g.drawString(GolfMidlet.getMessage(64), 30, 17, Graphics.TOP|Graphics.LEFT);
         }
         else if (currScreen == 11)
            g.drawString(GolfMidlet.getMessage(53), 35, 17, Graphics.TOP|Graphics.LEFT);
         else
         {
            // display menu items, one at a time; set colors appropriately
            int rowItem;
            // The cursor row always shows topItem. Other rows show items offset from it, wrapping.
            // With 7 items, topItem 1 and cursorRow 3, row 0 shows item 5.
            for (int i=0; i < Math.min(itemNames.length, VISIBLE_ROWS); i++)
               if (i != cursorRow)
               {
                  // item shown in this row, wrapping around the list
                  rowItem = topItem+(i-cursorRow);
                  if (rowItem < 0)
                     rowItem = itemNames.length+rowItem;
                  else
                  if (rowItem >= itemNames.length)
                     rowItem = rowItem-itemNames.length;
                  g.drawString(itemNames[rowItem], centeredX(itemNames[rowItem], g.getFont())+10, itemY[i], Graphics.TOP|Graphics.LEFT);
               }
            // The pill is drawn first, then the selected item in white on top of it.
            g.fillRoundRect(pillX+8, itemY[cursorRow]-2, pillWidth, rowHeight+4, 3, 3);
            g.setColor(0xffffff);
            g.drawString(itemNames[topItem], centeredX(itemNames[topItem], g.getFont())+10, itemY[cursorRow], Graphics.TOP|Graphics.LEFT);
            g.setColor(0x000000);
         }

         // draw the toolbar labels
         if (leftTooltip != null)
            g.drawString(leftTooltip, 2, getHeight()-2, Graphics.LEFT|Graphics.BOTTOM);
         if (rightTooltip != null)
            g.drawString(rightTooltip, getWidth()-2, getHeight()-2, Graphics.RIGHT|Graphics.BOTTOM);
      }
      catch (Exception e)
      {
      }
   }

   private void drawHeader(Graphics g)
   {
      // draw the title with a line on either side
      String pageTitle;

      if (currScreen == 2)
         pageTitle = midlet.getAppProperty("MIDlet-Name");
      else if (currScreen == 3 || currScreen == 4)
         pageTitle = GolfMidlet.getMessage(3);
      else if (currScreen == 7)
         pageTitle = GolfMidlet.getMessage(33);
      else if (currScreen == 9)
         pageTitle = GolfMidlet.getMessage(4);
      else if (currScreen == 10)
         pageTitle = GolfMidlet.getMessage(5);
      else if (currScreen == 11)
         pageTitle = GolfMidlet.getMessage(12);
      else
         pageTitle = GolfMidlet.getMessage(34);
      int titleX = centeredX(pageTitle, g.getFont())+10;

      // lines before and after the title
      g.drawLine(30, 5, titleX-2, 5);
      // List screens stop the right line at 118, leaving room for the item number at x 121.
      if (currScreen == 2 || currScreen == 7 || currScreen == 8)
         g.drawLine(titleX+g.getFont().stringWidth(pageTitle)+2, 5, 118, 5);
      else
         g.drawLine(titleX+g.getFont().stringWidth(pageTitle)+2, 5, 125, 5);
      g.drawString(pageTitle, titleX+1, 2, Graphics.TOP|Graphics.LEFT);
      pageTitle = null;
   }

   protected void keyPressed(int keyCode)
   {
      // ignore keypresses while busy
      if (loading)
         return;
      
      // Nokia FullCanvas key codes: -6 left soft, -7 right soft, -1 up, -2 down.
      switch (keyCode)
      {
      case -6: // left soft key
         if (currScreen == 2)
         {
            // select main menu item
            if (itemNames[topItem] == GolfMidlet.getMessage(0))
            {
               // continue
               bg = null;
               loading = true; // display please-wait splash while game initialises
               midlet.restoreSession();
            }
            else
               if (itemNames[topItem] == GolfMidlet.getMessage(1))
            {
               // scores
               bg = null;
               midlet.showScorecard(false);
            }
            else
               if (itemNames[topItem] == GolfMidlet.getMessage(2))
            {
               // play new
               setMessages(7);
            }
            else
               if (itemNames[topItem] == GolfMidlet.getMessage(3))
            {
               // view hall of fame
               setMessages(3);
            }
            else
               if (itemNames[topItem] == GolfMidlet.getMessage(4))
            {
               // options
               optionsMenu = new CheckMenu(midlet.isVibration());
               // Sets the screen directly instead of calling setMessages, so no soft key labels
               // are drawn. The options menu draws its own captions.
               currScreen = 9;
               clearMessages();
            }
            else
               if (itemNames[topItem] == GolfMidlet.getMessage(5))
            {
               // help
               currScreen = 10;
               clearMessages();
               // Forces the wait message onto the screen before the wrapping in HelpViewer blocks
               // this thread.
               repaint(); serviceRepaints(); // display wait message while the help text is prepared
               helpPage = new HelpViewer();
            }
            else
               // resume hole
            {
               // Any item not matched above, which is the resume entry, resumes the hole.
               bg = null;
               loading = true; // display please-wait splash while game initialises
               midlet.resumeHole();
            }
         }
         else
            if (currScreen == 4)
         {
            // return to main menu from score screen
            setMessages(2);
         }
         else
            if (currScreen == 7)
         {
            // select course number
            midlet.setCourse(topItem);

            // set computer difficulty
            setMessages(8);
         }
         else
            if (currScreen == 8)
         {
            // start new game
            bg = null;
            loading = true; // display please-wait splash while game initialises
            // Frees memory before the new game allocates.
            Runtime.getRuntime().gc();
            // The highlighted item is always topItem, so this is the chosen opponent index.
            midlet.setOpponent(topItem);
            midlet.newGame();
         }
         else
            if (currScreen == 9)
            // toggle selected options menu item
            optionsMenu.toggleSelected();
         break;
      case -7: // right soft key
         // back:
         if (currScreen == 2)
            midlet.quit();
         else if (currScreen == 3 || currScreen == 5 || currScreen == 7)
            // go back to main menu
            setMessages(2);
         else if (currScreen == 8)
            // back to course selection from opponent choice screen
            setMessages(7);
         else if (currScreen == 9)
         {
            // save options
            midlet.saveVibration(optionsMenu.getChecked()[0]);
            // Erasing scores shows screen 11 with keys blocked until the next timer tick returns
            // to the menu.
            if (optionsMenu.getChecked()[1])
            {
               midlet.clearScores();
               loading = true;
               currScreen = 11;
               startSplashTimer();
            }
            else
               setMessages(2);
            optionsMenu = null;
         }
         else if (currScreen == 10)
         {
            // exit help page
            setMessages(2);
            helpPage = null; // forget help viewer object
         }
         break;
      case -2: // down
         // move cursor down one menu item
         if (currScreen == 9)
            // change currently selected options menu item
            optionsMenu.selectPrevious();
         else if (currScreen == 10)
            helpPage.scrollDown();
         else if (currScreen > 1)
         {
             // For lists longer than the visible rows, the cursor stops at the last visible row
             // while topItem keeps advancing, which scrolls the list. Shorter lists wrap the
             // cursor to row 0 along with topItem.
             cursorRow = (itemNames.length > VISIBLE_ROWS ? (cursorRow+1 > Math.min(itemNames.length, VISIBLE_ROWS)-1 ? Math.min(itemNames.length, VISIBLE_ROWS)-1 : cursorRow+1) : (cursorRow+1 >= itemNames.length ? 0 : cursorRow+1));
             topItem = topItem+1 >= itemNames.length ? 0 : topItem+1;
         }
         break;
      case -1: // up
         // move cursor up one menu item
         if (currScreen == 9)
            // change currently selected options menu item
            optionsMenu.selectNext();
         else if (currScreen == 10)
            helpPage.scrollUp();
         else if (currScreen > 1)
         {
            cursorRow = (itemNames.length > VISIBLE_ROWS ? (cursorRow-1 < 0 ? 0 : cursorRow-1) : (cursorRow-1 < 0 ? itemNames.length-1 : cursorRow-1));
            // topItem wraps from the first item to the last.
            topItem = topItem-1 < 0 ? itemNames.length-1 : topItem-1;
         }
         break;
      default:
         break;
      }
      
      // Repaints after every key, including ignored codes.
      repaint();
      Runtime.getRuntime().gc();
   }

   // get x-position I need centred based on parent component and child width
   private int centeredX(String childString, Font font)
   {
      // On a 128 px wide screen, a 40 px string gives 64-20 = 44.
      return getWidth()/2-(font.stringWidth(childString)/2);
   }

   // returns appropriate active menu items for the current game state and screen
   private String[] buildItems()
   {
      // The menu with a game in progress adds the resume entry as the second item.
      if (currScreen == 2 && continueChoice)
         // full game context-sensitive menu
         return new String[] {GolfMidlet.getMessage(0), resumeLabel(), GolfMidlet.getMessage(1), GolfMidlet.getMessage(2), GolfMidlet.getMessage(3), GolfMidlet.getMessage(4), GolfMidlet.getMessage(5)};
      else if (currScreen == 2)
         // basic menu
         return midlet.isGameSaved() ? new String[] {GolfMidlet.getMessage(0), GolfMidlet.getMessage(2), GolfMidlet.getMessage(3), GolfMidlet.getMessage(4), GolfMidlet.getMessage(5)} : new String[] { GolfMidlet.getMessage(2), GolfMidlet.getMessage(3), GolfMidlet.getMessage(4), GolfMidlet.getMessage(5)};
      else if (currScreen == 7)
         return MapDataLoader.courseNames;
      else if (currScreen == 8)
         // available computer opponents
         return new String[] {GolfMidlet.getMessage(35), GolfMidlet.getMessage(36), GolfMidlet.getMessage(37)};
      else
         // other screens have no item list
         return new String[3];
   }

   // determine the message for the resume menu item from the value
   // reported by the midlet
   private String resumeLabel()
   {
      // Maps 8, 16 and 32 to their own messages. Any other value gets message 46.
      switch (midlet.getGameState())
      {
      case 8:
         return GolfMidlet.getMessage(49);
      case 16:
         return GolfMidlet.getMessage(48);
      case 32:
         return GolfMidlet.getMessage(47);
      default:
         return GolfMidlet.getMessage(46);
      }
   }

   /**
    * Reloads the menu background, which is set to null when leaving the menu for a game or
    * scorecard.
    */
   public void ensureLogo()
   {
      try
      {
         if (bg == null)
            bg = Image.createImage("/ui/menu_bg.png");
      }
      catch (Exception e)
      {
      }
   }

   public void showNotify()
   {
      // Accepts keys again once the canvas is shown after loading.
      loading = false;
   }
}
