/*
 * Immutable outcome built through factories: ok() gives code 0 with message "ok", ok(msg) gives
 * code 0 with the caller's text, and fail(msg) gives code 1.
 */
package kd.bos.permission.model;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * Outcome of a permission operation: code 0 is success, any other code a failure described by
 * the message.
 */
@SdkInternal
public class PermResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final int CODE_OK = 0;
    private static final int CODE_FAIL = 1;

    private final int code;
    private final String msg;
    private final Object data;

    public PermResult(int code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static PermResult ok() {
        // Every factory leaves data null; only the public constructor sets it.
        return new PermResult(CODE_OK, "ok", null);
    }

    public static PermResult ok(CharSequence msg) {
        // Accepting CharSequence lets a StringBuilder pass straight in. A null message stays null
        // rather than becoming "null".
        return new PermResult(CODE_OK, msg == null ? null : msg.toString(), null);
    }

    public static PermResult fail(CharSequence msg) {
        return new PermResult(CODE_FAIL, msg == null ? null : msg.toString(), null);
    }

    /**
     * Only code 0 counts as success. Any other value, including codes passed to the constructor,
     * is a failure.
     */
    public boolean isSuccess() {
        return code == CODE_OK;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
