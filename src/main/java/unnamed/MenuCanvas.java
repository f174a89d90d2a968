package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Holds the "more games" link (resource 20) and the fonts given for it.
 */
public abstract class MenuCanvas {

    public final int width;
    public final int height;
    /** The link, or null when the resource held none. */
    public String link;
    public Object[] fonts;

    public MenuCanvas(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The line is UTF-8 text; an absent or blank line leaves no link. */
    public void readLine(byte[] line) {
        link = null;
        if (line == null) {
            return;
        }
        String text;
        try {
            text = new String(line, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            text = new String(line).trim();
        }
        if (text.length() > 0) {
            link = text;
        }
    }

    public void setFonts(Object[] fonts) {
        this.fonts = fonts;
    }

    /**
     * True while there is no link to start. GameMenu hides the "more games" entry (333) when
     * this equals Game.isStarted, so after start-up the entry shows only when a link was read.
     */
    public boolean hasNoLink() {
        return link == null;
    }
}
