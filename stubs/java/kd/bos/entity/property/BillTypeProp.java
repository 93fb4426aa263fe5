// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class BillTypeProp extends BasedataProp {
    public BillTypeProp(String name, String column, LocaleString displayName, String baseEntityId) {
        super(name, column, displayName, baseEntityId);
    }
}
