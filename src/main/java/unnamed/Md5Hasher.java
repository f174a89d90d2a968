/*
 * Computes the MD5 digest of a string and returns it as 32 lowercase hex characters. toWords pads
 * the characters into 16-word blocks, md5Hex runs 64 steps per block through the four round
 * helpers, each of which feeds md5Op, built on safeAdd and rotateLeft, and toHex writes the four
 * state words out little-endian. The instance keeps no state between calls apart from the digit
 * table.
 */
package unnamed;

public final class Md5Hasher {

    public String hexDigits = "0123456789abcdef";

    public final String md5Hex(String input) {
        int[] words = this.toWords(input);
        // The four chaining words start at the standard MD5 initial values and carry from one
        // 16-word block to the next.
        int hashA = 1732584193;
        int hashB = -271733879;
        int hashC = -1732584194;
        int hashD = 271733878;
        // toWords always returns a multiple of 16 words, so words[i + 15] stays in range for each
        // block.
        for (int i = 0; i < words.length; i += 16) {
            int origA = hashA;
            int origB = hashB;
            int origC = hashC;
            int origD = hashD;
            // Each step replaces one word from the other three, a message word, a shift amount and
            // an additive constant; the argument order rotates a, d, c, b so each word is
            // rewritten every fourth step.
            int a = this.ffRound(hashA, hashB, hashC, hashD, words[i + 0], 7, -680876936);
            int d = this.ffRound(hashD, a, hashB, hashC, words[i + 1], 12, -389564586);
            int c = this.ffRound(hashC, d, a, hashB, words[i + 2], 17, 606105819);
            int b = this.ffRound(hashB, c, d, a, words[i + 3], 22, -1044525330);
            a = this.ffRound(a, b, c, d, words[i + 4], 7, -176418897);
            d = this.ffRound(d, a, b, c, words[i + 5], 12, 1200080426);
            c = this.ffRound(c, d, a, b, words[i + 6], 17, -1473231341);
            b = this.ffRound(b, c, d, a, words[i + 7], 22, -45705983);
            a = this.ffRound(a, b, c, d, words[i + 8], 7, 1770035416);
            d = this.ffRound(d, a, b, c, words[i + 9], 12, -1958414417);
            c = this.ffRound(c, d, a, b, words[i + 10], 17, -42063);
            b = this.ffRound(b, c, d, a, words[i + 11], 22, -1990404162);
            a = this.ffRound(a, b, c, d, words[i + 12], 7, 1804603682);
            d = this.ffRound(d, a, b, c, words[i + 13], 12, -40341101);
            c = this.ffRound(c, d, a, b, words[i + 14], 17, -1502002290);
            b = this.ffRound(b, c, d, a, words[i + 15], 22, 1236535329);
            // Second round takes the message words stepping by 5 modulo 16: 1, 6, 11, 0, 5, and so
            // on.
            a = this.ggRound(a, b, c, d, words[i + 1], 5, -165796510);
            d = this.ggRound(d, a, b, c, words[i + 6], 9, -1069501632);
            c = this.ggRound(c, d, a, b, words[i + 11], 14, 643717713);
            b = this.ggRound(b, c, d, a, words[i + 0], 20, -373897302);
            a = this.ggRound(a, b, c, d, words[i + 5], 5, -701558691);
            d = this.ggRound(d, a, b, c, words[i + 10], 9, 38016083);
            c = this.ggRound(c, d, a, b, words[i + 15], 14, -660478335);
            b = this.ggRound(b, c, d, a, words[i + 4], 20, -405537848);
            a = this.ggRound(a, b, c, d, words[i + 9], 5, 568446438);
            d = this.ggRound(d, a, b, c, words[i + 14], 9, -1019803690);
            c = this.ggRound(c, d, a, b, words[i + 3], 14, -187363961);
            b = this.ggRound(b, c, d, a, words[i + 8], 20, 1163531501);
            a = this.ggRound(a, b, c, d, words[i + 13], 5, -1444681467);
            d = this.ggRound(d, a, b, c, words[i + 2], 9, -51403784);
            c = this.ggRound(c, d, a, b, words[i + 7], 14, 1735328473);
            b = this.ggRound(b, c, d, a, words[i + 12], 20, -1926607734);
            // Third round steps by 3 starting at 5: 5, 8, 11, 14, 1, and so on.
            a = this.hhRound(a, b, c, d, words[i + 5], 4, -378558);
            d = this.hhRound(d, a, b, c, words[i + 8], 11, -2022574463);
            c = this.hhRound(c, d, a, b, words[i + 11], 16, 1839030562);
            b = this.hhRound(b, c, d, a, words[i + 14], 23, -35309556);
            a = this.hhRound(a, b, c, d, words[i + 1], 4, -1530992060);
            d = this.hhRound(d, a, b, c, words[i + 4], 11, 1272893353);
            c = this.hhRound(c, d, a, b, words[i + 7], 16, -155497632);
            b = this.hhRound(b, c, d, a, words[i + 10], 23, -1094730640);
            a = this.hhRound(a, b, c, d, words[i + 13], 4, 681279174);
            d = this.hhRound(d, a, b, c, words[i + 0], 11, -358537222);
            c = this.hhRound(c, d, a, b, words[i + 3], 16, -722521979);
            b = this.hhRound(b, c, d, a, words[i + 6], 23, 76029189);
            a = this.hhRound(a, b, c, d, words[i + 9], 4, -640364487);
            d = this.hhRound(d, a, b, c, words[i + 12], 11, -421815835);
            c = this.hhRound(c, d, a, b, words[i + 15], 16, 530742520);
            b = this.hhRound(b, c, d, a, words[i + 2], 23, -995338651);
            // Fourth round steps by 7 starting at 0: 0, 7, 14, 5, 12, and so on.
            a = this.iiRound(a, b, c, d, words[i + 0], 6, -198630844);
            d = this.iiRound(d, a, b, c, words[i + 7], 10, 1126891415);
            c = this.iiRound(c, d, a, b, words[i + 14], 15, -1416354905);
            b = this.iiRound(b, c, d, a, words[i + 5], 21, -57434055);
            a = this.iiRound(a, b, c, d, words[i + 12], 6, 1700485571);
            d = this.iiRound(d, a, b, c, words[i + 3], 10, -1894986606);
            c = this.iiRound(c, d, a, b, words[i + 10], 15, -1051523);
            b = this.iiRound(b, c, d, a, words[i + 1], 21, -2054922799);
            a = this.iiRound(a, b, c, d, words[i + 8], 6, 1873313359);
            d = this.iiRound(d, a, b, c, words[i + 15], 10, -30611744);
            c = this.iiRound(c, d, a, b, words[i + 6], 15, -1560198380);
            b = this.iiRound(b, c, d, a, words[i + 13], 21, 1309151649);
            a = this.iiRound(a, b, c, d, words[i + 4], 6, -145523070);
            d = this.iiRound(d, a, b, c, words[i + 11], 10, -1120210379);
            c = this.iiRound(c, d, a, b, words[i + 2], 15, 718787259);
            b = this.iiRound(b, c, d, a, words[i + 9], 21, -343485551);
            // The block's result is added to the values saved before it, with 32-bit wraparound.
            hashA = this.safeAdd(a, origA);
            hashB = this.safeAdd(b, origB);
            hashC = this.safeAdd(c, origC);
            hashD = this.safeAdd(d, origD);
        }
        return new StringBuffer(String.valueOf(this.toHex(hashA))).append(this.toHex(hashB)).append(this.toHex(hashC)).append(this.toHex(hashD)).toString();
    }

