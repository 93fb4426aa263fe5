// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.servicehelper.org;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

// The org views of t_org_structure (fviewid, forgid, fparentid; a root has fparentid 0 or null),
// with view numbers resolved through bos_org_viewschema and the enable flag of t_org_org.
final class OrgStructure {
    static final String ADMIN_VIEW = "01";

    private final Map<Long, Long> parents = new HashMap<>();
    private final Map<Long, List<Long>> children = new HashMap<>();

    private OrgStructure(long viewId) {
        DB.query(DBRoute.basedata, "select forgid, fparentid from t_org_structure where fviewid = ? order by forgid",
                new Object[]{viewId}, rs -> {
                    while (rs.next()) {
                        long org = rs.getLong(1);
                        long parent = rs.getLong(2);
                        parents.put(org, parent);
                        children.computeIfAbsent(parent, k -> new ArrayList<>()).add(org);
                    }
                    return null;
                });
    }

    // The id of the view with this number, 0 when there is none.
    private static long viewId(String viewNumber) {
        if (viewNumber == null || viewNumber.isEmpty()) {
            return 0L;
        }
        DynamicObject view = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema", "id",
                new QFilter[]{new QFilter("number", QCP.equals, viewNumber)});
        return view == null ? 0L : view.getLong("id");
    }

    static OrgStructure of(long viewId) {
        return new OrgStructure(viewId);
    }

    static OrgStructure of(String viewNumber) {
        return new OrgStructure(viewId(viewNumber));
    }

    static Set<Long> enabledOrgs() {
        return new HashSet<>(DB.queryColumn(DBRoute.main, "select fid from t_org_org where fenable = '1'", new Object[0], Long.class));
    }

    boolean contains(long orgId) {
        return parents.containsKey(orgId);
    }

    List<Long> all() {
        return new ArrayList<>(parents.keySet());
    }

    // The first root (by id), 0 when the view has none.
    long root() {
        List<Long> roots = children.get(0L);
        return roots == null || roots.isEmpty() ? 0L : roots.get(0);
    }

    // All levels below the given orgs, without repeats.
    List<Long> descendants(Collection<Long> orgIds, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        Deque<Long> todo = new ArrayDeque<>();
        for (Long id : orgIds) {
            if (id == null) {
                continue;
            }
            if (includeSelf) {
                result.add(id);
            }
            todo.add(id);
        }
        while (!todo.isEmpty()) {
            for (Long child : children.getOrDefault(todo.poll(), new ArrayList<>())) {
                if (result.add(child)) {
                    todo.add(child);
                }
            }
        }
        return new ArrayList<>(result);
    }

    // The parent chain up to the root, nearest first, without the org itself.
    List<Long> ancestors(long orgId) {
        List<Long> result = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        seen.add(orgId);
        Long parent = parents.get(orgId);
        while (parent != null && parent != 0L && seen.add(parent)) {
            result.add(parent);
            parent = parents.get(parent);
        }
        return result;
    }
}
