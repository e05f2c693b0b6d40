// Stand-in for the host platform's ORM: a query condition (property, compare, value) with and/or nests.
// toString() writes it in the expression language, which DataSet.filter and the entity store read.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    /** The text of a filter made by {@link #of}, with its parameters. */
    private String expression;
    private Object[] params;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** A filter written in the expression language; each {@code ?} takes the next parameter. */
    public static QFilter of(String expression, Object... params) {
        QFilter f = new QFilter(null, null, null);
        f.expression = expression;
        f.params = params;
        return f;
    }

    public QFilter and(QFilter other) {
        nests.add(new QFilterNest("and", other));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new QFilterNest("or", other));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter f = new QFilter(property, cp, value);
        f.expression = expression;
        f.params = params;
        for (QFilterNest n : nests) {
            f.nests.add(new QFilterNest(n.op, n.filter.copy()));
        }
        return f;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The nested filters, in the order they were joined. */
    public List<QFilterNest> getNests(boolean includeChildren) {
        return nests;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        String text = own();
        for (QFilterNest n : nests) {
            text = "(" + text + ") " + n.op + " (" + n.filter + ")";
        }
        return text;
    }

    private String own() {
        if (expression != null) {
            if (params == null || params.length == 0) {
                return expression;
            }
            StringBuilder sb = new StringBuilder();
            int p = 0;
            for (char c : expression.toCharArray()) {
                sb.append(c == '?' && p < params.length ? literal(params[p++]) : String.valueOf(c));
            }
            return sb.toString();
        }
        String op = cp == null ? "=" : cp.trim().toLowerCase();
        if (op.equals("is null") || op.equals("is not null")) {
            return property + " " + op;
        }
        if (op.equals("in") || op.equals("not in")) {
            return property + " " + op + " (" + list(value) + ")";
        }
        // The ftlike and match operators become a plain like in this stub, while the platform runs
        // them as full-text searches.
        if (op.equals("ftlike") || op.equals("match")) {
            op = "like";
        }
        Object v = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        // A like value with no % gets one on each side in this stub, so "abc" matches anywhere in
        // the field; the platform's QFilter uses the pattern exactly as given.
        if (op.equals("like") && v instanceof String && !((String) v).contains("%")) {
            v = "%" + v + "%";
        }
        return property + " " + op + " " + literal(v);
    }

    private static String list(Object value) {
        List<String> items = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                items.add(literal(o));
            }
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(literal(Array.get(value, i)));
            }
        } else {
            items.add(literal(value));
        }
        return String.join(",", items);
    }

    private static String literal(Object v) {
        return Expr.literal(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
    }

    /** One nested filter and how it joins the one before it. */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
