// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;

public class FormMetadataCache {
    // The form's entity, app number and caption: from the metadata file's "forms", else from
    // t_meta_formdesign and its entity design; a form found in neither is taken as the form of the
    // entity with the same number.
    @SuppressWarnings("unchecked")
    public static FormConfig getFormConfig(String formNumber) {
        Map<String, Object> form = (Map<String, Object>) EntityMetadataCache.section("forms").get(formNumber);
        String entity = form == null ? null : (String) form.get("entity");
        String app = form == null ? null : (String) form.get("app");
        String name = form == null ? null : (String) form.get("name");
        if (entity == null) {
            String[] row = DB.query(DBRoute.meta, "SELECT e.fnumber, b.fnumber, l.fname FROM t_meta_formdesign f"
                    + " LEFT JOIN t_meta_entitydesign e ON e.fid = f.fentityid LEFT JOIN t_meta_bizapp b ON b.fid = f.fbizappid"
                    + " LEFT JOIN t_meta_entitydesign_l l ON l.fid = e.fid AND l.flocaleid = ? WHERE f.fnumber = ?",
                    new Object[] {LocaleString.currentLang(), formNumber},
                    rs -> rs.next() ? new String[] {rs.getString(1), rs.getString(2), rs.getString(3)} : null);
            if (row != null) {
                entity = row[0];
                app = row[1];
                name = row[2];
            }
        }
        if (entity == null) {
            entity = formNumber;
        }
        if (app == null) {
            app = EntityMetadataCache.getBizAppNumbers(new String[] {entity})[0];
        }
        FormConfig config = new FormConfig();
        config.setEntityTypeId(entity);
        config.setBizAppNumber(app);
        config.setCaption(name != null ? new LocaleString(name)
                : EntityMetadataCache.exists(entity) ? EntityMetadataCache.getDataEntityType(entity).getDisplayName() : new LocaleString(formNumber));
        return config;
    }
}
