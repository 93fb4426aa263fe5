// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.property;

// Marks the primary key property of an entity type.
public interface PKFieldProp {
}
