// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.filter;

// What a compare type's value input takes.
public enum CompareInputType {
    INTEGER
}
