// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.filter.CompareType;

// What a filter field list is built for, and the extra compare types added per field.
public class GetFilterFieldsParameter {
    private final MainEntityType dataEntityType;
    private final boolean bCompatibleProductMode;
    private final Map<String, Set<CompareType>> customCompareTypes = new LinkedHashMap<>();

    public GetFilterFieldsParameter(MainEntityType dataEntityType, boolean bCompatibleProductMode) {
        this.dataEntityType = dataEntityType;
        this.bCompatibleProductMode = bCompatibleProductMode;
    }

    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }

    public boolean isbCompatibleProductMode() {
        return bCompatibleProductMode;
    }

    public void addCustomCompareTypes(String fieldName, CompareType compareType) {
        customCompareTypes.computeIfAbsent(fieldName, k -> new LinkedHashSet<>()).add(compareType);
    }

    public Map<String, Set<CompareType>> getCustomCompareTypes() {
        return customCompareTypes;
    }
}
