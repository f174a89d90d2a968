package unnamed;

/**
 * Mutable text. length is public and always equals the number of chars in use; charAt past the
 * end returns 0.
 */
public final class TextBuffer {

    public char[] chars;
    public int length;

    public TextBuffer() {
        this(16, 1);
    }

    public TextBuffer(String text) {
        this(text.length() + 16, 1);
        append(text);
    }

    public TextBuffer(char[] data, int offset, int count) {
        this(count + 16, 1);
        System.arraycopy(data, offset, chars, 0, count);
        length = count;
    }

    /**
     * Starts with room for capacity chars and grows by at least step chars when full.
     */
    public TextBuffer(int capacity, int step) {
        chars = new char[capacity > 0 ? capacity : step];
    }

    private void ensure(int size) {
        if (size > chars.length) {
            char[] grown = new char[Math.max(size, chars.length * 2)];
            System.arraycopy(chars, 0, grown, 0, length);
            chars = grown;
        }
    }

    public final TextBuffer append(String text) {
        int n = text.length();
        ensure(length + n);
        text.getChars(0, n, chars, length);
        length += n;
        return this;
    }

    public final TextBuffer append(int value) {
        return append(Integer.toString(value));
    }

    public final TextBuffer append(TextBuffer text) {
        ensure(length + text.length);
        System.arraycopy(text.chars, 0, chars, length, text.length);
        length += text.length;
        return this;
    }

    /**
     * Replaces the first '#' with value, or appends value when there is none.
     */
    public final TextBuffer insertNumber(int value) {
        for (int i = 0; i < length; i++) {
            if (chars[i] == '#') {
                String tail = new String(chars, i + 1, length - i - 1);
                length = i;
                return append(value).append(tail);
            }
        }
        return append(value);
    }

    public final TextBuffer substring(int start, int end) {
        return new TextBuffer(chars, start, end - start);
    }

    public final void setLength(int size) {
        ensure(size);
        for (int i = length; i < size; i++) {
            chars[i] = 0;
        }
        length = size;
    }

    public final char charAt(int index) {
        if (index < length) {
            return chars[index];
        }
        return 0;
    }

    public final String toString() {
        return new String(chars, 0, length);
    }
}
