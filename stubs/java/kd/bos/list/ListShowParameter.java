// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.list;

import java.util.HashMap;
import java.util.Map;

// What to show a list with: custom parameters (the form and pick mode are not kept here).
public class ListShowParameter {
    private final Map<String, Object> customParams = new HashMap<>();

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }
}
