// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.algo;

public class Field {
    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    String getName() {
        return name;
    }

    DataType getDataType() {
        return dataType;
    }
}
