// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

// Passed to a plug-in that may replace the entity type a form runs with.
public class GetEntityTypeEventArgs {
    private final MainEntityType originalEntityType;
    private MainEntityType newEntityType;

    public GetEntityTypeEventArgs(MainEntityType originalEntityType) {
        this.originalEntityType = originalEntityType;
    }

    public MainEntityType getOriginalEntityType() {
        return originalEntityType;
    }

    public MainEntityType getNewEntityType() {
        return newEntityType;
    }

    public void setNewEntityType(MainEntityType newEntityType) {
        this.newEntityType = newEntityType;
    }
}
