// Stand-in for the eMatrix host API: iterates what a RelationshipQuery answers.
package matrix.db;

import java.util.List;

public class RelationshipQueryIterator extends SelectIterator<RelationshipWithSelect> {
    RelationshipQueryIterator(List<RelationshipWithSelect> items) {
        super(items);
    }
}
