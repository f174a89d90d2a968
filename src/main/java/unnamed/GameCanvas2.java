package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen text panel. All layout and state live in the shared TextPanel.
 */
public class GameCanvas2 extends Canvas implements Runnable {
   private TextPanel context;
   private int scrollOffset = 0;

   public GameCanvas2() {
   }

   public GameCanvas2(TextPanel context) {
      this.setFullScreenMode(true);
      this.context = context;
   }

   public final void paint(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.context.width, this.context.height);
      if(this.context.icon != null) {
         graphics.drawImage(this.context.icon, this.context.width >> 1, this.context.height >> 1, 3);
      }

      graphics.setFont(this.context.font);
      // viewHeight is reduced in turn by the soft-key row, a 3 px margin and the progress bar.
      this.context.viewHeight = this.context.height - this.drawSoftKeyLabels(graphics);
      this.context.viewHeight = this.context.viewHeight - 3;
      this.context.viewHeight = this.context.viewHeight - this.drawProgressBar(graphics);
      this.context.updateScroll();
      this.drawTextLines(graphics, 3);
   }

   public final int drawProgressBar(Graphics graphics) {
      int used = 0;
      if(this.context.visible && this.context.mode == 1) {
         // Drawn in the white left by drawSoftKeyLabels, so these calls must stay in this order.
         graphics.drawRect(this.context.padding, this.context.textAreaBottom, this.context.textWidthLimit, this.context.iconLeft);
         ++this.context.scrollStep;
         graphics.setColor(16777215);
         // scrollStep advances once per paint and wraps to 0 after passing textWidthLimit - 8.
         if(this.context.scrollStep > this.context.textWidthLimit - 8) {
            this.context.scrollStep = 0;
         }

         this.drawGradientBar(graphics, true, this.context.padding + 4, this.context.textAreaBottom + (this.context.iconLeft - this.context.lineHeight) / 2, this.context.scrollStep, this.context.lineHeight);
         // Returns the height used, or 0 when no bar is drawn.
         used = this.context.iconLeft + 2;
      }

      return used;
   }

   private void drawGradientBar(Graphics graphics, boolean fadeOut, int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
      graphics.setColor(0);
      graphics.fillRect(x, y, width, height);
      // A height of 0 throws ArithmeticException. A height above 200 gives step 0 and a flat bar.
      // Example: height 10 gives step 20, shading lines 200 down to 0.
      int step = 200 / height;
      int shade = fadeOut?200:0;

      // The loop is inclusive, so height + 1 lines are drawn.
      for(int line = y; line <= y + height; ++line) {
         graphics.setColor(shade, shade, shade);
         graphics.drawLine(x, line, x + width, line);
         shade = fadeOut?shade - step:shade + step;
      }

      // Restores the full-screen clip for the drawing that follows.
      graphics.setClip(0, 0, this.context.width, this.context.height);
   }

   private int drawSoftKeyLabels(Graphics graphics) {
      graphics.setColor(16777215);
      // Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT. wrapped swaps which side each label is
      // on.
      graphics.drawString(this.context.confirmLabels[this.context.mode][this.context.tag], this.context.wrapped?this.context.width - 2:2, this.context.height - 2, this.context.wrapped?40:36);
      graphics.drawString(this.context.exitLabels[this.context.mode][this.context.tag], this.context.wrapped?2:this.context.width - 2, this.context.height - 2, this.context.wrapped?36:40);
      // Height taken by the label row.
      return 2 + this.context.lineHeight;
   }

   public final void run() {
      // Repaints about every 10 ms until scrollable is cleared. Interrupts are ignored.
      while(this.context.scrollable) {
         this.repaint();

         try {
            Thread.sleep(10L);
         } catch (InterruptedException e) {
         }
      }

   }

   public final void keyPressed(int keyCode) {
      this.context.pendingDelta = keyCode;
      // The key is always stored in pendingDelta, but scrolling happens only when the text
      // overflows.
      if(this.context.overflows) {
         this.scrollByKey(keyCode);
      }

   }

   public final void pointerPressed(int x, int y) {
      if(y > this.context.bottom) {
         // Taps on the left or right label area are passed on as the matching key codes.
         if(x < this.context.measureWidth(this.context.confirmLabels[this.context.mode][this.context.tag]) + 20) {
            this.keyPressed(this.context.x);
         } else if(x > this.context.width - this.context.measureWidth(this.context.exitLabels[this.context.mode][this.context.tag]) - 20) {
            this.keyPressed(this.context.top);
         } else if(x < this.context.width >> 1) {
            this.keyPressed(this.context.scrollPos);
         } else if(x > this.context.width >> 1) {
            this.keyPressed(this.context.textHeight);
         }
      }

   }

   private int drawTextLines(Graphics graphics, int top) {
      int y = top;
      int drawn = 0;
      graphics.setFont(this.context.font);
      // setColor uses only the low 24 bits, so this draws white.
      graphics.setColor(268435455);

      // Because the test is drawn <= visibleLineCount, up to visibleLineCount + 1 lines are drawn.
      for(int line = this.scrollOffset; this.context.lines != null && line < this.context.lines.length && drawn <= this.context.visibleLineCount; ++line) {
         y = y + this.context.lineHeight + 2;
         // y is advanced before each line because anchor 33 (BOTTOM|HCENTER) places the text above
         // y.
         graphics.drawString(this.context.lines[line], this.context.width >> 1, y, 33);
         ++drawn;
      }

      this.drawScrollArrows(graphics);
      graphics.setFont(this.context.font);
      return y;
   }

   public final void drawScrollArrows(Graphics graphics) {
      if(this.context.overflows) {
         graphics.setColor(0);
         int centerX = this.context.width >> 1;
         if(this.scrollOffset > 0) {
            graphics.fillTriangle(centerX - this.context.lineHeight / 2, this.context.height - 1 - this.context.lineHeight, centerX - this.context.lineHeight, this.context.height - 1, centerX, this.context.height - 1);
         }

         // Example: lineCount 10 and visibleLineCount 4 show the down arrow up to offset 4. At
         // offset 5 it is hidden, which matches the limit in scrollByKey.
         if(this.context.lineCount - (this.scrollOffset + this.context.visibleLineCount) - 1 > 0) {
            graphics.fillTriangle(centerX + 1, this.context.height - 1 - this.context.lineHeight, centerX + 1 + this.context.lineHeight, this.context.height - 1 - this.context.lineHeight, centerX + this.context.lineHeight / 2, this.context.height);
         }
      }

   }

   private void scrollByKey(int keyCode) {
      if(keyCode == this.context.scrollPos) {
         if(this.scrollOffset > 0) {
            --this.scrollOffset;
         }
      } else if(keyCode == this.context.textHeight && this.scrollOffset < this.context.lineCount - this.context.visibleLineCount - 1) {
         ++this.scrollOffset;
      }

   }
}
