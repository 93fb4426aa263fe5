// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.product;

import java.util.List;

public interface ProductSettingService {
    List<String> getAppIdBlackList();

    List<String> getCloudIdBlackList();

    List<String> getFormBlackList();

    List<String> getFormDisVisitField(String formNum);
}
