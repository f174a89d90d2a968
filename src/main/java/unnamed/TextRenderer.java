package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * String tables and text drawing with the device fonts.
 * Resources (see DataReader for where they live):
 * - string table of language L: resource id L, UTF-8 text, one string per line (CR ignored); line
 *   N is string id N, counted from 0. A '|' inside a string breaks the line when it is wrapped, and
 *   a '#' is where insertNumber puts a number.
 * - language list: resource id 19, UTF-8 text, one line "name|hint" per language.
 * Text is drawn in the colour last set on the shared GraphicsWrapper.
 */
public final class TextRenderer {

    public static GraphicsWrapper target;
    public static Font font = Font.getDefaultFont();
    public static int lineSpacing;
    public static int mode;
    public static int language;
    public static String[] strings;
    public static String[][] languages = new String[0][];

    /**
     * Every line of a UTF-8 text resource, or none when it is absent.
     */
    private static String[] readLines(byte[] data) {
        Vector lines = new Vector();
        if (data != null) {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            String line;
            try {
                while ((line = GameMenu.readLine(in)) != null) {
                    lines.addElement(line);
                }
            } catch (IOException e) {
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static final void loadLanguage(int lang) {
        language = lang;
        strings = readLines(DataReader.loadBytes(lang));
    }

    public static final void unloadLanguage(int lang) {
        if (lang == language) {
            strings = null;
        }
    }

    /**
     * Reads the language list and returns how many languages it names.
     */
    public static final int loadLanguageList(byte[] data) {
        String[] lines = readLines(data);
        languages = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            int bar = lines[i].indexOf('|');
            if (bar < 0) {
                languages[i] = new String[] { lines[i], "" };
            } else {
                languages[i] = new String[] { lines[i].substring(0, bar), lines[i].substring(bar + 1) };
            }
        }
        return languages.length;
    }

    public static final int getLanguage() {
        return language;
    }

    /**
     * Column 0 is the language name, column 1 its hint line.
     */
    public static final TextBuffer getLanguageString(int lang, int column, TextBuffer buf) {
        if (buf == null) {
            buf = new TextBuffer();
        }
        buf.setLength(0);
        if (lang >= 0 && lang < languages.length) {
            buf.append(languages[lang][column]);
        }
        return buf;
    }

    /**
     * Replaces the contents of buf with string id and returns it. With no table loaded, the
     * table of the saved language choice (language 0 while none is chosen) is loaded first.
     */
    public static final TextBuffer loadString(int id, TextBuffer buf) {
        if (strings == null) {
            loadLanguage(Game.language < 0 ? 0 : Game.language);
        }
        if (buf == null) {
            buf = new TextBuffer();
        }
        buf.setLength(0);
        if (id >= 0 && id < strings.length) {
            buf.append(strings[id]);
        }
        return buf;
    }

    public static final void setGraphics(GraphicsWrapper g) {
        target = g;
    }

    public static final void setFont(Object f) {
        font = (Font) f;
    }

    /**
     * Extra pixels between lines (SequencePlayer uses -3 and 0).
     */
    public static final void setLineSpacing(int s) {
        lineSpacing = s;
    }

    public static final int getLineHeight() {
        return font.getHeight() + lineSpacing;
    }

    public static final int measureWidth(TextBuffer text) {
        return font.charsWidth(text.chars, 0, text.length);
    }

    /**
     * No vertical anchor means TOP and no horizontal one LEFT; VCENTER centres the line on y.
     */
    public static final void drawText(TextBuffer text, int x, int y, int anchor) {
        int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        int vertical = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE | Graphics.VCENTER);
        if (horizontal == 0) {
            horizontal = Graphics.LEFT;
        }
        if (vertical == Graphics.VCENTER) {
            y -= font.getHeight() >> 1;
            vertical = Graphics.TOP;
        } else if (vertical == 0) {
            vertical = Graphics.TOP;
        }
        Graphics g = target.graphics;
        g.setFont(font);
        g.drawString(text.toString(), x, y, horizontal | vertical);
    }

    /**
     * Fills out with the line breaks of text for the given width: out[0] is the line count and
     * out[i] the end (exclusive char index) of line i. Lines break at breakChar, at the last space
     * that fits, or else before the char that does not fit.
     */
    public static final short[] wrapText(TextBuffer text, short[] out, int width, short breakChar) {
        return wrapChars(text.chars, text.length, font, out, width, breakChar);
    }

    /**
     * wrapText for the first length chars of chars, measured with the given font.
     */
    public static final short[] wrapChars(char[] chars, int length, Font font, short[] out, int width, short breakChar) {
        int count = 0;
        int start = 0;
        int space = -1;
        int i = 0;
        while (i < length && count < out.length - 2) {
            char c = chars[i];
            if (c == breakChar) {
                out[++count] = (short) i;
                start = i + 1;
                space = -1;
            } else if (font.charsWidth(chars, start, i + 1 - start) > width && i > start) {
                if (space > start) {
                    out[++count] = (short) space;
                    start = space + 1;
                    i = start;
                    space = -1;
                    continue;
                }
                out[++count] = (short) i;
                start = i;
                space = -1;
                continue;
            } else if (c == ' ') {
                space = i;
            }
            i++;
        }
        if (start < length) {
            out[++count] = (short) length;
        }
        out[0] = (short) count;
        return out;
    }

    /**
     * Draws count lines from line first of a wrapText result, one line height apart. The anchor's
     * vertical part places the whole block.
     */
    public static final void drawWrapped(TextBuffer text, short[] lines, int first, int count, int x, int y, int anchor) {
        int lineHeight = getLineHeight();
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= count * lineHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= count * lineHeight >> 1;
        }
        int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        if (horizontal == 0) {
            horizontal = Graphics.LEFT;
        }
        Graphics g = target.graphics;
        g.setFont(font);
        for (int line = first; line < first + count && line <= lines[0]; line++) {
            int start = line > 1 ? lines[line - 1] : 0;
            int end = Math.min(lines[line], text.length);
            if (start < end && (text.chars[start] == '|' || text.chars[start] == ' ')) {
                start++;
            }
            if (start < end) {
                g.drawChars(text.chars, start, end - start, x, y, horizontal | Graphics.TOP);
            }
            y += lineHeight;
        }
    }

    public static final void log(String message, int level) {
        System.out.println(message);
    }

    /**
     * Stored only; nothing reads it back.
     */
    public static final void setMode(int m) {
        mode = m;
    }

    public static final Image createImage(int width, int height) {
        return Image.createImage(width, height);
    }

    public static final void playSfx(int id) {
        if (Game.sfxOn) {
            Game.player.play(id);
        }
    }

    /**
     * Each save slot is record 1 of its own record store "save" + slot.
     */
    public static final boolean isRecordEmpty(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore("save" + slot, true);
            boolean empty = store.getNumRecords() == 0;
            store.closeRecordStore();
            return empty;
        } catch (Exception e) {
            return true;
        }
    }

    public static final byte[] readRecord(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore("save" + slot, true);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static final void writeRecord(int slot, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("save" + slot, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
