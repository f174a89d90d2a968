package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Wrapped text plus the layout numbers for a panel of the given size.
 */
public final class TextPanel {

    public String[] lines;
    /**
     * Rows are picked by mode. setMode accepts only 0..3, which keeps row lookups in range.
     */
    public final String[][] confirmLabels = {
        {
            "\u786e\u5b9a", "\u786e\u5b9a"
        },
        {
            "", ""
        },
        {
            "\u786e\u5b9a", "\u786e\u5b9a"
        },
        {
            "\u91cd\u8bd5", "\u91cd\u8bd5"
        }
    };
    public final String[][] exitLabels = {
        {
            "\u9000\u51fa", "\u8fd4\u56de"
        },
        {
            "", ""
        },
        {
            "", ""
        },
        {
            "\u9000\u51fa", "\u8fd4\u56de"
        }
    };
    public int mode;
    public Font font = Font.getFont(32, 0, 0);
    public final int lineHeight = font.getHeight() + 2;
    public int width;
    public int height;
    public int confirmKey;
    public int backKey;
    public int upKey;
    public int downKey;
    public boolean swapKeys = false;
    public boolean repainting = true;
    public int labelRowTop;
    public boolean visible = true;
    public int barTop;
    public int padding;
    public int barHeight;
    public int barWidth;
    public int margin = 10;
    public int pendingKey;
    public int lastKey;
    public int barProgress;
    public int labelColumn;
    public int lineCount = 0;
    public int visibleLineCount = 0;
    public boolean overflows = false;
    public int viewHeight = 0;
    public Image icon = null;

    public TextPanel(int width, int height, String text, int labelColumn) {
        this.width = width;
        this.height = height;
        // For a line height of 16 and height 200: labelRowTop 182, barHeight 24, barTop 157.
        labelRowTop = this.height - lineHeight - 2;
        padding = 5;
        barHeight = lineHeight + 8;
        barTop = labelRowTop - barHeight - 1;
        barWidth = this.width - padding * 2;
        setText(text);
        this.labelColumn = labelColumn;
    }

    /**
     * Reports a new delta once and clears it. It returns 0 when the delta equals the last one
     * reported.
     */
    public final int consumeKey() {
        if (pendingKey != lastKey) {
            lastKey = pendingKey;
            pendingKey = 0;
            return lastKey;
        } else {
            return 0;
        }
    }

    public final void setMode(int mode) {
        if (mode <= 3 && mode > -1) {
            this.mode = mode;
        }
    }

    public final void setContent(int mode, String text, Image image) {
        icon = image;
        setMode(mode);
        setText(text);
    }

    public final void setText(String text) {
        lines = new TextWrapper().wrap(text, width, font, margin, null);
        updateScroll();
    }

    public final void updateScroll() {
        lineCount = lines.length;
        // Rows are lineHeight + 2 tall. With viewHeight 100 and lineHeight 16: 100 / 18 = 5, minus
        // 1 gives 4. While viewHeight is 0 the result is -1, so any text counts as overflowing.
        visibleLineCount = viewHeight / (lineHeight + 2) - 1;
        if (visibleLineCount * (lineHeight + 2) > viewHeight) {
            visibleLineCount--;
        }
        if (lineCount > visibleLineCount) {
            overflows = true;
        } else {
            overflows = false;
        }
    }

    public final int measureWidth(String text) {
        if (text != null) {
            return font.stringWidth(text);
        }
        // Null text measures 0.
        return 0;
    }
}
