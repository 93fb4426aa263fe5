// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    DataEntityPropertyCollection getProperties();
}
