// Stand-in for the eMatrix host API: one business object, connection or path of the data file,
// with its type, vault and selectable values (a selectable given several times keeps all values).
package matrix.db;

import java.util.LinkedHashMap;
import java.util.Map;

import matrix.util.StringList;

abstract class SelectData {
    final String type;
    final String vault;
    final Map<String, StringList> values = new LinkedHashMap<>();

    SelectData(String type, String vault) {
        this.type = type;
        this.vault = vault;
    }

    /** The first value of the selectable, or null when the object lacks it. */
    public String getSelectData(String select) {
        StringList list = values.get(select);
        return list == null ? null : list.getElement(0);
    }
}
