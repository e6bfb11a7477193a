// Stand-in for the eMatrix host API: runs the one MQL form the repair tool sends,
// "query connection type T where 'EXPR' select S1 S2 ...;", and prints each matching connection
// as a header line then one "S = value" line per selectable it has.
package com.matrixone.apps.domain.util;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

public class MqlUtil {
    private static final Pattern QUERY_CONNECTION =
            Pattern.compile("\\s*query\\s+connection\\s+type\\s+(\\S+)\\s+where\\s+'(.*)'\\s+select\\s+(.+?)\\s*;\\s*");

    public static String mqlCommand(Context context, boolean isMql, String command, boolean isJPO) throws Exception {
        Matcher matcher = QUERY_CONNECTION.matcher(command);
        if (!matcher.matches()) {
            throw new Exception("MQL command not known to the stand-in: " + command);
        }
        RelationshipQuery query = new RelationshipQuery();
        query.setRelationshipType(matcher.group(1));
        query.setWhereExpression(matcher.group(2));
        StringList selects = new StringList();
        selects.addAll(Arrays.asList(matcher.group(3).split("\\s+")));
        RelationshipQueryIterator connections = query.getIterator(context, selects, (short) 0);
        StringBuilder output = new StringBuilder();
        while (connections.hasNext()) {
            RelationshipWithSelect connection = connections.next();
            output.append("relationship ").append(matcher.group(1)).append('\n');
            for (String select : selects) {
                String value = connection.getSelectData(select);
                if (value != null) {
                    output.append("    ").append(select).append(" = ").append(value).append('\n');
                }
            }
        }
        connections.close();
        return output.toString();
    }
}
