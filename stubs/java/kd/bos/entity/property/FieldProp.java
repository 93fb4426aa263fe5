// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

// A column-valued property; type is one of text, long, int, decimal, boolean, date, localetext
// (stored per language in the table's _l table).
public class FieldProp extends DynamicProperty implements ISimpleProperty {
    private final String type;

    public FieldProp(String name, String column, LocaleString displayName, String type) {
        super(name, column, displayName);
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public boolean isLocalized() {
        return "localetext".equals(type);
    }

    @Override
    public int getDbType() {
        switch (type) {
            case "long":
                return Types.BIGINT;
            case "int":
                return Types.INTEGER;
            case "decimal":
                return Types.DECIMAL;
            case "boolean":
                return Types.CHAR;
            case "date":
                return Types.TIMESTAMP;
            default:
                return Types.VARCHAR;
        }
    }

    // The primary key property.
    public static class Pk extends FieldProp implements PKFieldProp {
        public Pk(String name, String column, LocaleString displayName, String type) {
            super(name, column, displayName, type);
        }
    }
}
