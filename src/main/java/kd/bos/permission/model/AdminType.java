package kd.bos.permission.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.sdk.annotation.SdkInternal;

/**
 * An administrator type: the id of a row of t_perm_admintype, as the fadmintype columns hold it.
 * One instance exists per id, so types compare with == as well as equals; toString gives the id.
 */
@SdkInternal
public final class AdminType {

    private static final Map<String, AdminType> TYPES = new ConcurrentHashMap<>();

    /** 非管理员 */
    public static final AdminType NotAdmin = getAdminType("0");
    /** 系统管理员 */
    public static final AdminType Administrator = getAdminType("10");

    private final String value;

    private AdminType(String value) {
        this.value = value;
    }

    /**
     * The type of the given id; a null or blank id is NotAdmin.
     */
    public static AdminType getAdminType(String value) {
        String key = value == null || value.trim().isEmpty() ? "0" : value.trim();
        return TYPES.computeIfAbsent(key, AdminType::new);
    }

    @Override
    public String toString() {
        return value;
    }
}
