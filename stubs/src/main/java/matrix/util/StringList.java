// Stand-in for the eMatrix host API (matrix.util.StringList): a plain list of strings.
package matrix.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {
    public String getElement(int index) {
        return get(index);
    }
}
