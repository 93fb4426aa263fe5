// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();
}
