// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

// A compare type offered in filter grids: id, caption, group and value input.
public class CompareType {
    private final String id;
    private final LocaleString name;
    private final String operate;
    private final boolean multiValue;
    private final CompareInputType inputType;
    private int groupId;

    public CompareType(String id, LocaleString name, String operate, boolean multiValue, CompareInputType inputType) {
        this.id = id;
        this.name = name;
        this.operate = operate;
        this.multiValue = multiValue;
        this.inputType = inputType;
    }

    public static CompareType createContant(String id, LocaleString name, String operate, boolean multiValue, CompareInputType inputType) {
        return new CompareType(id, name, operate, multiValue, inputType);
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public String getOperate() {
        return operate;
    }

    public boolean isMultiValue() {
        return multiValue;
    }

    public CompareInputType getInputType() {
        return inputType;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }
}
