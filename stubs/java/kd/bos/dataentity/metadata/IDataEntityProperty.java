// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    // The column name.
    String getAlias();

    LocaleString getDisplayName();

    IDataEntityType getParent();
}
