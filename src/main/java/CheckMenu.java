import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *
 * Presents options menu for toggling vibration and erasing scores
 */
public class CheckMenu
{
   private String[] itemNames;
   private boolean[] checked;
   private Image tick;
   private int selectedItem;

   public CheckMenu(boolean defaultVibration)
   {
      try
      {
         // Index 0 is vibration and index 1 is erase scores. The caller reads getChecked()[0] and
         // [1] in this same order.
         itemNames = new String[] {GolfMidlet.getMessage(55), GolfMidlet.getMessage(12)};
         // Erase scores is unchecked every time a menu is built. Only vibration carries over.
         checked = new boolean[] {defaultVibration, false};
         selectedItem = 0;
         
      	// load images
         tick = Image.createImage("/ui/tick.png");
      }
      catch (Exception e)
      {
      }
   }

   // draw menu on screen
   public void drawMenu(Graphics g)
   {
      g.setFont(GolfMidlet.smallFont);

      for (int i=0; i<itemNames.length; i++)
      {
         // draw item name
         if (i == selectedItem)
         {
            // draw a highlighted box
            g.setColor(0x000000);
            g.fillRoundRect(33, 15+i*15, 84, 13, 3, 3);
            g.setColor(0xffffff);
         }
         else
            g.setColor(0x000000);
         g.drawString(itemNames[i], 35, 17+i*15, Graphics.TOP|Graphics.LEFT);

         // draw check
         if (checked[i])
         {
           // Clips to the 8x8 box. On the highlighted row the image is drawn 9 px further left, so
           // a different part of it shows through the clip.
           g.setClip(105, 17+i*15, 8, 8);
           g.drawImage(tick, 105-(i == selectedItem ? 9 : 0), 17+i*15, Graphics.TOP|Graphics.LEFT);
           // Resets the clip to the full 128x128 screen.
           g.setClip(0, 0, 128, 128);
         }
         
         // draw empty checkbox
         g.drawRect(105, 17+i*15, 8, 8);
      }

      // draw action captions
      g.setFont(GolfMidlet.smallFont);
      g.setColor(0x000000);
      // The left caption follows the checked state of the selected item.
      g.drawString(GolfMidlet.getMessage(checked[selectedItem] ? 63 : 62), 2, 126, Graphics.LEFT|Graphics.BOTTOM);
      g.drawString(GolfMidlet.getMessage(9), 126, 126, Graphics.BOTTOM|Graphics.RIGHT);
   }

   // allow user to navigate to previous menu item
   public void selectPrevious()
   {
      selectedItem--;
      // Wraps from the first item to the last.
      if (selectedItem < 0)
         selectedItem = itemNames.length-1;
   }

   // allow user to navigate to next menu item
   public void selectNext()
   {
      selectedItem++;
      // Wraps from the last item to the first.
      if (selectedItem == itemNames.length)
         selectedItem = 0;
   }

   /**
    * Turn currently selected menu item's check on or off
    */
   public void toggleSelected()
   {
      checked[selectedItem] = !checked[selectedItem];
   }

   // get currently checked select menu items
   // not sending itemNames since this class should still own it
   public boolean[] getChecked()
   {
      // Returns the array itself, so later toggles are visible through the returned reference.
      return checked;
   }
}
