package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Font;

/**
 * Splits plain text into lines for TextPanel.
 */
public final class TextWrapper {

    /**
     * Lines of text that fit width less margin on either side, measured with font, broken as
     * TextRenderer.wrapText breaks them with '\n' as the break char. The lines are collected in
     * lines (a new Vector when null).
     */
    public final String[] wrap(String text, int width, Font font, int margin, Vector lines) {
        if (lines == null) {
            lines = new Vector();
        }
        char[] chars = text == null ? new char[0] : text.toCharArray();
        short[] ends = TextRenderer.wrapChars(chars, chars.length, font, new short[chars.length + 2],
                width - margin * 2, (short) '\n');
        int start = 0;
        for (int line = 1; line <= ends[0]; line++) {
            if (start < ends[line] && (chars[start] == '\n' || chars[start] == ' ')) {
                start++;
            }
            lines.addElement(new String(chars, start, ends[line] - start));
            start = ends[line];
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
