// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.metadata.dao;

public class MetadataReader {
    public String loadIdByNumber(String number, MetaCategory category) {
        return MetadataDao.getIdByNumber(number, category);
    }
}
