// Stand-in for the eMatrix host API: a path answered by a PathQuery; its element.* selectables
// hold one value per element, in element order.
package matrix.db;

import matrix.util.StringList;

public class PathWithSelect extends SelectData {
    PathWithSelect(String type, String vault) {
        super(type, vault);
    }

    public StringList getSelectDataList(String select) {
        return values.getOrDefault(select, new StringList());
    }
}
