// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.list;

import java.util.HashMap;
import java.util.Map;

// What to show a list with: the form, whether it is for picking, and custom parameters.
public class ListShowParameter {
    private final String formId;
    private final boolean lookUp;
    private final Map<String, Object> customParams = new HashMap<>();

    public ListShowParameter(String formId, boolean lookUp) {
        this.formId = formId;
        this.lookUp = lookUp;
    }

    public String getFormId() {
        return formId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }
}
