package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * Reads one game resource by its int id. Resources live in src/main/resources/res and resource id
 * N is the file /res/N.bin (no other mapping, no packs). Every multi-byte value is big-endian:
 * read is an unsigned byte, readShort a signed 16-bit value, readUnsignedShort an unsigned one.
 * Image ids hold a complete PNG file; string tables and the language list are UTF-8 text (see
 * TextRenderer), sprite data is described in Sprite. The whole resource is read into memory first,
 * so available() is exact.
 */
public final class DataReader extends DataInputStream {

    public DataReader(int id) throws IOException {
        super(new ByteArrayInputStream(readAll(id)));
    }

    /**
     * Throws IOException when resource id does not exist.
     */
    private static byte[] readAll(int id) throws IOException {
        InputStream in = DataReader.class.getResourceAsStream("/res/" + id + ".bin");
        if (in == null) {
            throw new IOException("resource " + id);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        try {
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /**
     * The bytes are already in memory, so closing cannot fail.
     */
    public final void close() {
    }

    /**
     * Whole resource, or null when it is absent.
     */
    public static final byte[] loadBytes(int id) {
        try {
            return readAll(id);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Decodes a PNG resource; null when it is absent or not an image.
     */
    public static final ImageHolder loadImage(int id) {
        byte[] data = loadBytes(id);
        if (data == null) {
            return null;
        }
        try {
            ImageHolder holder = new ImageHolder();
            holder.setImage(Image.createImage(data, 0, data.length));
            return holder;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An id of -1 stands for base itself.
     */
    public static final ImageHolder[] loadImages(int base, int[] ids) {
        ImageHolder[] images = new ImageHolder[ids.length];
        for (int i = 0; i < ids.length; i++) {
            images[i] = loadImage(ids[i] == -1 ? base : ids[i]);
        }
        return images;
    }

    /**
     * Nothing is cached between resources, so there is nothing to drop.
     */
    public static final void releaseCache() {
    }
}
