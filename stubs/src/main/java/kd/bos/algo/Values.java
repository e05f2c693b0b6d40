// Stand-in for the host platform's algo engine: value conversions shared by rows, data sets and entities.
package kd.bos.algo;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Values {

    private Values() {
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return null;
        } else if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        } else if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        } else if (v instanceof Number) {
            return new BigDecimal(v.toString());
        } else if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Long toLong(Object v) {
        BigDecimal d = v instanceof Long ? null : toBigDecimal(v);
        return v instanceof Long ? (Long) v : d == null ? null : d.longValue();
    }

    public static Integer toInteger(Object v) {
        BigDecimal d = toBigDecimal(v);
        return d == null ? null : d.intValue();
    }

    public static Boolean toBoolean(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        } else if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    public static String toStr(Object v) {
        if (v == null) {
            return null;
        } else if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        } else if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v.toString();
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        } else if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return parseDate(v.toString());
    }

    /** A date written as yyyy-MM-dd, with an optional HH:mm:ss, or null when the text is no date. */
    public static Date parseDate(String s) {
        String t = s.trim();
        String pattern = t.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        if (!t.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(t);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Converts a value to a column type; values of other types pass through. */
    public static Object convert(Object v, DataType type) {
        if (v == null || type == null) {
            return v;
        }
        try {
            if (type == DataType.BigDecimalType) {
                return toBigDecimal(v);
            } else if (type == DataType.LongType) {
                return toLong(v);
            } else if (type == DataType.IntegerType) {
                return toInteger(v);
            } else if (type == DataType.BooleanType) {
                return toBoolean(v);
            } else if (type == DataType.DateType) {
                return toDate(v);
            } else if (type == DataType.StringType) {
                return toStr(v);
            }
        } catch (NumberFormatException e) {
            return v;
        }
        return v;
    }

    /** A key for grouping and joining, equal for equal numbers of any class. */
    public static Object key(Object v) {
        if (v instanceof Number) {
            BigDecimal d = toBigDecimal(v);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        } else if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return v;
    }

    /** Compares two values, numbers by value; nulls first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if ((a instanceof Number || a instanceof Boolean) && (b instanceof Number || b instanceof Boolean)) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            // a flag against its stored text, e.g. false against '0'
            return toBoolean(a).compareTo(toBoolean(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toBigDecimal(a).compareTo(toBigDecimal(b));
            } catch (NumberFormatException e) {
                return toStr(a).compareTo(toStr(b));
            }
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return toStr(a).compareTo(toStr(b));
    }
}