    private String toHex(int num) {
        String hex = "";
        // Emits the low byte first, high nibble then low nibble of each byte, so 0x12345678
        // becomes "78563412".
        for (int i = 0; i <= 3; i++) {
            hex = new StringBuffer(String.valueOf(hex)).append(this.hexDigits.charAt(num >> i * 8 + 4 & 15)).append(this.hexDigits.charAt(num >> i * 8 & 15)).toString();
        }
        return hex;
    }

    private int[] toWords(String string) {
        int i;
        // Blocks of 64 bytes needed for the characters, one 0x80 marker byte and the 8-byte
        // length: a 3-character string gives (11 >> 6) + 1 = 1 block, a 56-character one gives (64
        // >> 6) + 1 = 2.
        int blocks = (string.length() + 8 >> 6) + 1;
        int[] words = new int[blocks * 16];
        for (i = 0; i < blocks * 16; i++) {
            words[i] = 0;
        }
        for (i = 0; i < string.length(); i++) {
            // Packs the character codes little-endian, four per word: character i is shifted left
            // by 8 * (i % 4) and ORed into word i / 4.
            words[i >> 2] |= string.charAt(i) << i % 4 * 8;
        }
        // After the loop i equals the length, so the 0x80 marker lands in the byte right after the
        // last character; for an empty string it is byte 0 of word 0.
        words[i >> 2] |= 128 << i % 4 * 8;
        // The bit length goes into the second-to-last word of the final block; the last word, the
        // high half of a 64-bit length, stays zero.
        words[blocks * 16 - 2] = string.length() * 8;
        return words;
    }

    // Adds the low 31 bits and xors in both sign bits
    private int safeAdd(int x, int y) {
        // The low 31-bit parts are added, any carry lands in bit 31, and xoring both sign bits
        // into it yields the same bits as x + y with 32-bit wraparound; e.g. 0x7FFFFFFF and 1 give
        // 0x80000000.
        return ((x & 2147483647) + (y & 2147483647)) ^ (x & -2147483648) ^ (y & -2147483648);
    }

    private int rotateLeft(int num, int cnt) {
        // The unsigned shift brings the high bits in without sign extension; every shift amount
        // used here lies between 4 and 23.
        return num << cnt | num >>> 32 - cnt;
    }

    private int md5Op(int f, int a, int b, int x, int s, int t) {
        // Computes b + rotateLeft(a + f + x + t, s), all sums wrapping at 32 bits; f is the
        // round's mixing function of b, c and d.
        return this.safeAdd(this.rotateLeft(this.safeAdd(this.safeAdd(a, f), this.safeAdd(x, t)), s), b);
    }

    private int ffRound(int a, int b, int c, int d, int x, int s, int t) {
        // Round 1 mix takes each bit from c where b is 1 and from d where b is 0.
        return this.md5Op(b & c | ~b & d, a, b, x, s, t);
    }

    private int ggRound(int a, int b, int c, int d, int x, int s, int t) {
        // Round 2 mix takes each bit from b where d is 1 and from c where d is 0.
        return this.md5Op(b & d | c & ~d, a, b, x, s, t);
    }

    private int hhRound(int a, int b, int c, int d, int x, int s, int t) {
        // Round 3 mix is the bitwise parity of b, c and d.
        return this.md5Op(b ^ c ^ d, a, b, x, s, t);
    }

    private int iiRound(int a, int b, int c, int d, int x, int s, int t) {
        return this.md5Op(c ^ (b | ~d), a, b, x, s, t);
    }
}
