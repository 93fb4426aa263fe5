// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.sharemeta;

public class ShareMetaUtil {
    // The local cache region of an entity's shared metadata within a region.
    public static String getLocalCacheRegion(String region, String entityNumber) {
        return region + "_" + entityNumber;
    }
}
