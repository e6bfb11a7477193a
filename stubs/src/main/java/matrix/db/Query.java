// Stand-in for the eMatrix host API: a query of business objects.
package matrix.db;

import matrix.util.StringList;

public class Query extends SelectQuery {
    public void setBusinessObjectType(String type) {
        this.type = type;
    }

    public QueryIterator getIterator(Context context, StringList selects, short pageSize) throws Exception {
        return new QueryIterator(context.find(BusinessObjectWithSelect.class, type, vault, where));
    }
}
