// Stand-in for the eMatrix host API: a connection answered by a RelationshipQuery.
package matrix.db;

public class RelationshipWithSelect extends SelectData {
    RelationshipWithSelect(String type, String vault) {
        super(type, vault);
    }
}
