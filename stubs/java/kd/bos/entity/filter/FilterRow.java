// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

// A filter row resolved against an entity type.
public class FilterRow {
    public enum Logic {
        AND("and"), OR("or");

        private final String name;

        Logic(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final String leftBracket;
    private final FilterField filterField;
    private final CompareType compareType;
    private final List<String> value;
    private final String rightBracket;
    private final Logic logic;

    public FilterRow(String leftBracket, FilterField filterField, CompareType compareType, List<String> value, String rightBracket, Logic logic) {
        this.leftBracket = leftBracket;
        this.filterField = filterField;
        this.compareType = compareType;
        this.value = value == null ? new ArrayList<>() : value;
        this.rightBracket = rightBracket;
        this.logic = logic;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public FilterField getFilterField() {
        return filterField;
    }

    public CompareType getCompareType() {
        return compareType;
    }

    public List<String> getValue() {
        return value;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public Logic getLogic() {
        return logic;
    }
}
