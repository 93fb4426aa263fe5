// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.OrmSql;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

// Turns a stored FilterCondition into a QFilter: each row is "field operator values"; the compare
// type is a CompareTypeEnum id or the operator itself (=, !=, <>, >, >=, <, <=, in, not in, like,
// not like, ftlike, is null, is not null); brackets group rows, "1"/"or" joins a row to the next
// by or, anything else by and (and binds closer than or).
public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public FilterBuilder(FilterBuilderParameter parameter) {
        this(parameter.getEntityType(), parameter.getFilterCondition());
    }

    public static FilterField getFilterField(FilterObject filterObject, String fieldName) {
        return FilterField.of(filterObject.getDataType(), fieldName);
    }

    public static FilterField getFilterField(MainEntityType entityType, String fieldName) {
        return FilterField.of(entityType, fieldName);
    }

    // The values are taken as written: no time or user variables are expanded.
    public void setTimeService(TimeService timeService) {
    }

    public void setUserService(UserService userService) {
    }

    public void buildFilter() {
        List<Object> tokens = new ArrayList<>();
        List<SimpleFilterRow> rows = condition == null ? new ArrayList<>() : condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow r = rows.get(i);
            for (char ch : String.valueOf(r.getLeftBracket()).toCharArray()) {
                if (ch == '(') {
                    tokens.add("(");
                }
            }
            tokens.add(condition(r));
            for (char ch : String.valueOf(r.getRightBracket()).toCharArray()) {
                if (ch == ')') {
                    tokens.add(")");
                }
            }
            if (i < rows.size() - 1) {
                tokens.add("1".equals(r.getLogic()) || "or".equalsIgnoreCase(r.getLogic()) ? "or" : "and");
            }
        }
        int[] pos = {0};
        qFilter = tokens.isEmpty() ? null : expr(tokens, pos);
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    // The filter as one expression text.
    public String[] buildFilterScript() {
        return new String[] {qFilter == null ? "" : qFilter.toSerializedString()};
    }

    private QFilter expr(List<Object> tokens, int[] pos) {
        QFilter left = term(tokens, pos);
        while (pos[0] < tokens.size() && "or".equals(tokens.get(pos[0]))) {
            pos[0]++;
            left = left.or(term(tokens, pos));
        }
        return left;
    }

    private QFilter term(List<Object> tokens, int[] pos) {
        QFilter left = factor(tokens, pos);
        while (pos[0] < tokens.size() && "and".equals(tokens.get(pos[0]))) {
            pos[0]++;
            left = left.and(factor(tokens, pos));
        }
        return left;
    }

    private QFilter factor(List<Object> tokens, int[] pos) {
        if (pos[0] >= tokens.size()) {
            throw new KDBizException("Filter condition ends too early.");
        }
        Object t = tokens.get(pos[0]++);
        if ("(".equals(t)) {
            QFilter q = expr(tokens, pos);
            if (pos[0] < tokens.size() && ")".equals(tokens.get(pos[0]))) {
                pos[0]++;
            }
            return q;
        }
        if (!(t instanceof QFilter)) {
            throw new KDBizException("Filter condition is malformed near " + t + ".");
        }
        return (QFilter) t;
    }

    private QFilter condition(SimpleFilterRow r) {
        String field = r.getFieldName();
        if (FilterField.of(entityType, field) == null) {
            throw new KDBizException("Field " + field + " is not in entity type " + entityType.getName() + ".");
        }
        String op = r.getCompareType() == null ? "=" : r.getCompareType().trim().toLowerCase();
        // Only the two ids of this stub's CompareTypeEnum are mapped to an operator. The
        // platform's enum has many more ids, such as date and current-user compares; here those
        // ids stay as they are and reach the unsupported-type error below, unless the row gives
        // the operator text itself.
        for (CompareTypeEnum e : CompareTypeEnum.values()) {
            if (e.getId().equals(op)) {
                op = e.getOperate();
            }
        }
        String kind = kind(field);
        List<Object> values = new ArrayList<>();
        if (r.getValue() != null) {
            for (FilterValue v : r.getValue()) {
                values.add(convert(kind, v.getValue()));
            }
        }
        switch (op) {
            case "in":
            case "not in":
                return new QFilter(field, op, values);
            case "is null":
            case "is not null":
                return new QFilter(field, op, null);
            case "=":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
            case "ftlike":
                return new QFilter(field, op, values.isEmpty() ? null : values.get(0));
            case "like":
            case "not like": {
                String v = values.isEmpty() || values.get(0) == null ? "" : values.get(0).toString();
                return new QFilter(field, op, v.contains("%") ? v : "%" + v + "%");
            }
            default:
                throw new KDBizException("Compare type " + r.getCompareType() + " is not supported.");
        }
    }

    // The kind of value the field path holds (see OrmSql.Col).
    private String kind(String field) {
        MainEntityType t = entityType;
        String[] parts = field.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            IDataEntityProperty p = t.findProperty(parts[i]);
            if (p == null && t.getProperty(parts[i]) == null && "id".equals(parts[i])) {
                return OrmSql.pkKind(t);
            }
            if (p instanceof EntryProp) {
                continue;
            }
            String ref = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : null;
            if (ref == null || !EntityMetadataCache.exists(ref)) {
                return p instanceof FieldProp ? ((FieldProp) p).getType() : "text";
            }
            t = EntityMetadataCache.getDataEntityType(ref);
            if (i == parts.length - 1) {
                return OrmSql.pkKind(t);
            }
        }
        return "text";
    }

    private static Object convert(String kind, String v) {
        if (v == null) {
            return null;
        }
        try {
            switch (kind) {
                case "long":
                    return Long.valueOf(v.trim());
                case "int":
                    return Integer.valueOf(v.trim());
                default:
                    return v;
            }
        } catch (NumberFormatException e) {
            return v;
        }
    }
}
