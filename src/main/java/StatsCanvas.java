/*
 * Shows a scorecard for two score arrays on one course. init sums both arrays, and renderTable
 * draws three columns of a 23-column, 4-row table into an off-screen image that paint copies to
 * the screen. The 4 and 6 keys scroll that three-column window and redraw the image. viewMode 1
 * shows the table; after hole 18, a -6 press runs computeResults and switches to viewMode 2, a
 * text summary. viewOnly decides whether -7 leaves for the menu or -6 moves on to the next hole, a
 * reset or a name prompt.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatsCanvas extends FullCanvas {
    private final int colorWhite = 16777215;
    private final int colorBlack = 0;
    private final int colorUnderPar = 49152;
    private final int colorHeader = 9486448;
    private final int colorPar = 13689024;
    private final int colorOverPar = 15728640;
    private final int colorGrey = 11579568;
    private int cellPadding;
    /**
     * valuesA and valuesB hold one score per hole from index 0 for hole 1. A 0 entry marks a hole
     * without a score, and the totals in init stop at the first such entry.
     */
    private int[] valuesA;
    private int[] valuesB;
    /**
     * 1 draws the table and 2 the results text. Only keyPressed sets 2, right after computeResults
     * has filled the strings paint needs there.
     */
    private int viewMode;
    private int holeNumber;
    private int reserved;
    private int playerTotal;
    private int opponentTotal;
    private int frontNineA;
    private int backNineA;
    private int course;
    private int frontNineB;
    private int backNineB;
    private int cellWidth;
    private int cellHeight;
    private int tableY;
    private boolean viewOnly;
    private String txtIn;
    private String txtOut;
    private String parText;
    private String resultText;
    private Font littleFont;
    private Font fontMini;
    private Font fontTiny;
    private Image tableImage;
    private Graphics mapGraphics;
    private GolfMidlet gamePtr;
    private GameCanvas gameCanvas;
    private Image backgroundImage;
    private Image arrowsImage;
    private boolean highScore;
    /**
     * With 23 columns, firstColumn may range from 0 to 20 so that three columns stay visible.
     */
    private int columnCount;
    private int rowCount;
    private int firstColumn;
    /**
     * Par summed only over the holes init counted, so the column-22 difference compares against
     * the par of holes with scores.
     */
    private int parTotal;

    /**
     * Only this constructor sets viewOnly, which decides which softkey keyPressed acts on and which
     * label paint shows.
     */
    public StatsCanvas(GolfMidlet midlet, int[] scoresA, int[] scoresB, int hole, GameCanvas canvas) {
        this.cellPadding = 6;
        this.viewMode = 1;
        // Font.getFont(0, 0, 16) is the plain system face at large size. fontTiny is plain small,
        // and the table image draws with it.
        this.littleFont = Font.getFont(0, 0, 16);
        this.fontMini = Font.getFont(0, 1, 8);
        this.fontTiny = Font.getFont(0, 0, 8);
        this.viewOnly = true;
        this.gameCanvas = canvas;
        this.gamePtr = midlet;
        this.course = midlet.getCourse();
        this.holeNumber = hole;
        this.valuesB = scoresB;
        this.valuesA = scoresA;
        this.init();
    }

    /**
     * Here viewOnly keeps its default false, the course comes from the argument instead of the
     * midlet, and gameCanvas stays null.
     */
    public StatsCanvas(GolfMidlet midlet, int[] scoresA, int[] scoresB, int hole, int courseIndex) {
        this.cellPadding = 6;
        this.viewMode = 1;
        this.littleFont = Font.getFont(0, 0, 16);
        this.fontMini = Font.getFont(0, 1, 8);
        this.fontTiny = Font.getFont(0, 0, 8);
        this.gamePtr = midlet;
        this.course = courseIndex;
        this.holeNumber = hole;
        this.valuesB = scoresB;
        this.valuesA = scoresA;
        this.init();
    }

    private void init() {
        int i = 0;
        // Cells are as wide as message 16 plus 2. The image holds three cells across and four
        // down, plus one pixel for the closing grid lines.
        this.cellWidth = this.fontTiny.stringWidth(GolfMidlet.getMessage(16)) + 2;
        this.cellHeight = this.fontTiny.getHeight() + this.cellPadding + 1;
        this.tableImage = Image.createImage(3*this.cellWidth+1, 4*this.cellHeight+1);
        this.mapGraphics = this.tableImage.getGraphics();
        this.mapGraphics.setFont(this.fontTiny);
        // Puts the current hole in the middle column: hole 4 gives 3 (holes 3, 4, 5), hole 12
        // gives 12 (holes 11, 12, 13), and hole 1 gives 0 (labels, hole 1, hole 2).
        this.firstColumn = this.holeNumber<10?this.holeNumber-1:this.holeNumber;
        this.tableY = (this.getHeight()-this.tableImage.getHeight())/2;

        try {
            // A failed load is swallowed and leaves that image field null.
            this.backgroundImage = Image.createImage("/ui/menu_bg.png");
            this.arrowsImage = Image.createImage("/ui/arrows.png");
        } catch (Exception e) {
            ;
        }

        this.playerTotal = 0;
        this.columnCount = 23;
        this.rowCount = 4;

        // Both arrays are summed together. The loop ends where either array runs out or holds 0.
        // Example: {4, 5, 0} and {5, 5, 3} count two holes, with totals 9 and 10.
        for(int index = 0; index<this.valuesA.length&&this.valuesA[index]!=0&&index<this.valuesB.length&&this.valuesB[index]!=0; ++index) {
            int par = MapDataLoader.getPar(this.course, index+1);
            this.playerTotal = this.playerTotal+this.valuesA[index];
            this.opponentTotal = this.opponentTotal+this.valuesB[index];
            if(index<9) {
                this.frontNineA = this.frontNineA+this.valuesA[index];
                this.frontNineB = this.frontNineB+this.valuesB[index];
            } else {
                this.backNineA = this.backNineA+this.valuesA[index];
                this.backNineB = this.backNineB+this.valuesB[index];
            }

            this.parTotal = this.parTotal+par;
        }

        this.renderTable();
    }

    private void renderTable() {
        // The white fill wipes the previous window, since every scroll redraws into the same
        // image.
        this.mapGraphics.setColor(this.colorWhite);
        this.mapGraphics.fillRect(0, 0, this.tableImage.getWidth(), this.tableImage.getHeight());

        // Column 10 holds the front-nine subtotal, so holes 10-18 sit one column further right;
        // columns 20-22 hold the back-nine subtotal, the total and the difference to par.
        for(int column = this.firstColumn; column<this.firstColumn+3; ++column) {
            // Each column is drawn at cell position column - firstColumn, so the three columns
            // always land in image positions 0, 1 and 2.
            switch(column) {
            case 0:
                this.drawCell(GolfMidlet.getMessage(13), 0, 0, this.colorBlack, this.colorHeader);
                this.drawCell(GolfMidlet.getMessage(14), 1, 0, this.colorBlack, this.colorPar);
                this.drawCell(GolfMidlet.getMessage(39), 2, 0, this.colorBlack, this.colorWhite);
                this.drawCell(GolfMidlet.getMessage(16), 3, 0, this.colorBlack, this.colorWhite);
                break;
            case 10:
                this.drawCell(GolfMidlet.getMessage(60), 0, column-this.firstColumn, this.colorBlack, this.colorHeader);
                // The fixed 36 and 72 equal the sums of MapDataLoader.getPar for each nine on
                // both course branches.
                this.drawCell("36", 1, column-this.firstColumn, this.colorBlack, this.colorPar);
                this.drawCell(Integer.toString(this.frontNineA), 2, column-this.firstColumn, this.colorGrey, this.colorWhite);
                this.drawCell(Integer.toString(this.frontNineB), 3, column-this.firstColumn, this.colorGrey, this.colorWhite);
                break;
            case 20:
                this.drawCell(GolfMidlet.getMessage(59), 0, column-this.firstColumn, this.colorBlack, this.colorHeader);
                this.drawCell("36", 1, column-this.firstColumn, this.colorBlack, this.colorPar);
                this.drawCell(Integer.toString(this.backNineA), 2, column-this.firstColumn, this.colorGrey, this.colorWhite);
                this.drawCell(Integer.toString(this.backNineB), 3, column-this.firstColumn, this.colorGrey, this.colorWhite);
                break;
            case 21:
                this.drawCell(GolfMidlet.getMessage(38), 0, column-this.firstColumn, this.colorBlack, this.colorHeader);
                this.drawCell("72", 1, column-this.firstColumn, this.colorBlack, this.colorPar);
                this.drawCell(Integer.toString(this.playerTotal), 2, column-this.firstColumn, this.colorBlack, this.colorWhite);
                this.drawCell(Integer.toString(this.opponentTotal), 3, column-this.firstColumn, this.colorBlack, this.colorWhite);
                break;
            case 22:
                this.drawCell(GolfMidlet.getMessage(14), 0, column-this.firstColumn, this.colorBlack, this.colorHeader);
                this.drawCell("", 1, column-this.firstColumn, this.colorBlack, this.colorPar);
                // Negative differences already carry a minus sign, so only positives get '+'. For
                // example, 40 against 36 shows +4, 34 shows -2, and a match shows 0.
                int diff = this.playerTotal-this.parTotal;
                String sign = diff>0?"+":"";
                this.drawCell(sign+diff, 2, column-this.firstColumn, this.colorBlack, this.colorWhite);
                diff = this.opponentTotal-this.parTotal;
                sign = diff>0?"+":"";
                this.drawCell(sign+diff, 3, column-this.firstColumn, this.colorBlack, this.colorWhite);
                break;
            default:
                if(column<10) {
                    int par = MapDataLoader.getPar(this.course, column);
                    this.drawCell(Integer.toString(column), 0, column-this.firstColumn, this.colorBlack, this.colorHeader);
                    this.drawCell(Integer.toString(par), 1, column-this.firstColumn, this.colorBlack, this.colorPar);
                    // Score cells are drawn only when valuesA has a non-zero entry for the hole,
                    // and valuesB is read at the same index. Blank cells stay white from the fill.
                    if(column<=this.valuesA.length&&this.valuesA[column-1]!=0) {
                        int diffA = this.valuesA[column-1]-par;
                        this.drawCell(Integer.toString(this.valuesA[column-1]), 2, column-this.firstColumn, this.scoreColor(diffA), this.colorWhite);
                        int diffB = this.valuesB[column-1]-par;
                        this.drawCell(Integer.toString(this.valuesB[column-1]), 3, column-this.firstColumn, this.scoreColor(diffB), this.colorWhite);
                    }
                } else if(column<=19) {
                    int par = MapDataLoader.getPar(this.course, column-1);
                    this.drawCell(Integer.toString(column-1), 0, column-this.firstColumn, this.colorBlack, this.colorHeader);
                    this.drawCell(Integer.toString(par), 1, column-this.firstColumn, this.colorBlack, this.colorPar);
                    // Columns 11 to 19 stand for hole column - 1, so the array index is column -
                    // 2; column 11 reads index 9, which is hole 10.
                    if(column-1<=this.valuesA.length&&this.valuesA[column-2]!=0) {
                        int diffA = this.valuesA[column-2]-par;
                        this.drawCell(Integer.toString(this.valuesA[column-2]), 2, column-this.firstColumn, this.scoreColor(diffA), this.colorWhite);
                        int diffB = this.valuesB[column-2]-par;
                        this.drawCell(Integer.toString(this.valuesB[column-2]), 3, column-this.firstColumn, this.scoreColor(diffB), this.colorWhite);
                    }
                }
            }
        }

        this.mapGraphics.setColor(this.colorBlack);

        int line;
        // Five horizontal and four vertical lines outline the 4 by 3 cells. The horizontal lines
        // are given columnCount cells of length and are cut off at the image edge.
        for(line = 0; line<=4; ++line) {
            this.mapGraphics.drawLine(0, line*this.cellHeight, this.cellWidth*this.columnCount, line*this.cellHeight);
        }

        for(line = 0; line<=3; ++line) {
            this.mapGraphics.drawLine(line*this.cellWidth, 0, line*this.cellWidth, this.rowCount*this.cellHeight);
        }

    }

    /**
     * Below par gives colorUnderPar, above par colorOverPar, and even par black.
     */
    private int scoreColor(int i) {
        return i<0?this.colorUnderPar:(i>0?this.colorOverPar:this.colorBlack);
    }

    private void drawCell(String s, int row, int column, int textColor, int backgroundColor) {
        // Centres the text: with cellWidth 30 and text width 10, offsetX is 15 - 5 + 1 = 11.
        // Anchor 20 is TOP | LEFT, and the colour is left at black for the grid lines.
        int offsetX = (this.cellWidth>>1)-(this.mapGraphics.getFont().stringWidth(s)>>1)+1;
        this.mapGraphics.setColor(backgroundColor);
        this.mapGraphics.fillRect(column*this.cellWidth, row*this.cellHeight, this.cellWidth, this.cellHeight);
        this.mapGraphics.setColor(textColor);
        this.mapGraphics.drawString(s, column*this.cellWidth+offsetX, row*this.cellHeight+4, 20);
        this.mapGraphics.setColor(this.colorBlack);
    }

    private void computeResults() {
        // Message 40 is chosen when the valuesA total is lower, 41 when the valuesB total is
        // lower, and 42 on a tie.
        this.highScore = this.gamePtr.isHighScore(this.course, this.playerTotal);
        if(this.playerTotal<this.opponentTotal) {
            this.resultText = GolfMidlet.getMessage(40);
        } else if(this.opponentTotal<this.playerTotal) {
            this.resultText = GolfMidlet.getMessage(41);
        } else {
            this.resultText = GolfMidlet.getMessage(42);
        }

        // The summary uses a fixed par of 72 rather than parTotal: 70 shows -2 and 75 shows +3.
        int overPar = this.playerTotal-72;
        this.parText = overPar>0?"+"+(this.playerTotal-72):Integer.toString(this.playerTotal-72);
        this.txtOut = GolfMidlet.getMessage(54)+" "+this.parText;
        this.txtIn = GolfMidlet.getMessage(44);
        // txtIn ends as message 45 for a high score and otherwise null, which paint then skips.
        if(this.highScore) {
            this.txtIn = GolfMidlet.getMessage(45);
        } else {
            this.txtIn = null;
        }

    }

    protected void paint(Graphics g) {
        g.drawImage(this.backgroundImage, 0, 0, 20);
        g.setFont(this.fontTiny);
        int y = 1;
        switch(this.viewMode) {
        case 1:
            // Table and arrow positions and the final clip are fixed pixel values for a 128 by 128
            // area rather than derived from getWidth and getHeight.
            g.drawImage(this.tableImage, 28, 25, 20);
            // Title message 61 is centred with a 15-pixel shift. A line on each side sits at the
            // font's mid-height, 2 pixels from the text.
            int titleX = (this.getWidth()>>1)-(g.getFont().stringWidth(GolfMidlet.getMessage(61))>>1)+15;
            g.drawLine(30, 4+(g.getFont().getHeight()>>1), titleX-2, 4+(g.getFont().getHeight()>>1));
            g.drawLine(titleX+g.getFont().stringWidth(GolfMidlet.getMessage(61))+2, 4+(g.getFont().getHeight()>>1), this.getWidth()-2, 4+(g.getFont().getHeight()>>1));
            g.drawString(GolfMidlet.getMessage(61), titleX, 4, 20);
            // The label is shown only for the softkey that keyPressed acts on in this mode. Anchor
            // 40 is BOTTOM | RIGHT and 36 is BOTTOM | LEFT.
            if(this.viewOnly) {
                g.drawString(GolfMidlet.getMessage(9), this.getWidth()-2, this.getHeight()-2, 40);
            } else {
                g.drawString(GolfMidlet.getMessage(11), 2, this.getHeight()-2, 36);
            }

            // Each arrow is a 6 by 11 clip window over arrowsImage. The left one shows the image
            // from its x 0; the right one, drawn at 114 but clipped from 119, shows it from its x
            // 5.
            if(this.firstColumn>0) {
                g.setClip(30, 97, 6, 11);
                g.drawImage(this.arrowsImage, 30, 97, 20);
            }

            if(this.firstColumn<this.columnCount-3) {
                g.setClip(119, 97, 6, 11);
                g.drawImage(this.arrowsImage, 114, 97, 20);
            }

            // The clip must be reset, or the last arrow window would restrict the next paint.
            g.setClip(0, 0, 128, 128);
            break;
        case 2:
            g.setFont(this.littleFont);
            g.drawString(GolfMidlet.getMessage(44), (this.getWidth()>>1)-(this.littleFont.stringWidth(GolfMidlet.getMessage(44))>>1)+14, 
                y, 20);
            // Each line moves down by the current font's height plus 3. The heading uses
            // littleFont and the rest use fontTiny.
            y += g.getFont().getHeight()+3;
            g.setFont(this.fontTiny);
            if(this.txtIn!=null) {
                g.drawString(this.txtIn, this.getWidth()/2-this.fontTiny.stringWidth(this.txtIn)/2+14, y, 20);
                y += g.getFont().getHeight()+3;
            }

            g.drawString(this.resultText, this.getWidth()/2-this.fontTiny.stringWidth(this.resultText)/2+14, y, 20);
            y += g.getFont().getHeight()+3;
            g.drawString(this.txtOut, this.getWidth()/2-this.fontTiny.stringWidth(this.txtOut)/2+14, y, 20);
            g.drawString(GolfMidlet.getMessage(11), 2, this.getHeight()-2, 36);
        }

    }

    protected void keyPressed(int i) {
        switch(i) {
        // -7 acts only in viewOnly mode: it drops the images, requests garbage collection and
        // calls showMenu(true).
        case -7:
            if(this.viewOnly) {
                this.tableImage = null;
                this.backgroundImage = null;
                Runtime.getRuntime().gc();
                this.gamePtr.showMenu(true);
            }
            break;
        // -6 acts only when not viewOnly. Before hole 18 it goes straight to nextHole.
        case -6:
            if(!this.viewOnly) {
                // After hole 18, the first press computes and shows the results. The second press
                // resets the game and asks for a name only when highScore was set.
                if(this.holeNumber==18) {
                    switch(this.viewMode) {
                    case 1:
                        this.computeResults();
                        this.viewMode = 2;
                        this.repaint();
                        return;
                    case 2:
                        this.gamePtr.resetGame();
                        if(this.highScore) {
                            this.gamePtr.promptName(this.playerTotal);
                            return;
                        }

                        this.gamePtr.showMenu(false);
                        return;
                    default:
                        return;
                    }
                }

                this.gamePtr.nextHole();
            }
            break;
        case 52:
            // 52 and 54 are the MIDP codes for the 4 and 6 keys. They move one column within 0 to
            // columnCount - 3, rebuild the image and repaint in either viewMode, even when the
            // value does not change.
            this.firstColumn = (this.firstColumn-1<0?0:this.firstColumn-1);
            this.renderTable();
            this.repaint();
            break;
        case 54:
            this.firstColumn = (this.firstColumn+1>this.columnCount-3?this.firstColumn:this.firstColumn+1);
            this.renderTable();
            this.repaint();
        }

    }
}
