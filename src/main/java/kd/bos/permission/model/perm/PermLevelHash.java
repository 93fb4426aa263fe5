/*
 * Serializable holder for a permission-to-dimension map and a summary flag, with a no-arg
 * constructor plus a constructor that sets both values.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.sdk.annotation.SdkInternal;

/**
 * 权限项到维度的映射: "应用@@实体@@权限项" -> Set<"维度类型@@维度id@@是否包含下级">,
 * and whether any of those dimensions includes subordinates.
 */
@SdkInternal
public class PermLevelHash implements Serializable {

    private static final long serialVersionUID = 184256992000429596L;

    /**
     * This flag is set by callers alongside funcDimMap and is never derived from the map here, so
     * the two can disagree.
     */
    private boolean hasIncludeSub;
    /**
     * Held by reference as given; it stays null when the no-arg constructor is used and no setter
     * is called.
     */
    private Map<String, Set<String>> funcDimMap;

    public PermLevelHash() {
    }

    public PermLevelHash(boolean hasIncludeSub, Map<String, Set<String>> funcDimMap) {
        this.hasIncludeSub = hasIncludeSub;
        this.funcDimMap = funcDimMap;
    }

    public boolean isHasIncludeSub() { return hasIncludeSub; }
    public void setHasIncludeSub(boolean hasIncludeSub) { this.hasIncludeSub = hasIncludeSub; }
    public Map<String, Set<String>> getFuncDimMap() { return funcDimMap; }
    public void setFuncDimMap(Map<String, Set<String>> funcDimMap) { this.funcDimMap = funcDimMap; }
}
