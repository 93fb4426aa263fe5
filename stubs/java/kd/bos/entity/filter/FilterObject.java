// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;

// The filter of a list or rule on an entity type: the type and its resolved rows.
public class FilterObject {
    private final MainEntityType dataType;
    private final List<FilterRow> filterRows = new ArrayList<>();

    public FilterObject(MainEntityType dataType, boolean includeEntry) {
        this.dataType = dataType;
    }

    public MainEntityType getDataType() {
        return dataType;
    }

    public List<FilterRow> getFilterRows() {
        return filterRows;
    }
}
