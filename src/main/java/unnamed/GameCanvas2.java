/*
 * Full-screen MIDP canvas that draws a TextPanel: a black background, an optional centred icon,
 * soft-key labels along the bottom, an animated bar in panel mode 1, and a scrollable column of
 * centred text lines. Layout, key codes and state are kept in the shared panel, and this class
 * keeps only the scroll position. run repaints while panel.repainting stays true. Key and pointer
 * input both pass through keyPressed, which stores the key in the panel and scrolls when the text
 * overflows.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas2 extends Canvas implements Runnable {
   private TextPanel panel;
   /**
    * Index of the first text line drawn. scrollByKey keeps it between 0 and lineCount -
    * visibleLineCount - 1.
    */
   private int scrollOffset = 0;

   public GameCanvas2() {
   }

   public GameCanvas2(TextPanel context) {
      this.setFullScreenMode(true);
      this.panel = context;
   }

   public final void paint(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.panel.width, this.panel.height);
      if(this.panel.icon != null) {
         graphics.drawImage(this.panel.icon, this.panel.width >> 1, this.panel.height >> 1, 3);
      }

      graphics.setFont(this.panel.font);
      // The label row height is subtracted first, then a 3 px gap, then the bar height, so
      // viewHeight is current by the time updateScroll is called.
      this.panel.viewHeight = this.panel.height - this.drawSoftKeyLabels(graphics);
      this.panel.viewHeight = this.panel.viewHeight - 3;
      this.panel.viewHeight = this.panel.viewHeight - this.drawProgressBar(graphics);
      this.panel.updateScroll();
      this.drawTextLines(graphics, 3);
   }

   public final int drawProgressBar(Graphics graphics) {
      int used = 0;
      if(this.panel.visible && this.panel.mode == 1) {
         // The outline is drawn in white, the colour left by drawSoftKeyLabels, which paint calls
         // first.
         graphics.drawRect(this.panel.padding, this.panel.barTop, this.panel.barWidth, this.panel.barHeight);
         ++this.panel.barProgress;
         graphics.setColor(16777215);
         // barProgress advances once per paint and wraps to 0 after passing barWidth - 8.
         if(this.panel.barProgress > this.panel.barWidth - 8) {
            this.panel.barProgress = 0;
         }

         this.drawGradientBar(graphics, true, this.panel.padding + 4, this.panel.barTop + (this.panel.barHeight - this.panel.lineHeight) / 2, this.panel.barProgress, this.panel.lineHeight);
         used = this.panel.barHeight + 2;
      }

      return used;
   }

   private void drawGradientBar(Graphics graphics, boolean fadeOut, int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
      graphics.setColor(0);
      graphics.fillRect(x, y, width, height);
      // Example: height 10 gives step 20, so fading out runs the shades 200, 180, ... down to 0.
      int step = 200 / height;
      int shade = fadeOut?200:0;

      // The loop is inclusive, so height + 1 lines are drawn, and the clip hides the last one.
      for(int line = y; line <= y + height; ++line) {
         graphics.setColor(shade, shade, shade);
         graphics.drawLine(x, line, x + width, line);
         shade = fadeOut?shade - step:shade + step;
      }

      graphics.setClip(0, 0, this.panel.width, this.panel.height);
   }

   private int drawSoftKeyLabels(Graphics graphics) {
      graphics.setColor(16777215);
      // Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT. swapKeys swaps which side each label is
      // on.
      graphics.drawString(this.panel.confirmLabels[this.panel.mode][this.panel.labelColumn], this.panel.swapKeys?this.panel.width - 2:2, this.panel.height - 2, this.panel.swapKeys?40:36);
      graphics.drawString(this.panel.exitLabels[this.panel.mode][this.panel.labelColumn], this.panel.swapKeys?2:this.panel.width - 2, this.panel.height - 2, this.panel.swapKeys?36:40);
      return 2 + this.panel.lineHeight;
   }

   public final void run() {
      // Repaints about every 10 ms until repainting is cleared. Interrupts are ignored.
      while(this.panel.repainting) {
         this.repaint();

         try {
            Thread.sleep(10L);
         } catch (InterruptedException e) {
         }
      }

   }

   public final void keyPressed(int keyCode) {
      this.panel.pendingKey = keyCode;
      // The key is always stored in pendingKey, but scrolling happens only when the text
      // overflows.
      if(this.panel.overflows) {
         this.scrollByKey(keyCode);
      }

   }

   public final void pointerPressed(int x, int y) {
      // Only taps below the label row count. Within the confirm label's width plus 20 px of the
      // left edge, the tap sends confirmKey. The matching zone at the right edge sends backKey.
      // Otherwise the left half sends upKey and the right half downKey, and a tap exactly at the
      // centre does nothing.
      if(y > this.panel.labelRowTop) {
         if(x < this.panel.measureWidth(this.panel.confirmLabels[this.panel.mode][this.panel.labelColumn]) + 20) {
            this.keyPressed(this.panel.confirmKey);
         } else if(x > this.panel.width - this.panel.measureWidth(this.panel.exitLabels[this.panel.mode][this.panel.labelColumn]) - 20) {
            this.keyPressed(this.panel.backKey);
         } else if(x < this.panel.width >> 1) {
            this.keyPressed(this.panel.upKey);
         } else if(x > this.panel.width >> 1) {
            this.keyPressed(this.panel.downKey);
         }
      }

   }

   private int drawTextLines(Graphics graphics, int top) {
      int y = top;
      int drawn = 0;
      graphics.setFont(this.panel.font);
      // setColor ignores the top byte, so this is white.
      graphics.setColor(268435455);

      // Draws up to visibleLineCount + 1 lines starting at scrollOffset. Anchor 33 is
      // BOTTOM|HCENTER, so y is advanced before each line to put the text above it.
      for(int line = this.scrollOffset; this.panel.lines != null && line < this.panel.lines.length && drawn <= this.panel.visibleLineCount; ++line) {
         y = y + this.panel.lineHeight + 2;
         graphics.drawString(this.panel.lines[line], this.panel.width >> 1, y, 33);
         ++drawn;
      }

      this.drawScrollArrows(graphics);
      graphics.setFont(this.panel.font);
      return y;
   }

   public final void drawScrollArrows(Graphics graphics) {
      if(this.panel.overflows) {
         graphics.setColor(0);
         int centerX = this.panel.width >> 1;
         if(this.scrollOffset > 0) {
            graphics.fillTriangle(centerX - this.panel.lineHeight / 2, this.panel.height - 1 - this.panel.lineHeight, centerX - this.panel.lineHeight, this.panel.height - 1, centerX, this.panel.height - 1);
         }

         // Example: lineCount 10, visibleLineCount 5 and offset 3 give 1, so the arrow shows.
         // Offset 4 is the scroll limit and gives 0.
         if(this.panel.lineCount - (this.scrollOffset + this.panel.visibleLineCount) - 1 > 0) {
            graphics.fillTriangle(centerX + 1, this.panel.height - 1 - this.panel.lineHeight, centerX + 1 + this.panel.lineHeight, this.panel.height - 1 - this.panel.lineHeight, centerX + this.panel.lineHeight / 2, this.panel.height);
         }
      }

   }

   private void scrollByKey(int keyCode) {
      // Example: 10 lines with 5 visible allow offsets 0 to 4, the same limit drawScrollArrows
      // uses for its down arrow.
      if(keyCode == this.panel.upKey) {
         if(this.scrollOffset > 0) {
            --this.scrollOffset;
         }
      } else if(keyCode == this.panel.downKey && this.scrollOffset < this.panel.lineCount - this.panel.visibleLineCount - 1) {
         ++this.scrollOffset;
      }

   }
}
