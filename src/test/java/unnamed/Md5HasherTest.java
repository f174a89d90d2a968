package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Md5HasherTest {

    @Test
    public void hashesKnownString() {
        // RFC 1321 test suite value for "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", new Md5Hasher().md5Hex("abc"));
    }
}
