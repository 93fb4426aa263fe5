// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormMetadataCache;

// The stand-in runs every app in one group: the gray lists are all apps and all described forms.
public class MetadataServiceImpl implements MetadataService {
    @Override
    public List<String> loadGrayAppInfoList() {
        List<String> list = new ArrayList<>();
        for (AppInfo a : AppMetadataCache.getAllAppInfo().values()) {
            list.add(SerializationUtils.toJsonString(a));
        }
        return list;
    }

    @Override
    public List<String> loadGrayFormConfigList(String appGroup) {
        List<String> list = new ArrayList<>();
        for (String form : EntityMetadataCache.section("forms").keySet()) {
            list.add(SerializationUtils.toJsonString(FormMetadataCache.getFormConfig(form)));
        }
        for (String entity : EntityMetadataCache.section("entities").keySet()) {
            list.add(SerializationUtils.toJsonString(FormMetadataCache.getFormConfig(entity)));
        }
        return list;
    }
}
