// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.orm.datamanager;

import kd.bos.entity.MainEntityType;

// The business data cache of one entity type. The stand-in's "FromCache" loads read the database
// every time, so there is nothing cached to drop.
public class DataEntityCacheManager {
    private final MainEntityType type;

    public DataEntityCacheManager(MainEntityType type) {
        this.type = type;
    }

    public void removeByDt() {
        if (type == null) {
            throw new IllegalArgumentException("no entity type");
        }
    }
}
