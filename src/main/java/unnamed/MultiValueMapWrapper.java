/*
 * Wraps a multi-value map in which each key holds either a single value or an ObjectList of
 * values. Helpers pop the most recent value stored under the null key and flatten every stored
 * value into one list. Equality, hashing and the string form all delegate to the wrapped map.
 */
package unnamed;

import java.util.NoSuchElementException;

import kotlin.collections.ArraysKt;

public final class MultiValueMapWrapper {
    public final MultiValueMap map;

    public MultiValueMapWrapper(MultiValueMap multiValueMap) {
        this.map = multiValueMap;
    }

    /**
     * Pops the most recent value for the null key. A plain value is removed and returned. For a
     * list, the last element is removed; the entry is dropped when the list becomes empty and
     * collapsed back to a plain value when one element remains. Example: [a, b] leaves a stored
     * alone and returns b.
     */
    public static final Object removeLast(MultiValueMap map) {
        Object stored = map.get(null);
        if (stored == null) {
            return null;
        }
        if (!(stored instanceof ObjectList)) {
            map.remove(null);
            return stored;
        }
        ObjectList mutableObjectList = (ObjectList) stored;
        if (mutableObjectList.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        int i = mutableObjectList.size - 1;
        Object last = mutableObjectList.get(i);
        mutableObjectList.removeAt(i);
        // A null element fails here with a NullPointerException.
        last.getClass();
        if (mutableObjectList.isEmpty()) {
            map.remove(null);
        }
        if (mutableObjectList.size == 1) {
            map.put(null, mutableObjectList.first());
        }
        return last;
    }

    /**
     * Collects every value in the map into one list, appending list entries element by element and
     * single values as they are; an empty map returns a shared empty list.
     */
    public static final ObjectList flatten(MultiValueMap map) {
        if (map.isEmpty()) {
            return Lists.EMPTY;
        }
        ObjectList combined = new ObjectList();
        Object[] values = map.values;
        long[] metadata = map.metadata;
        // Walks the metadata one 64-bit word at a time, each word covering eight slot bytes; i
        // runs from 0 through metadata.length - 2.
        int length = metadata.length - 2;
        if (0 <= length) {
            int i = 0;
            while (true) {
                long word = metadata[i];
                if ((((~word) << 7) & word & -9187201950435737472L) != -9187201950435737472L) {
                    // For i below length, ~(i - length) is non-negative, so slotCount is 8; at i
                    // == length it is ~0 = -1, which shifts to 1 and gives 7.
                    int slotCount = 8 - ((~(i - length)) >>> 31);
                    for (int slot = 0; slot < slotCount; slot++) {
                        // A low byte under 128 marks a live slot, whose value sits at index i * 8
                        // + slot.
                        if ((255 & word) < 128) {
                            Object value = values[(i << 3) + slot];
                            if (value instanceof ObjectList) {
                                ObjectList mutableObjectList = (ObjectList) value;
                                if (!mutableObjectList.isEmpty()) {
                                    int newSize = combined.size + mutableObjectList.size;
                                    Object[] content = combined.content;
                                    // The backing array grows only when the combined size would
                                    // exceed it; the list's used range is then bulk-copied after
                                    // the current end.
                                    if (content.length < newSize) {
                                        combined.resizeStorage(newSize, content);
                                    }
                                    ArraysKt.copyInto(mutableObjectList.content, combined.content, combined.size, 0, mutableObjectList.size);
                                    combined.size += mutableObjectList.size;
                                }
                            } else {
                                value.getClass();
                                combined.add(value);
                            }
                        }
                        // Shifts the next slot's byte into the low position.
                        word >>= 8;
                    }
                    // Fewer than eight scanned slots means this was the final word, so the scan
                    // stops.
                    if (slotCount != 8) {
                        break;
                    }
                }
                if (i == length) {
                    break;
                }
                i++;
            }
        }
        return combined;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        return (obj instanceof MultiValueMapWrapper) && this.map.equals(((MultiValueMapWrapper) obj).map);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return this.map.hashCode();
    }

    @Override // java.lang.Object
    public final String toString() {
        StringBuilder sb = new StringBuilder("MultiValueMap(map=");
        sb.append(this.map);
        sb.append(")");
        return sb.toString();
    }
}
