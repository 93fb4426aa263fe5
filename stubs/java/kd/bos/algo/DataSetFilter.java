// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Parses a DataSet.filter expression once into a row predicate. SQL-like: a comparison with a
// null side is false; an empty "in ()" matches nothing, so "not in ()" keeps every non-null value.
class DataSetFilter {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:('(?:[^']|'')*')|(\\d+(?:\\.\\d+)?)|([A-Za-z_][A-Za-z0-9_.]*)|(<>|!=|>=|<=|==|[=<>(),-]))");
    private final String expr;
    private final RowMeta meta;
    private final List<Object> tokens = new ArrayList<>();
    private final Predicate<Object[]> predicate;
    private int pos;

    DataSetFilter(String expr, RowMeta meta) {
        this.expr = expr;
        this.meta = meta;
        Matcher m = TOKEN.matcher(expr);
        int end = 0;
        while (end < expr.length() && m.find(end) && m.start() == end) {
            if (m.group(1) != null) {
                tokens.add(new StringBuilder(m.group(1).substring(1, m.group(1).length() - 1).replace("''", "'")));
            } else if (m.group(2) != null) {
                tokens.add(new BigDecimal(m.group(2)));
            } else {
                tokens.add(m.group(3) != null ? m.group(3) : m.group(4));
            }
            end = m.end();
        }
        if (expr.substring(end).trim().length() > 0) {
            throw error("unexpected text");
        }
        predicate = or();
        if (pos < tokens.size()) {
            throw error("unexpected " + tokens.get(pos));
        }
    }

    boolean test(Object[] row) {
        return predicate.test(row);
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException(what + " in filter: " + expr);
    }

    // String tokens are words and symbols; literals are StringBuilder (text) and BigDecimal.
    private boolean accept(String word) {
        Object t = pos < tokens.size() ? tokens.get(pos) : null;
        if (t instanceof String && ((String) t).equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw error("expected " + word);
        }
    }

    private Predicate<Object[]> or() {
        Predicate<Object[]> p = and();
        while (accept("or")) {
            p = p.or(and());
        }
        return p;
    }

    private Predicate<Object[]> and() {
        Predicate<Object[]> p = not();
        while (accept("and")) {
            p = p.and(not());
        }
        return p;
    }

    private Predicate<Object[]> not() {
        if (accept("not")) {
            return not().negate();
        }
        if (accept("(")) {
            Predicate<Object[]> p = or();
            expect(")");
            return p;
        }
        return comparison();
    }

    private Predicate<Object[]> comparison() {
        Function<Object[], Object> left = operand();
        if (accept("is")) {
            boolean negate = accept("not");
            expect("null");
            return r -> (left.apply(r) == null) != negate;
        }
        boolean negate = accept("not");
        if (accept("in")) {
            expect("(");
            List<Function<Object[], Object>> list = new ArrayList<>();
            while (!accept(")")) {
                list.add(operand());
                if (!accept(",")) {
                    expect(")");
                    break;
                }
            }
            return r -> {
                Object v = left.apply(r);
                if (v == null) {
                    return false;
                }
                for (Function<Object[], Object> item : list) {
                    Object w = item.apply(r);
                    if (w != null && compare(v, w) == 0) {
                        return !negate;
                    }
                }
                return negate;
            };
        }
        if (accept("like")) {
            Function<Object[], Object> pattern = operand();
            return r -> {
                Object v = left.apply(r);
                Object p = pattern.apply(r);
                return v != null && p != null && like(v.toString(), p.toString()) != negate;
            };
        }
        if (negate) {
            throw error("expected in or like after not");
        }
        String op = pos < tokens.size() && tokens.get(pos) instanceof String ? (String) tokens.get(pos++) : "";
        if (!op.matches("=|==|!=|<>|<|>|<=|>=")) {
            throw error("expected a comparison");
        }
        Function<Object[], Object> right = operand();
        return r -> {
            Object a = left.apply(r);
            Object b = right.apply(r);
            if (a == null || b == null) {
                return false;
            }
            int c = compare(a, b);
            switch (op) {
                case "<": return c < 0;
                case ">": return c > 0;
                case "<=": return c <= 0;
                case ">=": return c >= 0;
                case "!=": case "<>": return c != 0;
                default: return c == 0;
            }
        };
    }

    private Function<Object[], Object> operand() {
        Object t = pos < tokens.size() ? tokens.get(pos++) : null;
        if (t instanceof StringBuilder) {
            String s = t.toString();
            return r -> s;
        } else if (t instanceof BigDecimal) {
            return r -> t;
        } else if ("-".equals(t) && pos < tokens.size() && tokens.get(pos) instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) tokens.get(pos++)).negate();
            return r -> d;
        } else if ("null".equalsIgnoreCase((String) t)) {
            return r -> null;
        } else if ("true".equalsIgnoreCase((String) t) || "false".equalsIgnoreCase((String) t)) {
            Boolean b = Boolean.valueOf((String) t);
            return r -> b;
        } else if (t != null && ((String) t).matches("[A-Za-z_].*")) {
            int i = meta.indexOf((String) t);
            return r -> r[i];
        }
        throw error("expected a value but got " + t);
    }

    // Numbers (and booleans as 1/0) compare by value when both sides read as numbers, dates by
    // time, everything else as text.
    private static int compare(Object a, Object b) {
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || a instanceof Boolean || b instanceof Number || b instanceof Boolean)) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean like(String value, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(value).matches();
    }
}
