package kd.bos.permission.api;

import java.io.Serializable;
import java.util.List;

import kd.sdk.annotation.SdkInternal;

/**
 * Apps an administrator manages. The flag is false when the administrator manages no app.
 */
@SdkInternal
public class AdminAppResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean success;
    private final List<String> appIds;

    public AdminAppResult(boolean success, List<String> appIds) {
        this.success = success;
        this.appIds = appIds;
    }

    public boolean isSuccess() {
        return success;
    }

    public List<String> getAppIds() {
        return appIds;
    }
}
