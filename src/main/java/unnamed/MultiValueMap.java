/*
 * Keeps keys and values in parallel slot arrays and finds them by linear probing from a
 * hash-chosen slot. Each long in metadata packs eight one-byte slot states: EMPTY, DELETED, or the
 * low seven hash bits of a full slot. Those bits let a probe skip most non-matching keys without
 * calling equals.
 */
package unnamed;

import java.util.Arrays;
import java.util.Objects;

/** Open-addressing hash map: one control byte a slot in metadata (below 0x80 full), 0xFF after the last slot. */
public final class MultiValueMap {
    private static final long EMPTY = 0x80, DELETED = 0xFE;
    public long[] metadata;
    public Object[] keys;
    public Object[] values;
    private int size;
    private int used;

    public MultiValueMap() {
        init(7);
    }

    private void init(int capacity) {
        metadata = new long[(capacity + 1) / 8 + 1];
        Arrays.fill(metadata, 0x8080808080808080L);
        setControl(capacity, 0xFF);
        keys = new Object[capacity];
        values = new Object[capacity];
        size = used = 0;
    }

    private static int control(long[] m, int i) {
        // Slot i lives in word i/8 at bit (i%8)*8, so slot 9 is the second byte of word 1.
        return (int) (m[i >> 3] >>> ((i & 7) << 3)) & 0xFF;
    }

    private void setControl(int i, long b) {
        int shift = (i & 7) << 3;
        metadata[i >> 3] = metadata[i >> 3] & ~(0xFFL << shift) | b << shift;
    }

    private static int hash(Object key) {
        int h = Objects.hashCode(key) * 0x9E3779B9;
        return h ^ h >>> 16;
    }

    private int find(Object key) {
        int h = hash(key);
        // The start slot uses the hash bits above the seven kept in the control byte. For example,
        // h 0x385 gives control 5 and start slot 7 % 7 = 0. Probing stops only at EMPTY and passes
        // over DELETED slots.
        for (int i = (h >>> 7) % keys.length; ; i = (i + 1) % keys.length) {
            int c = control(metadata, i);
            if (c == EMPTY) {
                return -1;
            }
            if (c == (h & 0x7F) && Objects.equals(keys[i], key)) {
                return i;
            }
        }
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public Object get(Object key) {
        int i = find(key);
        return i < 0 ? null : values[i];
    }

    public void put(Object key, Object value) {
        int i = find(key);
        if (i < 0) {
            // used also counts slots now marked DELETED, so removals still push toward growth.
            if (used + 1 > keys.length * 7 / 8) {
                long[] m = metadata;
                Object[] k = keys, v = values;
                // If live entries fill at least half the table, capacity grows to 2n+1 (7 to 15).
                // Otherwise a table of the same size is rebuilt, which clears the deletion marks.
                init(size * 2 >= k.length ? k.length * 2 + 1 : k.length);
                for (int j = 0; j < k.length; j++) {
                    if (control(m, j) < 0x80) {
                        put(k[j], v[j]);
                    }
                }
            }
            int h = hash(key);
            i = (h >>> 7) % keys.length;
            while (control(metadata, i) < 0x80) {
                i = (i + 1) % keys.length;
            }
            // Reusing a DELETED slot does not raise used.
            if (control(metadata, i) == EMPTY) {
                used++;
            }
            size++;
            setControl(i, h & 0x7F);
            keys[i] = key;
        }
        values[i] = value;
    }

    public void remove(Object key) {
        int i = find(key);
        if (i >= 0) {
            setControl(i, DELETED);
            keys[i] = values[i] = null;
            size--;
        }
    }
}
