// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;

public class FilterBuilderParameter {
    private final MainEntityType entityType;
    private final FilterCondition filterCondition;

    public FilterBuilderParameter(MainEntityType entityType, FilterCondition filterCondition) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    // FilterBuilder always parses the rows.
    public void setNeedParse(boolean needParse) {
    }
}
