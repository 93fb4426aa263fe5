// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

// A compare type offered in filter grids: id, caption and group (operator and value input are not kept).
public class CompareType {
    private final String id;
    private final LocaleString name;
    private int groupId;

    private CompareType(String id, LocaleString name) {
        this.id = id;
        this.name = name;
    }

    public static CompareType createContant(String id, LocaleString name, String operate, boolean multiValue, CompareInputType inputType) {
        return new CompareType(id, name);
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }
}
