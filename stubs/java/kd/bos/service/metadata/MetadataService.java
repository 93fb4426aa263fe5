// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.service.metadata;

import java.util.List;

// Metadata of the apps being upgraded group by group (gray upgrade), as JSON strings.
public interface MetadataService {
    // One AppInfo JSON per app.
    List<String> loadGrayAppInfoList();

    // One FormConfig JSON per form of the app group.
    List<String> loadGrayFormConfigList(String appGroup);
}
