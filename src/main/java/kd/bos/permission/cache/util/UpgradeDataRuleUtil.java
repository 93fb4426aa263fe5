/*
 * Keeps only the public upgrade-mode constants and two deprecated entry points that do no work;
 * both methods ignore their arguments and return true, so callers see success without any data
 * change.
 */
package kd.bos.permission.cache.util;

import kd.sdk.annotation.SdkInternal;

/**
 * 已废弃的权限规则升级工具类，升级逻辑已去除
 *
 */
@SdkInternal
@Deprecated
public class UpgradeDataRuleUtil {

    public static final int UPGRADE_MODE_NEW = 0;

    public static final int UPGRADE_MODE_CONTINUE = 1;

    /**
     * 自动初始化升级
     */
    public static final int UPGRADE_MODE_AUTO = 2;
    /**
     * 升级逻辑已去除
     * @return 始终返回 true
     */
    @Deprecated
    public static boolean forceUpgrade(StringBuilder processInfo) throws Exception {
        return true;
    }


    /**
     * 升级逻辑已去除
     * @return 始终返回 true
     */
    @Deprecated
    public static boolean upgrade(int upgradeMode, StringBuilder processInfo) throws Exception {
        return true;
    }

}
