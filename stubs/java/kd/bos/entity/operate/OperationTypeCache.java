// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.operate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class OperationTypeCache {
    private static final Set<String> ENTITY_OPERATIONS = new HashSet<>(Arrays.asList("new", "save", "submit", "unsubmit",
            "audit", "unaudit", "delete", "enable", "disable", "copy", "import", "export", "print"));

    // Whether the operation type changes or outputs entity data (as opposed to view operations).
    public static boolean isEntityOperation(String operationType) {
        return operationType != null && ENTITY_OPERATIONS.contains(operationType.toLowerCase());
    }
}
