// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.form;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;

public class ControlTypes {
    // A form configuration from its JSON: entityTypeId, bizAppNumber and caption (a text, or an
    // object of texts by language).
    public static FormConfig fromJsonStringToObj(String json) {
        JSONObject obj = JSON.parseObject(json);
        FormConfig config = new FormConfig();
        config.setEntityTypeId(obj.getString("entityTypeId"));
        config.setBizAppNumber(obj.getString("bizAppNumber"));
        Object caption = obj.get("caption");
        if (caption instanceof Map) {
            LocaleString text = new LocaleString();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) caption).entrySet()) {
                text.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
            config.setCaption(text);
        } else if (caption != null) {
            config.setCaption(new LocaleString(caption.toString()));
        }
        return config;
    }
}
