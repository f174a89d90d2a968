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
    public int x;
    public int top;
    public int scrollPos;
    public int textHeight;
    public boolean wrapped = false;
    public boolean scrollable = true;
    public int bottom;
    public boolean visible = true;
    public int textAreaBottom;
    public int padding;
    public int iconLeft;
    public int textWidthLimit;
    public int lineSpacing = 10;
    public int pendingDelta;
    public int lastDelta;
    public int scrollStep;
    public int tag;
    public int lineCount = 0;
    public int visibleLineCount = 0;
    public boolean overflows = false;
    public int viewHeight = 0;
    public Image icon = null;

    public TextPanel(int width, int height, String text, int tag) {
        this.width = width;
        this.height = height;
        // For a line height of 16 and height 200: bottom 182, iconLeft 24, textAreaBottom 157.
        bottom = this.height - lineHeight - 2;
        padding = 5;
        iconLeft = lineHeight + 8;
        textAreaBottom = bottom - iconLeft - 1;
        textWidthLimit = this.width - padding * 2;
        setText(text);
        this.tag = tag;
    }

    /**
     * Reports a new delta once and clears it. It returns 0 when the delta equals the last one
     * reported.
     */
    public final int consumeDelta() {
        if (pendingDelta != lastDelta) {
            lastDelta = pendingDelta;
            pendingDelta = 0;
            return lastDelta;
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
        lines = new TextWrapper().wrap(text, width, font, lineSpacing, null);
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
