/* Stand-in for the platform's RowMeta: the ordered columns of a DataSet, looked up by name. */
package kd.bos.algo;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    /** Position of the column with this name; an unknown name is an error, as a query of an unknown field is. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("DataSet has no field " + name);
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }
}
