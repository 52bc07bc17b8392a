/*
 * Stand-in for the edu.cornell.gdiac course library, which no registry serves,
 * written from this project's calls alone.
 */
package edu.cornell.gdiac.util;

import java.util.ArrayList;
import java.util.Iterator;

/** A list whose entries can remove themselves while it is being iterated. */
public class PooledList<E> implements Iterable<E> {
    private final ArrayList<Entry> entries = new ArrayList<>();

    /** One element of the list, able to remove itself from it. */
    public class Entry {
        private final E value;

        Entry(E value) {
            this.value = value;
        }

        public E getValue() {
            return value;
        }

        /** Removes this entry's value from the list. */
        public void remove() {
            entries.remove(this);
        }
    }

    public boolean add(E value) {
        return entries.add(new Entry(value));
    }

    public void clear() {
        entries.clear();
    }

    /** Iterates over a snapshot of the entries, so that an entry may remove itself meanwhile. */
    public Iterator<Entry> entryIterator() {
        return new ArrayList<>(entries).iterator();
    }

    @Override
    public Iterator<E> iterator() {
        ArrayList<E> values = new ArrayList<>(entries.size());
        for (Entry entry : entries) {
            values.add(entry.value);
        }
        return values.iterator();
    }
}
