import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 *
 * Displays scrolling in-game help message
 */
public class HelpViewer
{
   private Vector lines;
   private int scrollOffset;

   public HelpViewer()
   {
      // Starts with room for 50 lines and grows by 50 at a time, so long help text does not force
      // a reallocation on every appended line.
      lines = new Vector(50, 50);
      scrollOffset = 0;
      wrapText();
   }

   // build vector of lines from help text that fit on canvas
   private void wrapText()
   {
      String helpText = GolfMidlet.getHelpText();
      StringBuffer currWord = new StringBuffer();
      StringBuffer currLine = new StringBuffer();
      int i = 0, wordStart = 0;
      boolean parag = false;

      while (i < helpText.length())
      {
         // extract word from text
         while (i < helpText.length() && helpText.charAt(i) != ' ')
         {
            if (helpText.charAt(i) == '\n')
            {
               parag = true;
               // Points one past the '\n'. The break leaves i on the '\n' itself, so the newline
               // is never added to the word.
               wordStart = i+1; // index beyond paragraph break
               break;
            }
            currWord.append(helpText.charAt(i++));
         }

         if (parag)
         {
            // paragraph break reached
            parag = false;
            // 92 pixels is the usable text width. The candidate line always includes a separating
            // space, even when the current line is empty; an empty line takes any word.
            if (currLine.length() == 0 || GolfMidlet.smallFont.stringWidth(currLine + " " + currWord) < 92)
               // paragraph-last word fits on current line
               currLine.append((currLine.length() == 0 ? "" : " ") + currWord.toString());
            else
            {
               // store current line and start new with paragraph-last word
               lines.addElement(currLine.toString());
               currLine = new StringBuffer(currWord.toString());
            }
            // store final line
            lines.addElement(currLine.toString());
            // Jumps over the '\n' so the next outer pass starts on the first character of the next
            // paragraph.
            i = wordStart; // continue after end of para (index beyond paragraph break)
            // set up next lines
            currWord = new StringBuffer();
            currLine = new StringBuffer();
         }
         else
         {
            // check if word should be added to the current line
            if (currLine.length() == 0 || GolfMidlet.smallFont.stringWidth(currLine + " " + currWord) < 92)
            {
               // word fits
               currLine.append((currLine.length() == 0 ? "" : " ") + currWord.toString());
               
               // i only reaches the end here when the inner loop ran out of text. Without this
               // store, the last line would be lost when the outer loop exits.
               if (i == helpText.length())
                  // at end of help text; store final line
                  lines.addElement(currLine.toString());
               else
               {
                  // set up for next word
                  currWord = new StringBuffer();
                  // Steps over the single space between words, so the next word starts on its
                  // first character.
                  i++;
                  wordStart = i;
                  // a space that ends the text leaves no word to store the final line with
                  if (i == helpText.length())
                     lines.addElement(currLine.toString());
               }
            }
            else
            {
               // word DOESN'T fit on current line: store current line as is
               // and start new word with next line
               lines.addElement(currLine.toString());
               // Rewinds to the start of the word that did not fit, so it is scanned again as the
               // first word of the empty line.
               i = wordStart;
               currWord = new StringBuffer();
               currLine = new StringBuffer();
            }
         } // end of non-paragraph behaviour
      } // end of while i < helpText.length()

      // Drops the working buffers before the collection request, since wrapping is done once per
      // viewer.
      helpText = null; currWord = null; currLine = null;
      Runtime.getRuntime().gc();
   }

   public void scrollDown()
   {
      scrollOffset++;
      // The largest offset is size-6, which keeps a full page of six lines on screen at the
      // bottom; with fewer than six lines it is 0.
      if (scrollOffset > lines.size()-6)
         scrollOffset = Math.max(lines.size()-6, 0);
   }

   public void scrollUp()
   {
      scrollOffset--;
      if (scrollOffset < 0)
         scrollOffset = 0;
   }

   public void drawPage(Graphics g)
   {
      g.setFont(GolfMidlet.smallFont);
      // Up to six lines per page, 15 px apart, starting at y 17.
      for (int i=0; i<6 && scrollOffset+i < lines.size(); i++)
         g.drawString((String)lines.elementAt(scrollOffset + i), 30, 17+i*15, Graphics.TOP|Graphics.LEFT);

      // display scrollbar
      drawScrollbar(g);

      g.setFont(GolfMidlet.smallFont);
      g.drawString(GolfMidlet.getMessage(9), 126, 126, Graphics.BOTTOM|Graphics.RIGHT);
   }

   // draw scroll bar
   private void drawScrollbar(Graphics g)
   {
      // size and position of the solid part of the bar
      int sbHeight = 97/Math.max(lines.size()/6, 1);
      // With 24 lines and offset 6, sbY = 11+6*97/24 = 35, and the bar height is 97/(24/6) = 24.
      int sbY = 11+(scrollOffset*97/lines.size()); // y-coord of top of outer edge of bar
      g.drawLine(124, 11, 124, 108);
      
	   // draw bar
      g.drawRect(123, sbY, 2, sbHeight);
      // A white line through the middle of the 2 px rectangle hides the track line drawn at x 124,
      // so the bar shows as an outline.
      g.setColor(0xffffff);
      g.drawLine(124, sbY, 124, sbY+sbHeight);
      // Restores black, which the following drawing expects.
      g.setColor(0x000000);
   }

}
