package unnamed;

import java.io.IOException;

/**
 * Skips fixed record parts. Each call consumes one field, so the counts must match the stored
 * layout.
 */
public final class StreamSkipper
{

    public static final void skipHeader(DataReader input)
    throws IOException
    {
        input.readShort();
        input.readShort();
        input.readShort();
        input.readShort();
        input.readShort();
        input.readShort();
    }

    public static final void skipTrailer(DataReader input)
    throws IOException
    {
        input.readShort();
        input.readShort();
        input.readShort();
        input.readShort();
        input.readShort();
        input.read();
        input.read();
        input.read();
        input.read();
        input.read();
        input.read();
    }
}
