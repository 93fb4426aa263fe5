// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

// An entity type that joins other entity types.
public class QueryEntityType extends MainEntityType {
    private final List<MainEntityType> joinEntityTypes = new ArrayList<>();

    public QueryEntityType(String name, String table, LocaleString displayName) {
        super(name, table, displayName);
    }

    public List<MainEntityType> getAllJoinEntityType() {
        return joinEntityTypes;
    }
}
