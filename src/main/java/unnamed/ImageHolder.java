/*
 * Wraps an MIDP Image and hands out a GraphicsWrapper bound to its Graphics, which MIDP allows
 * only for mutable images.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageHolder {

    public Image image;

    public final void setImage(Object obj) {
        this.image = (Image) obj;
    }

    public final GraphicsWrapper createGraphics() {
        GraphicsWrapper wrapper = new GraphicsWrapper();
        wrapper.setGraphics(this.image.getGraphics());
        return wrapper;
    }

}
