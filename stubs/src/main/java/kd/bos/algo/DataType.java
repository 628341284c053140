/* Stand-in for the platform's DataType: the type of a DataSet column, one constant per Java value type. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public final class DataType {
    public static final DataType StringType = new DataType("String", String.class);
    public static final DataType LongType = new DataType("Long", Long.class);
    public static final DataType IntegerType = new DataType("Integer", Integer.class);
    public static final DataType BigDecimalType = new DataType("BigDecimal", BigDecimal.class);
    public static final DataType DoubleType = new DataType("Double", Double.class);
    public static final DataType DateType = new DataType("Date", Date.class);
    public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
    public static final DataType AnyType = new DataType("Any", Object.class);

    private static final DataType[] TYPED = {StringType, LongType, IntegerType, BigDecimalType, DoubleType,
            DateType, BooleanType};

    private final String name;
    private final Class<?> javaType;

    private DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    /** The column type of a stored value (AnyType for null or other objects); for stand-ins building a RowMeta. */
    public static DataType of(Object value) {
        for (DataType type : TYPED) {
            if (type.javaType.isInstance(value)) {
                return type;
            }
        }
        return AnyType;
    }

    @Override
    public String toString() {
        return name;
    }
}
