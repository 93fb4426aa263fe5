package kd.bos.permission.api;

import java.util.Map;

import kd.bos.permission.model.AdminType;
import kd.sdk.annotation.SdkInternal;

/**
 * The permission service as this library calls it through ServiceFactory.
 */
@SdkInternal
public interface PermissionService {

    /**
     * Whether the user is an administrator of the given root type ("10" system, "20" business);
     * an empty type asks whether the user is an administrator at all. paramMap carries values the
     * caller has already read (see AdminUserCache).
     */
    boolean isAdminUserWithParaMap(Long userId, String virtualType, Map<String, Object> paramMap);

    /**
     * Whether the user is an administrator of exactly this admin type.
     */
    boolean isAdminUserWithParaMap(Long userId, AdminType adminType, Map<String, Object> paramMap);

    /**
     * Orgs (dimension objects of dimType, in org view orgView) where the user holds the
     * permission item on the entity of the app.
     */
    HasPermOrgResult getAllPermOrgs(long userId, String dimType, String orgView, boolean needFilterOrgView,
        String appId, String entityNum, String permItemId);
}
