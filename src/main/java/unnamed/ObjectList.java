/*
 * Keeps elements in a public array that starts at capacity 16, with size counting the used prefix.
 * get and removeAt check the index against size, not against capacity.
 */
package unnamed;

import java.util.Arrays;
import java.util.NoSuchElementException;

/** Growable list of objects backed by an array. */
public final class ObjectList {
    public Object[] content = new Object[16];
    public int size;

    public boolean isEmpty() {
        return size == 0;
    }

    public Object get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index " + index + ", size " + size);
        }
        return content[index];
    }

    public Object first() {
        if (size == 0) {
            throw new NoSuchElementException("ObjectList is empty.");
        }
        return content[0];
    }

    public void add(Object element) {
        if (size == content.length) {
            resizeStorage(size + 1, content);
        }
        content[size++] = element;
    }

    public void removeAt(int index) {
        get(index);
        System.arraycopy(content, index + 1, content, index, size - index - 1);
        content[--size] = null;
    }

    public void resizeStorage(int capacity, Object[] old) {
        // Growth is at least half again: a full 16-slot array becomes 24.
        content = Arrays.copyOf(old, Math.max(capacity, old.length * 3 / 2));
    }
}
