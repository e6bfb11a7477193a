// Stand-in for the eMatrix host API: a business object answered by a Query.
package matrix.db;

public class BusinessObjectWithSelect extends SelectData {
    BusinessObjectWithSelect(String type, String vault) {
        super(type, vault);
    }
}
