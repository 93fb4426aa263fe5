/*
 * Immutable generic result whose code, message and typed payload are set once in the constructor
 * and only read afterwards. The type parameter lets callers read data without casts.
 */
package kd.bos.permission.model;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * A result code (0 success), its message and the data.
 */
@SdkInternal
public class PermRes<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int code;
    private final String msg;
    private final T data;

    public PermRes(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
