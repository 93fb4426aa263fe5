// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.BizViewQueryParam;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

// Org look-ups within one org view, named by its number (bos_org_viewschema), over t_org_structure.
public class OrgUnitServiceHelper {
    // The root of the administrative org view ("01"), 0 when it has none.
    public static long getRootOrgId() {
        return OrgStructure.of(OrgStructure.ADMIN_VIEW).root();
    }

    // Whether the org belongs to the view of this function.
    public static boolean checkOrgFunction(long orgId, String viewNumber) {
        return OrgStructure.of(viewNumber).contains(orgId);
    }

    // The given orgs that belong to the view, in their order.
    public static List<Long> filterOrgDuty(List<Long> orgIds, String viewNumber) {
        List<Long> result = new ArrayList<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        OrgStructure view = OrgStructure.of(viewNumber);
        for (Long id : orgIds) {
            if (id != null && view.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    // Every org of the view, enabled or not.
    public static List<Long> getAllOrg(String viewNumber) {
        return getAllOrgByViewNumber(viewNumber, false);
    }

    public static List<Long> getAllOrgByViewNumber(String viewNumber, boolean onlyEnabled) {
        List<Long> orgs = OrgStructure.of(viewNumber).all();
        if (onlyEnabled) {
            orgs.retainAll(OrgStructure.enabledOrgs());
        }
        return orgs;
    }

    // All levels below the given orgs in the view; the orgs themselves only when includeSelf.
    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf,
            boolean onlyEnabled) {
        if (orgIds == null || orgIds.isEmpty()) {
            return new ArrayList<>();
        }
        List<Long> orgs = OrgStructure.of(viewNumber).descendants(orgIds, includeSelf);
        if (onlyEnabled) {
            orgs.retainAll(OrgStructure.enabledOrgs());
        }
        return orgs;
    }

    // The parent chain of the org in the view, nearest first, without the org itself.
    public static List<Long> getAllSuperiorOrgs(String viewNumber, Long orgId) {
        return orgId == null ? new ArrayList<>() : OrgStructure.of(viewNumber).ancestors(orgId);
    }

    // The root node of the view named in the parameter; null when the view has no root.
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        long root = OrgStructure.of(param.getOrgViewNumber()).root();
        if (root == 0L) {
            return null;
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id, number, name",
                new QFilter[]{new QFilter("id", QCP.equals, root)});
        String name = org == null ? "" : org.getString("name");
        return new TreeNode("", String.valueOf(root), name, true);
    }

    // The org views (bos_org_viewschema) matching the parameter's filter, by id.
    public static Map<Object, DynamicObject> getView(BizViewQueryParam param) {
        QFilter filter = param.getCustomFilter();
        QFilter[] filters = filter == null ? new QFilter[0] : new QFilter[]{filter};
        Map<Object, DynamicObject> views = BusinessDataServiceHelper.loadFromCache("bos_org_viewschema", filters);
        return views == null ? Collections.<Object, DynamicObject>emptyMap() : views;
    }
}
