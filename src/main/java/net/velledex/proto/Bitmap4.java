/*
 * Holds a set of NFSv4 attribute ids as an immutable array of 32-bit words and converts it to and
 * from its XDR form. Every factory, set operation and decode passes its result through trim, so
 * the word array never ends in a zero word; equals, hashCode, isEmpty and encode all rely on that.
 * Set operations read the other operand through wordAt, which treats words past its end as zero,
 * so bitmaps of different lengths combine without padding.
 */
package net.velledex.proto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * A bitmap4: a set of NFSv4 attribute ids. Attribute id n lives in bit (n mod 32) of word
 * (n / 32); words are 32 bits on the wire.
 *
 * <p>Immutable. Trailing zero words are trimmed so two bitmaps naming the same ids are equal and
 * hash equally.
 */
public final class Bitmap4 {

    public static final Bitmap4 EMPTY = new Bitmap4(new int[0]);

    /** The most words {@link #decode} accepts. */
    private static final int MAX_WORDS = 8;

    private final int[] words;

    private Bitmap4(int[] words) {
        this.words = words;
    }

    public static Bitmap4 of(int... attrIds) {
        if (attrIds.length == 0) {
            return EMPTY;
        }
        int max = 0;
        for (int id : attrIds) {
            if (id < 0) {
                throw new IllegalArgumentException("negative attribute id " + id);
            }
            max = Math.max(max, id);
        }
        // The array is sized by the largest id: for of(3, 40), 40 >>> 5 is 1, so there are two
        // words, and id 3 sets bit 3 of word 0 (value 8) while id 40 sets bit 8 of word 1 (value
        // 256).
        int[] w = new int[(max >>> 5) + 1];
        for (int id : attrIds) {
            w[id >>> 5] |= 1 << (id & 31);
        }
        return new Bitmap4(trim(w));
    }

    public boolean isSet(int attrId) {
        if (attrId < 0) {
            return false;
        }
        int word = attrId >>> 5;
        return word < words.length && (words[word] & (1 << (attrId & 31))) != 0;
    }

    public Bitmap4 with(int attrId) {
        if (isSet(attrId)) {
            return this;
        }
        int word = attrId >>> 5;
        // No trim is needed here, because the bit just set lies either in an existing word or in
        // the newly added last word, so the last word stays non-zero.
        int[] w = words.length > word ? words.clone() : Arrays.copyOf(words, word + 1);
        w[word] |= 1 << (attrId & 31);
        return new Bitmap4(w);
    }

    public Bitmap4 without(int attrId) {
        if (!isSet(attrId)) {
            return this;
        }
        int[] w = words.clone();
        w[attrId >>> 5] &= ~(1 << (attrId & 31));
        return new Bitmap4(trim(w));
    }

    /** This minus other: the attributes set here and not there. */
    public Bitmap4 minus(Bitmap4 other) {
        // The result is never longer than this bitmap, since every bit past its end is already
        // clear.
        int[] w = new int[words.length];
        for (int i = 0; i < words.length; i++) {
            w[i] = words[i] & ~other.wordAt(i);
        }
        return new Bitmap4(trim(w));
    }

    public boolean isSubsetOf(Bitmap4 other) {
        for (int i = 0; i < words.length; i++) {
            // Only this bitmap's words are checked; extra words in other cannot make the subset
            // test fail.
            if ((words[i] & ~other.wordAt(i)) != 0) {
                return false;
            }
        }
        return true;
    }

    public boolean isEmpty() {
        // This holds only because trailing zero words are always trimmed, so any set bit leaves at
        // least one word.
        return words.length == 0;
    }

    public int count() {
        int n = 0;
        for (int w : words) {
            n += Integer.bitCount(w);
        }
        return n;
    }

    public int[] toArray() {
        int[] out = new int[count()];
        int at = 0;
        for (int word = 0; word < words.length; word++) {
            // w &= (w - 1) clears the lowest set bit, so ids come out in ascending order; bit 1 of
            // word 1 yields (1 << 5) + 1 = 33.
            for (int w = words[word]; w != 0; w &= (w - 1)) {
                int bit = Integer.numberOfTrailingZeros(w);
                out[at++] = (word << 5) + bit;
            }
        }
        return out;
    }

    public void forEachSet(IntConsumer action) {
        for (int word = 0; word < words.length; word++) {
            for (int w = words[word]; w != 0; w &= (w - 1)) {
                int bit = Integer.numberOfTrailingZeros(w);
                action.accept((word << 5) + bit);
            }
        }
    }

    // ---------------------------------------------------------------- union and intersection

    /** This OR other: the attributes set in either. */
    public Bitmap4 union(Bitmap4 other) {
        int n = Math.max(words.length, other.words.length);
        int[] w = new int[n];
        for (int i = 0; i < n; i++) {
            w[i] = wordAt(i) | other.wordAt(i);
        }
        return new Bitmap4(trim(w));
    }

    /** This AND other: the attributes both name. */
    public Bitmap4 intersect(Bitmap4 other) {
        // Words past the shorter operand would AND with zero, so the loop stops there.
        int n = Math.min(words.length, other.words.length);
        int[] w = new int[n];
        for (int i = 0; i < n; i++) {
            w[i] = wordAt(i) & other.wordAt(i);
        }
        return new Bitmap4(trim(w));
    }

    public void encode(Xdr x) {
        x.putInt(words.length);
        for (int w : words) {
            x.putInt(w);
        }
    }

    public static Bitmap4 decode(Xdr x) throws XdrException {
        int n = x.countOf(4);
        // With eight words the highest id that can be named is 255.
        if (n > MAX_WORDS) {
            throw new XdrException("bitmap4 has " + n + " words; no NFSv4.1 attribute needs more than "
                    + MAX_WORDS);
        }
        int[] w = new int[n];
        for (int i = 0; i < n; i++) {
            w[i] = x.getInt();
        }
        return new Bitmap4(trim(w));
    }

    private int wordAt(int i) {
        return i < words.length ? words[i] : 0;
    }

    private static int[] trim(int[] w) {
        int n = w.length;
        while (n > 0 && w[n - 1] == 0) {
            n--;
        }
        return n == w.length ? w : Arrays.copyOf(w, n);
    }

    @Override
    public boolean equals(Object o) {
        // Comparing arrays by content works because trimming leaves exactly one word array for
        // each set.
        return o instanceof Bitmap4 b && Arrays.equals(words, b.words);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(words);
    }

    @Override
    public String toString() {
        List<String> names = new ArrayList<>();
        forEachSet(id -> names.add(Nfs4Attr.name(id)));
        return "bitmap4" + names;
    }
}
