// Stand-in for the eMatrix host API: a session on a store of business objects, connections and
// paths loaded from the text of a data file (format in the README). Frame contexts share the store.
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import matrix.util.StringList;

/**
 * Frame contexts share one in-memory list loaded from the data file, and the name given to
 * getFrameContext is ignored; start, abort and shutdown only set a flag, ignoring the update
 * argument and beginning or ending no database transaction, unlike eMatrix, where abort undoes the
 * transaction's changes.
 */
public class Context {
    private final List<SelectData> data;
    private boolean transactionActive;

    public Context(String dataFileText) throws Exception {
        this(new ArrayList<>());
        SelectData current = null;
        String[] lines = dataFileText.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            String[] header = line.split("\\s+");
            int equals = line.indexOf('=');
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            } else if (equals < 0 && header.length == 3 && header[0].matches("bus|rel|path")) {
                current = switch (header[0]) {
                    case "bus" -> new BusinessObjectWithSelect(header[1], header[2]);
                    case "rel" -> new RelationshipWithSelect(header[1], header[2]);
                    default -> new PathWithSelect(header[1], header[2]);
                };
                data.add(current);
            } else if (equals > 0 && current != null) {
                current.values.computeIfAbsent(line.substring(0, equals).trim(), k -> new StringList())
                        .add(line.substring(equals + 1).trim());
            } else {
                throw new Exception("data line " + (i + 1) + " is neither a header nor 'select = value': " + line);
            }
        }
    }

    private Context(List<SelectData> data) {
        this.data = data;
    }

    public Context getFrameContext(String name) {
        return new Context(data);
    }

    public void start(boolean update) {
        transactionActive = true;
    }

    public void abort() {
        transactionActive = false;
    }

    public void shutdown() {
        transactionActive = false;
    }

    public boolean isTransactionActive() {
        return transactionActive;
    }

    <T extends SelectData> List<T> find(Class<T> kind, String type, String vault, String where) throws Exception {
        Predicate<SelectData> matches = Where.parse(where);
        List<T> found = new ArrayList<>();
        for (SelectData item : data) {
            if (kind.isInstance(item) && item.type.equals(type) && (vault == null || item.vault.equals(vault))
                    && matches.test(item)) {
                found.add(kind.cast(item));
            }
        }
        return found;
    }
}
