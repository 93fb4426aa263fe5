package kd.bos.permission.model;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * A user passed to a user service call; the service sets whether it succeeded for this user and,
 * if not, why.
 */
@SdkInternal
public class UserParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private boolean success;
    private String msg;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
