// Stand-in for the eMatrix host API: iterates what a PathQuery answers.
package matrix.db;

import java.util.List;

public class PathQueryIterator extends SelectIterator<PathWithSelect> {
    PathQueryIterator(List<PathWithSelect> items) {
        super(items);
    }
}
