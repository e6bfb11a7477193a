// Stand-in for the eMatrix host API: a query of paths; "element.physicalid==X" matches a path
// when one of its elements has that physical id.
package matrix.db;

import matrix.util.StringList;

public class PathQuery extends SelectQuery {
    public void setPathType(String type) {
        this.type = type;
    }

    public PathQueryIterator getIterator(Context context, StringList selects, short pageSize, Object unused) throws Exception {
        return new PathQueryIterator(context.find(PathWithSelect.class, type, vault, where));
    }
}
