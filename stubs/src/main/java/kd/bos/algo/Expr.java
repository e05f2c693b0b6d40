// Stand-in for the host platform's algo engine: the one expression language of select lists, filters,
// added fields, default values and QFilter text.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

public abstract class Expr {

    /** Reads a (possibly dotted) name's value. */
    public abstract Object eval(Function<String, Object> names);

    /** The result type, given the types of the names. */
    public abstract DataType type(Function<String, DataType> names);

    /** Every name the expression reads. */
    public void names(Collection<String> out) {
    }

    /** The plain name this expression is, or null. */
    public String name() {
        return null;
    }

    public boolean test(Function<String, Object> names) {
        return Boolean.TRUE.equals(Values.toBoolean(eval(names)));
    }

    public static Expr parse(String text) {
        return parse(text, new Object[0]);
    }

    /** Parses an expression; each {@code ?} takes the next parameter as a literal. */
    public static Expr parse(String text, Object[] params) {
        Parser p = new Parser(text, params);
        Expr e = p.expr();
        if (p.peek() != null) {
            throw new IllegalArgumentException("Unexpected '" + p.peek() + "' in: " + text);
        }
        return e;
    }

    /** Splits a list at top-level commas. */
    public static List<String> splitList(String text) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                out.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        String last = text.substring(start).trim();
        if (!last.isEmpty() || !out.isEmpty()) {
            out.add(last);
        }
        return out;
    }

    /** A select item split into its expression and its name: {@code expr as alias}, or the expression's own name. */
    public static String[] selectItem(String item) {
        String t = item.trim();
        java.util.regex.Matcher m = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+([\\w.]+)$").matcher(t);
        if (m.matches()) {
            return new String[] {m.group(1), m.group(2)};
        }
        return new String[] {t, t};
    }

    /** Writes a value as a literal of the language. */
    public static String literal(Object v) {
        if (v == null) {
            return "null";
        } else if (v instanceof String || v instanceof Character) {
            return "'" + v.toString().replace("'", "''") + "'";
        } else if (v instanceof Date) {
            return "to_date('" + Values.toStr(v) + "','yyyy-MM-dd HH:mm:ss')";
        } else if (v instanceof Long) {
            return v + "L";
        } else if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return String.valueOf(v);
    }

    // ---------------------------------------------------------------- nodes

    static final class Lit extends Expr {
        final Object value;

        Lit(Object value) {
            this.value = value;
        }

        @Override
        public Object eval(Function<String, Object> names) {
            return value;
        }

        @Override
        public DataType type(Function<String, DataType> names) {
            return DataType.of(value);
        }
    }

    static final class Name extends Expr {
        final String name;

        Name(String name) {
            this.name = name;
        }

        @Override
        public Object eval(Function<String, Object> names) {
            return names.apply(name);
        }

        @Override
        public DataType type(Function<String, DataType> names) {
            return names.apply(name);
        }

        @Override
        public void names(Collection<String> out) {
            out.add(name);
        }

        @Override
        public String name() {
            return name;
        }
    }

    static final class Op extends Expr {
        final String op;
        final Expr[] args;

        Op(String op, Expr... args) {
            this.op = op;
            this.args = args;
        }

        @Override
        public void names(Collection<String> out) {
            for (Expr a : args) {
                if (a != null) {
                    a.names(out);
                }
            }
        }

        /** A whole-number branch type of a case becomes decimal when another branch is decimal. */
        private DataType widen(DataType type, Function<String, DataType> names) {
            for (int i = 1; isInt(type) && i < args.length; i++) {
                boolean branch = i % 2 == 1 || i == args.length - 1;
                if (branch && args[i] != null && args[i].type(names) == DataType.BigDecimalType) {
                    return DataType.BigDecimalType;
                }
            }
            return type;
        }

        @Override
        public DataType type(Function<String, DataType> names) {
            switch (op) {
                case "+":
                case "-":
                case "*":
                case "%": {
                    DataType a = args[0].type(names);
                    DataType b = args.length > 1 ? args[1].type(names) : a;
                    if ("+".equals(op) && (a == DataType.StringType || b == DataType.StringType)) {
                        return DataType.StringType;
                    }
                    if (isInt(a) && isInt(b)) {
                        return a == DataType.LongType || b == DataType.LongType ? DataType.LongType : DataType.IntegerType;
                    }
                    return DataType.BigDecimalType;
                }
                case "/":
                case "round":
                    return DataType.BigDecimalType;
                case "case":
                    for (int i = 1; i < args.length; i += 2) {
                        if (!(args[i] instanceof Lit) || ((Lit) args[i]).value != null) {
                            return widen(args[i].type(names), names);
                        }
                    }
                    return args[args.length - 1] == null ? DataType.StringType : args[args.length - 1].type(names);
                case "date":
                case "to_date":
                    return DataType.DateType;
                case "year":
                case "month":
                case "day":
                    return DataType.IntegerType;
                case "trim":
                case "concat":
                    return DataType.StringType;
                default:
                    return DataType.BooleanType;
            }
        }

        private static boolean isInt(DataType t) {
            return t == DataType.IntegerType || t == DataType.LongType;
        }

        @Override
        public Object eval(Function<String, Object> names) {
            switch (op) {
                case "and":
                    return args[0].test(names) && args[1].test(names);
                case "or":
                    return args[0].test(names) || args[1].test(names);
                case "not":
                    return !args[0].test(names);
                case "isnull":
                    return args[0].eval(names) == null;
                case "case": {
                    for (int i = 0; i + 1 < args.length; i += 2) {
                        if (args[i] != null && args[i].test(names)) {
                            return args[i + 1].eval(names);
                        }
                    }
                    Expr otherwise = args[args.length - 1];
                    return args.length % 2 == 1 && otherwise != null ? otherwise.eval(names) : null;
                }
                case "in": {
                    Object v = args[0].eval(names);
                    for (int i = 1; i < args.length; i++) {
                        Object item = args[i].eval(names);
                        if (item instanceof Collection) {
                            for (Object o : (Collection<?>) item) {
                                if (equal(v, o)) {
                                    return true;
                                }
                            }
                        } else if (item instanceof Object[]) {
                            for (Object o : (Object[]) item) {
                                if (equal(v, o)) {
                                    return true;
                                }
                            }
                        } else if (equal(v, item)) {
                            return true;
                        }
                    }
                    return false;
                }
                default:
                    break;
            }
            Object[] v = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                v[i] = args[i].eval(names);
            }
            switch (op) {
                case "=":
                    return args[1] instanceof Lit && v[1] == null ? v[0] == null : equal(v[0], v[1]);
                case "!=":
                    if (args[1] instanceof Lit && v[1] == null) {
                        return v[0] != null;
                    }
                    return v[0] != null && v[1] != null && !equal(v[0], v[1]);
                case "<":
                    return v[0] != null && v[1] != null && Values.compare(v[0], v[1]) < 0;
                case "<=":
                    return v[0] != null && v[1] != null && Values.compare(v[0], v[1]) <= 0;
                case ">":
                    return v[0] != null && v[1] != null && Values.compare(v[0], v[1]) > 0;
                case ">=":
                    return v[0] != null && v[1] != null && Values.compare(v[0], v[1]) >= 0;
                case "like":
                    return v[0] != null && v[1] != null && like(Values.toStr(v[0]), Values.toStr(v[1]));
                case "neg":
                    return v[0] == null ? null : negate(v[0]);
                case "+":
                case "-":
                case "*":
                case "/":
                case "%":
                    return arith(op, v[0], v[1]);
                case "round":
                    return v[0] == null ? null : Values.toBigDecimal(v[0]).setScale(Values.toInteger(v[1]), RoundingMode.HALF_UP);
                case "year":
                case "month":
                case "day": {
                    Date d = Values.toDate(v[0]);
                    if (d == null) {
                        return null;
                    }
                    Calendar c = Calendar.getInstance();
                    c.setTime(d);
                    return "year".equals(op) ? c.get(Calendar.YEAR)
                        : "month".equals(op) ? c.get(Calendar.MONTH) + 1 : c.get(Calendar.DAY_OF_MONTH);
                }
                case "date": {
                    if (v[0] == null || v[1] == null || v[2] == null) {
                        return null;
                    }
                    Calendar c = Calendar.getInstance();
                    c.clear();
                    c.set(Values.toInteger(v[0]), Values.toInteger(v[1]) - 1, Values.toInteger(v[2]));
                    return c.getTime();
                }
                case "to_date": {
                    if (v[0] == null) {
                        return null;
                    }
                    try {
                        String pattern = v.length > 1 ? Values.toStr(v[1]) : "yyyy-MM-dd";
                        return new java.text.SimpleDateFormat(pattern).parse(Values.toStr(v[0]));
                    } catch (java.text.ParseException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
                case "trim":
                    return v[0] == null ? null : Values.toStr(v[0]).trim();
                case "concat": {
                    StringBuilder sb = new StringBuilder();
                    for (Object o : v) {
                        sb.append(o == null ? "" : Values.toStr(o));
                    }
                    return sb.toString();
                }
                default:
                    throw new IllegalStateException("Unknown operator " + op);
            }
        }

        private static Object negate(Object v) {
            if (v instanceof Integer) {
                return -(Integer) v;
            } else if (v instanceof Long) {
                return -(Long) v;
            }
            return Values.toBigDecimal(v).negate();
        }

        private static Object arith(String op, Object a, Object b) {
            if (a == null || b == null) {
                return null;
            }
            if ("+".equals(op) && (a instanceof String || b instanceof String)) {
                return Values.toStr(a) + Values.toStr(b);
            }
            boolean ints = (a instanceof Integer || a instanceof Long) && (b instanceof Integer || b instanceof Long);
            if (ints && !"/".equals(op)) {
                long x = ((Number) a).longValue();
                long y = ((Number) b).longValue();
                long r = "+".equals(op) ? x + y : "-".equals(op) ? x - y : "*".equals(op) ? x * y : x % y;
                return a instanceof Long || b instanceof Long ? (Object) r : (Object) (int) r;
            }
            BigDecimal x = Values.toBigDecimal(a);
            BigDecimal y = Values.toBigDecimal(b);
            switch (op) {
                case "+":
                    return x.add(y);
                case "-":
                    return x.subtract(y);
                case "*":
                    return x.multiply(y);
                case "%":
                    return x.remainder(y);
                default:
                    return y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL128);
            }
        }

        private static boolean like(String s, String pattern) {
            StringBuilder re = new StringBuilder();
            for (char c : pattern.toCharArray()) {
                re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
            }
            return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
        }
    }

    static boolean equal(Object a, Object b) {
        return a != null && b != null && Values.compare(a, b) == 0;
    }

    // ---------------------------------------------------------------- parser

    static final class Parser {
        private final List<String> tokens = new ArrayList<>();
        private final Object[] params;
        private int pos;
        private int param;

        Parser(String text, Object[] params) {
            this.params = params == null ? new Object[0] : params;
            int i = 0;
            int n = text.length();
            while (i < n) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder("'");
                    i++;
                    while (i < n) {
                        if (text.charAt(i) == '\'' && i + 1 < n && text.charAt(i + 1) == '\'') {
                            sb.append('\'');
                            i += 2;
                        } else if (text.charAt(i) == '\'') {
                            break;
                        } else {
                            sb.append(text.charAt(i++));
                        }
                    }
                    i++;
                    tokens.add(sb.toString());
                } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1))) {
                    int s = i;
                    while (i < n && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                        i++;
                    }
                    if (i < n && (text.charAt(i) == 'L' || text.charAt(i) == 'l')) {
                        i++;
                    }
                    tokens.add(text.substring(s, i));
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    int s = i;
                    while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'
                        || text.charAt(i) == '$' || text.charAt(i) == '.')) {
                        i++;
                    }
                    tokens.add(text.substring(s, i));
                } else if (i + 1 < n && "<=>=!=<>==".contains(text.substring(i, i + 2))
                    && text.substring(i, i + 2).matches("<=|>=|!=|<>|==")) {
                    tokens.add(text.substring(i, i + 2));
                    i += 2;
                } else {
                    tokens.add(String.valueOf(c));
                    i++;
                }
            }
        }

        String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean is(String word) {
            String t = peek();
            return t != null && t.equalsIgnoreCase(word);
        }

        private boolean accept(String word) {
            if (is(word)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String word) {
            if (!accept(word)) {
                throw new IllegalArgumentException("Expected '" + word + "' but found '" + peek() + "' in " + tokens);
            }
        }

        Expr expr() {
            Expr e = and();
            while (accept("or")) {
                e = new Op("or", e, and());
            }
            return e;
        }

        private Expr and() {
            Expr e = not();
            while (accept("and")) {
                e = new Op("and", e, not());
            }
            return e;
        }

        private Expr not() {
            if (accept("not")) {
                return new Op("not", not());
            }
            return compare();
        }

        private Expr compare() {
            Expr left = add();
            String t = peek();
            if (t == null) {
                return left;
            }
            switch (t.toLowerCase(Locale.ROOT)) {
                case "=":
                case "==":
                    pos++;
                    return new Op("=", left, add());
                case "!=":
                case "<>":
                    pos++;
                    return new Op("!=", left, add());
                case "<":
                case "<=":
                case ">":
                case ">=":
                    pos++;
                    return new Op(t, left, add());
                case "is": {
                    pos++;
                    boolean negate = accept("not");
                    expect("null");
                    Expr e = new Op("isnull", left);
                    return negate ? new Op("not", e) : e;
                }
                case "like":
                    pos++;
                    return new Op("like", left, add());
                case "in":
                    pos++;
                    return in(left);
                case "not":
                    if (pos + 1 < tokens.size() && tokens.get(pos + 1).equalsIgnoreCase("in")) {
                        pos += 2;
                        return new Op("not", in(left));
                    }
                    if (pos + 1 < tokens.size() && tokens.get(pos + 1).equalsIgnoreCase("like")) {
                        pos += 2;
                        return new Op("not", new Op("like", left, add()));
                    }
                    return left;
                default:
                    return left;
            }
        }

        private Expr in(Expr left) {
            List<Expr> items = new ArrayList<>();
            items.add(left);
            if (accept("(")) {
                if (!is(")")) {
                    do {
                        items.add(add());
                    } while (accept(","));
                }
                expect(")");
            } else {
                items.add(primary());
            }
            return new Op("in", items.toArray(new Expr[0]));
        }

        private Expr add() {
            Expr e = mul();
            while (is("+") || is("-")) {
                String op = tokens.get(pos++);
                e = new Op(op, e, mul());
            }
            return e;
        }

        private Expr mul() {
            Expr e = unary();
            while (is("*") || is("/") || is("%")) {
                String op = tokens.get(pos++);
                e = new Op(op, e, unary());
            }
            return e;
        }

        private Expr unary() {
            if (accept("-")) {
                return new Op("neg", unary());
            }
            accept("+");
            return primary();
        }

        private Expr primary() {
            String t = peek();
            if (t == null) {
                throw new IllegalArgumentException("Unexpected end of expression " + tokens);
            }
            pos++;
            if (t.equals("(")) {
                Expr e = expr();
                expect(")");
                return e;
            }
            if (t.equals("?")) {
                return new Lit(params[param++]);
            }
            if (t.startsWith("'")) {
                return new Lit(t.substring(1));
            }
            char c = t.charAt(0);
            if (Character.isDigit(c) || c == '.') {
                if (t.endsWith("L") || t.endsWith("l")) {
                    return new Lit(Long.parseLong(t.substring(0, t.length() - 1)));
                }
                if (t.contains(".")) {
                    return new Lit(new BigDecimal(t));
                }
                long v = Long.parseLong(t);
                return new Lit(v == (int) v ? (Object) (int) v : (Object) v);
            }
            String lower = t.toLowerCase(Locale.ROOT);
            switch (lower) {
                case "null":
                    return new Lit(null);
                case "true":
                    return new Lit(Boolean.TRUE);
                case "false":
                    return new Lit(Boolean.FALSE);
                case "case":
                    return caseWhen();
                default:
                    break;
            }
            if (is("(")) {
                pos++;
                List<Expr> args = new ArrayList<>();
                if (!is(")")) {
                    do {
                        args.add(expr());
                    } while (accept(","));
                }
                expect(")");
                return new Op(lower, args.toArray(new Expr[0]));
            }
            return new Name(t);
        }

        private Expr caseWhen() {
            List<Expr> parts = new ArrayList<>();
            while (accept("when")) {
                parts.add(expr());
                expect("then");
                parts.add(expr());
            }
            if (accept("else")) {
                parts.add(expr());
            } else {
                parts.add(null);
            }
            expect("end");
            return new Op("case", parts.toArray(new Expr[0]));
        }
    }
}
