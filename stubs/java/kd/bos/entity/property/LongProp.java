// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class LongProp extends FieldProp {
    public LongProp(String name, String column, LocaleString displayName) {
        super(name, column, displayName, "long");
    }

    public static class Pk extends LongProp implements PKFieldProp {
        public Pk(String name, String column, LocaleString displayName) {
            super(name, column, displayName);
        }
    }
}
