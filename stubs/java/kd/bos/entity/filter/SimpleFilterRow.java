// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

// One stored filter condition: brackets, field, compare type, values, and the logic ("0" and,
// "1" or) joining it to the next row.
public class SimpleFilterRow {
    private String id;
    private String leftBracket = "";
    private String fieldName;
    private String compareType;
    private String compareTypeDesc;
    private List<FilterValue> value = new ArrayList<>();
    private String rightBracket = "";
    private String logic = "0";
    private String entityNumber;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getCompareTypeDesc() {
        return compareTypeDesc;
    }

    public void setCompareTypeDesc(String compareTypeDesc) {
        this.compareTypeDesc = compareTypeDesc;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
