/*
 * Resolves a view-schema number to its numeric id with the cached single-record loader, returning
 * 0 both for a blank number and when no view has that number.
 */
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class OrgViewSchemaHelper {
	
	private static Log logger = LogFactory.getLog(OrgViewSchemaHelper.class);

	public static long getViewId(String viewNumber) {
		if(StringUtils.isEmpty(viewNumber)) {
			return 0;
		}
		QFilter numberFilter = new QFilter("number", QCP.equals, viewNumber);
		
		QFilter[] filters = new QFilter[] {numberFilter};
		// Only the id column is selected, and the number must match exactly.
		DynamicObject viewObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema", "id", filters);
		return (viewObj ==null)?0:viewObj.getLong("id");
	}
}
