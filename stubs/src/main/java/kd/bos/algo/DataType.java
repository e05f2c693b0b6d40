// Stand-in for the host platform's algo engine: a column's data type.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;

public abstract class DataType {

    public static final BigDecimalType BigDecimalType = new BigDecimalType();
    public static final BooleanType BooleanType = new BooleanType();
    public static final DateType DateType = new DateType();
    public static final IntegerType IntegerType = new IntegerType();
    public static final LongType LongType = new LongType();
    public static final StringType StringType = new StringType();

    public abstract String getName();

    /** The type of a value, StringType for null and anything else. */
    public static DataType of(Object value) {
        if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            return BigDecimalType;
        } else if (value instanceof Long) {
            return LongType;
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return IntegerType;
        } else if (value instanceof Boolean) {
            return BooleanType;
        } else if (value instanceof Date) {
            return DateType;
        }
        return StringType;
    }

    @Override
    public String toString() {
        return getName();
    }
}
