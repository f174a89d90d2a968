package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Font;

/**
 * Splits plain text into lines for TextPanel.
 */
public final class TextWrapper {

    /**
     * Lines of text that fit width less margin on either side, measured with font. A '\n' always
     * ends a line; otherwise a line breaks at its last space, or before the char that does not
     * fit. The lines are collected in lines (a new Vector when null).
     */
    public final String[] wrap(String text, int width, Font font, int margin, Vector lines) {
        if (lines == null) {
            lines = new Vector();
        }
        int limit = width - margin * 2;
        int start = 0;
        int space = -1;
        int i = 0;
        int length = text == null ? 0 : text.length();
        while (i < length) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                space = -1;
            } else if (i > start && font.substringWidth(text, start, i + 1 - start) > limit) {
                if (space > start) {
                    lines.addElement(text.substring(start, space));
                    start = space + 1;
                    i = start;
                } else {
                    lines.addElement(text.substring(start, i));
                    start = i;
                }
                space = -1;
                continue;
            } else if (c == ' ') {
                space = i;
            }
            i++;
        }
        if (start < length) {
            lines.addElement(text.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
