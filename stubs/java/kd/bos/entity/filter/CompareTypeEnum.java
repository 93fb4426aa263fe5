// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.filter;

// Compare type ids of filter rows with their SQL operator.
public enum CompareTypeEnum {
    IN("17", "in"), ORGIN("111", "in");

    private final String id;
    private final String operate;

    CompareTypeEnum(String id, String operate) {
        this.id = id;
        this.operate = operate;
    }

    public String getId() {
        return id;
    }

    public String getOperate() {
        return operate;
    }
}
