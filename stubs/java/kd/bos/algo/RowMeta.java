// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.algo;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public RowMeta(String[] names, DataType[] types) {
        fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
    }

    Field[] getFields() {
        return fields.clone();
    }

    int getFieldCount() {
        return fields.length;
    }

    // Case-insensitive; -1 when there is no such field.
    int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String name) {
        int i = getFieldIndex(name);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + name + " in " + this);
        }
        return i;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (Field f : fields) {
            sb.append(sb.length() > 1 ? ", " : "").append(f.getName());
        }
        return sb.append(']').toString();
    }
}
