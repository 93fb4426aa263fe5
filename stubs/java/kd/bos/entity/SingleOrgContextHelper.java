// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.OrgProp;

public class SingleOrgContextHelper {
    // With a single org only the first business org field (org function 01) stays visible.
    public static boolean isFieldNeedHide(IDataEntityProperty prop) {
        return prop instanceof OrgProp && ((OrgProp) prop).getOrgFunc() != null && !"01".equals(((OrgProp) prop).getOrgFunc());
    }
}
