// Stand-in for the eMatrix host API: iterates what a Query answers.
package matrix.db;

import java.util.List;

public class QueryIterator extends SelectIterator<BusinessObjectWithSelect> {
    QueryIterator(List<BusinessObjectWithSelect> items) {
        super(items);
    }
}
