// Stand-in for the eMatrix host API: what the queries share. A query answers the objects of the
// data file of its kind and type, in the vault set (any vault when none is set), that match its
// where expression (all of them when it is empty), in the file's order.
package matrix.db;

abstract class SelectQuery {
    String type;
    String vault;
    String where = "";

    public void setVaultPattern(String vault) {
        this.vault = vault;
    }

    public void setWhereExpression(String where) {
        this.where = where;
    }
}
