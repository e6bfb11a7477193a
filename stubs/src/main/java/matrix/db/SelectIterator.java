// Stand-in for the eMatrix host API: the iteration shared by the query iterators.
package matrix.db;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

abstract class SelectIterator<T> {
    private Iterator<T> items;

    SelectIterator(List<T> items) {
        this.items = items.iterator();
    }

    public boolean hasNext() {
        return items.hasNext();
    }

    public T next() {
        return items.next();
    }

    /** Ends the iteration; closing again is harmless. */
    public void close() {
        items = Collections.emptyIterator();
    }
}
