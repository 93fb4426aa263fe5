/*
 * Result of a dimension-object permission check that can turn itself into JSON text and be rebuilt
 * from it. The fields are final, and a null id list is swapped for an empty one, so
 * getHasPermDimObjs never returns null. toSerializeStr and fromSerializeStr use the same two keys,
 * so a round trip keeps both the flag and the ids.
 */
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class HasPermDimObjResultImpl implements HasPermDimObjResult, Serializable {

    private static final long serialVersionUID = 1L;

    private static final String KEY_ALL = "hasAllDimObjPerm";
    private static final String KEY_OBJS = "hasPermDimObjs";

    private final boolean hasAllDimObjPerm;
    private final List<Long> hasPermDimObjs;

    public HasPermDimObjResultImpl(boolean hasAllDimObjPerm, List<Long> hasPermDimObjs) {
        this.hasAllDimObjPerm = hasAllDimObjPerm;
        // A non-null list is kept as given, not copied, so later changes to the caller's list show
        // through here.
        this.hasPermDimObjs = hasPermDimObjs == null ? new ArrayList<>(1) : hasPermDimObjs;
    }

    @Override
    public boolean hasAllDimObjPerm() {
        return hasAllDimObjPerm;
    }

    @Override
    public List<Long> getHasPermDimObjs() {
        return hasPermDimObjs;
    }

    /**
     * JSON text such as {"hasAllDimObjPerm":false,"hasPermDimObjs":[1,2]}, read back by
     * fromSerializeStr.
     */
    public String toSerializeStr() {
        JSONObject json = new JSONObject();
        json.put(KEY_ALL, hasAllDimObjPerm);
        // The id list is written as a JSON array of numbers.
        json.put(KEY_OBJS, hasPermDimObjs);
        return json.toJSONString();
    }

    public static HasPermDimObjResult fromSerializeStr(String str) {
        JSONObject json = JSON.parseObject(str);
        JSONArray ids = json.getJSONArray(KEY_OBJS);
        // A missing array key gives an empty list; otherwise toJavaList converts each element to
        // Long and the result is copied into a new ArrayList.
        List<Long> objs = ids == null ? new ArrayList<>(1) : new ArrayList<>(ids.toJavaList(Long.class));
        // getBooleanValue yields false when the key is absent.
        return new HasPermDimObjResultImpl(json.getBooleanValue(KEY_ALL), objs);
    }
}
