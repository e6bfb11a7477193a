// Stand-in for the eMatrix host API: where expressions of the form SEL == value (value in '...',
// "..." or bare) joined by and/or, with parentheses. A comparison holds when one of the object's
// values of SEL equals the value. A malformed expression throws.
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.StringList;

/**
 * Parses only == comparisons joined by and/or with parentheses; MQL where clauses also take
 * operators such as !=, ~~, < and >, which make this stub throw the expression as malformed.
 */
final class Where {
    private static final Pattern TOKEN = Pattern.compile("\\G\\s*('[^']*'|\"[^\"]*\"|==|\\(|\\)|[^\\s()=]+)");

    private final String expression;
    private final List<String> tokens = new ArrayList<>();
    private int position;

    private Where(String expression) {
        this.expression = expression;
    }

    static Predicate<SelectData> parse(String expression) throws Exception {
        Where where = new Where(expression);
        Matcher matcher = TOKEN.matcher(where.expression);
        int end = 0;
        while (matcher.find()) {
            where.tokens.add(matcher.group(1));
            end = matcher.end();
        }
        if (!where.expression.substring(end).isBlank()) {
            throw where.error();
        }
        if (where.tokens.isEmpty()) {
            return item -> true;
        }
        Predicate<SelectData> predicate = where.or();
        if (where.position < where.tokens.size()) {
            throw where.error();
        }
        return predicate;
    }

    private Predicate<SelectData> or() throws Exception {
        Predicate<SelectData> predicate = and();
        while (accept("or")) {
            predicate = predicate.or(and());
        }
        return predicate;
    }

    private Predicate<SelectData> and() throws Exception {
        Predicate<SelectData> predicate = comparison();
        while (accept("and")) {
            predicate = predicate.and(comparison());
        }
        return predicate;
    }

    private Predicate<SelectData> comparison() throws Exception {
        if (accept("(")) {
            Predicate<SelectData> predicate = or();
            if (!accept(")")) {
                throw error();
            }
            return predicate;
        }
        String select = operand();
        if (!accept("==")) {
            throw error();
        }
        String value = operand().replaceAll("^(['\"])(.*)\\1$", "$2");
        return item -> item.values.getOrDefault(select, new StringList()).contains(value);
    }

    private String operand() throws Exception {
        if (position == tokens.size() || tokens.get(position).matches("(?i)==|\\(|\\)|and|or")) {
            throw error();
        }
        return tokens.get(position++);
    }

    private boolean accept(String token) {
        if (position < tokens.size() && tokens.get(position).equalsIgnoreCase(token)) {
            position++;
            return true;
        }
        return false;
    }

    private Exception error() {
        return new Exception("malformed where expression: " + expression);
    }
}
