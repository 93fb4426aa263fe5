// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.metadata.domainmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;

// A form model type (BillFormModel, BaseFormModel ...) with the field element types it offers,
// from the metadata file's "domainModels": model -> [{className, name}].
public class DomainModelType {
    private final List<Category> categories = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public static DomainModelType getDomainModelType(String modelType) {
        DomainModelType t = new DomainModelType();
        Object elements = EntityMetadataCache.section("domainModels").get(modelType);
        if (elements instanceof List) {
            Category c = new Category();
            for (Object o : (List<Object>) elements) {
                Map<String, Object> e = (Map<String, Object>) o;
                c.getElementTypes().add(new ElementType((String) e.get("className"), new LocaleString((String) e.get("name"))));
            }
            t.categories.add(c);
        }
        return t;
    }

    public List<Category> getCategories() {
        return categories;
    }
}
