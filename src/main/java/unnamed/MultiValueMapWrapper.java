package unnamed;

public final class MultiValueMapWrapper {
    public final MultiValueMap map;

    public MultiValueMapWrapper(MultiValueMap multiValueMap) {
        this.map = multiValueMap;
    }

    /**
     * A key maps to either a single value or a list; removing the last value changes which form is
     * stored.
     */
    public static final Object removeLast(MultiValueMap map) {
        Object g = map.get(null);
        if (g == null) {
            return null;
        }
        // A single value is removed along with its key.
        if (!(g instanceof ObjectList)) {
            map.remove(null);
            return g;
        }
        ObjectList mutableObjectList = (ObjectList) g;
        if (mutableObjectList.isEmpty()) {
            Failures.noElement("List is empty.");
            return null;
        }
        int i = mutableObjectList.size - 1;
        Object e = mutableObjectList.get(i);
        mutableObjectList.removeAt(i);
        e.getClass();
        if (mutableObjectList.isEmpty()) {
            map.remove(null);
        }
        // Collapses back to a single value: a list [a, b] loses b and the key then holds a
        // directly.
        if (mutableObjectList.size == 1) {
            map.put(null, mutableObjectList.first());
        }
        return e;
    }

    /**
     * Puts single values and list contents into one list, in storage order.
     */
    public static final ObjectList flatten(MultiValueMap map) {
        if (map.isEmpty()) {
            ObjectList empty = Lists.EMPTY;
            empty.getClass();
            return empty;
        }
        ObjectList combined = new ObjectList();
        Object[] values = map.values;
        long[] jArr = map.metadata;
        int length = jArr.length - 2;
        if (0 <= length) {
            int i = 0;
            while (true) {
                long j = jArr[i];
                // Words that fail this test are skipped without checking their bytes.
                if ((((~j) << 7) & j & -9187201950435737472L) != -9187201950435737472L) {
                    // Gives 8 for every word except the last one scanned, which gets 7.
                    int i2 = 8 - ((~(i - length)) >>> 31);
                    for (int i3 = 0; i3 < i2; i3++) {
                        // Each byte of the word covers one slot; a value below 128 means the slot
                        // at (i * 8 + byte) holds an entry.
                        if ((255 & j) < 128) {
                            Object obj = values[(i << 3) + i3];
                            if (obj instanceof ObjectList) {
                                ObjectList mutableObjectList = (ObjectList) obj;
                                if (!mutableObjectList.isEmpty()) {
                                    int i4 = combined.size + mutableObjectList.size;
                                    Object[] objArr = combined.content;
                                    if (objArr.length < i4) {
                                        combined.resizeStorage(i4, objArr);
                                    }
                                    ArrayUtils.copyInto(combined.size, 0, mutableObjectList.size, mutableObjectList.content, combined.content);
                                    combined.size += mutableObjectList.size;
                                }
                            } else {
                                obj.getClass();
                                combined.add(obj);
                            }
                        }
                        j >>= 8;
                    }
                    if (i2 != 8) {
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
