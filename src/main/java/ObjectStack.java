/**
 * Growable last-in stack of objects with no pop. push stores at index size and, when the array is
 * full, extends it by capacity slots: 6 at first, and 10 after clear() resets it. peek returns the
 * top item and throws on an empty stack, since it reads index -1.
 */
public final class ObjectStack {
    private int capacity = 6;
    private Object[] items;
    public int size = 0;

    private void grow() {
        Object[] larger = new Object[items.length + capacity];
        System.arraycopy(items, 0, larger, 0, items.length);
        items = larger;
    }

    public final void clear() {
        capacity = 10;
        items = new Object[capacity];
        size = 0;
    }

    {
        items = new Object[capacity];
    }

    public final Object peek() {
        return items[size - 1];
    }

    public final Object itemAt(int index) {
        return items[index];
    }

    public final void push(Object item) {
        if (size >= items.length) {
            grow();
        }
        items[size++] = item;
    }
}
