// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.metadata.dao;

public final class MetaCategory {
    public static final MetaCategory Form = new MetaCategory("Form");
    public static final MetaCategory Entity = new MetaCategory("Entity");

    private final String name;

    private MetaCategory(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
