/*
 * Forwards drawing calls one-to-one to an MIDP Graphics held in a public field, so callers can
 * pass images as ImageHolder and pixel arrays as plain Objects. setGraphics must run before any
 * drawing call, since every method dereferences the field; ImageHolder.createGraphics does this
 * for an image's own Graphics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GraphicsWrapper {

    public Graphics graphics;

    public final void setGraphics(Object obj) {
        // The cast throws ClassCastException for anything but a Graphics; null passes the cast and
        // only fails at the next draw.
        this.graphics = (Graphics) obj;
    }

    public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        this.graphics.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawRect(int x, int y, int width, int height) {
        this.graphics.drawRect(x, y, width, height);
    }

    public final void drawRegion(ImageHolder img, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
        this.graphics.drawRegion(img.image, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
    }

    public final void fillRect(int x, int y, int width, int height) {
        this.graphics.fillRect(x, y, width, height);
    }

    public final int getColor() {
        return this.graphics.getColor();
    }

    public final void setClip(int x, int y, int width, int height) {
        // Replaces the clip with the rectangle, in coordinates shifted by the current translate;
        // clipRect then intersects it with the same rectangle, so the clip ends as exactly that
        // rectangle.
        this.graphics.setClip(x, y, width, height);
        this.graphics.clipRect(x, y, width, height);
    }

    public final void setColor(int rgb) {
        this.graphics.setColor(rgb);
    }

    public final void translate(int x, int y) {
        this.graphics.translate(x, y);
    }

    public final void drawRGB(Object rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        // rgbData must be an int[] of 0xAARRGGBB pixels, or the cast throws.
        this.graphics.drawRGB((int[]) rgbData, offset, scanlength, x, y, width, height, processAlpha);
    }

    public final void drawImage(ImageHolder img, int x, int y, int anchor) {
        this.graphics.drawImage(img.image, x, y, anchor);
    }

}
