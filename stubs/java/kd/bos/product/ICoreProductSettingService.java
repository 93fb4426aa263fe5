// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.product;

import java.util.List;

public interface ICoreProductSettingService {
    List<String> getFormDisVisitField(String formNum);
}
