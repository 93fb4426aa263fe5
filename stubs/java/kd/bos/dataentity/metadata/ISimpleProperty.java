// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
    // java.sql.Types of the column.
    int getDbType();
}
