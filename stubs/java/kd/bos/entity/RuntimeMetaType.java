// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity;

// Kinds of runtime metadata; the value is the t_meta_entity.ftype code.
public enum RuntimeMetaType {
    Entity("1"), PermissionControlType("2"), BaseDataFieldFilter("3");

    private final String value;

    RuntimeMetaType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
