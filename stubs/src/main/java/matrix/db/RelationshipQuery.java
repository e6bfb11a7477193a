// Stand-in for the eMatrix host API: a query of connections.
package matrix.db;

import matrix.util.StringList;

public class RelationshipQuery extends SelectQuery {
    public void setRelationshipType(String type) {
        this.type = type;
    }

    public RelationshipQueryIterator getIterator(Context context, StringList selects, short pageSize) throws Exception {
        return new RelationshipQueryIterator(context.find(RelationshipWithSelect.class, type, vault, where));
    }
}
