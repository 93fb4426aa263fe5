// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.product;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

// The product's blacklists in t_prd_blacklist (platform_schema.sql): ftype 'app' / 'cloud' / 'form'
// rows name an app id, cloud id or form number in fvalue; 'field' rows name a hidden field key in
// fvalue of the form in fformid.
// Registered for ServiceFactory for both interfaces in META-INF/services.
public class ProductSettingServiceImpl implements ProductSettingService, ICoreProductSettingService {
    public List<String> getAppIdBlackList() {
        return values("app", null);
    }

    public List<String> getCloudIdBlackList() {
        return values("cloud", null);
    }

    public List<String> getFormBlackList() {
        return values("form", null);
    }

    public List<String> getFormDisVisitField(String formNum) {
        return formNum == null ? new ArrayList<>() : values("field", formNum);
    }

    private static List<String> values(String type, String formNum) {
        String sql = "select fvalue from t_prd_blacklist where ftype = ?" + (formNum == null ? "" : " and fformid = ?");
        Object[] params = formNum == null ? new Object[]{type} : new Object[]{type, formNum};
        return DB.queryColumn(DBRoute.meta, sql, params, String.class);
    }
}
