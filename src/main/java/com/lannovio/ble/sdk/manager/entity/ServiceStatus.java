package com.lannovio.ble.sdk.manager.entity;

/**
 * Result of an API call: a code (0 is success), a message and the data the call returns.
 */
public class ServiceStatus<T> {

    private int code;

    private String message;

    private T data;

    public ServiceStatus() {
    }

    public ServiceStatus(GvApiResult result) {
        this(result.getCode(), result.getMsg(), null);
    }

    public ServiceStatus(int code) {
        this(code, null, null);
    }

    public ServiceStatus(int code, T data) {
        this(code, null, data);
    }

    public ServiceStatus(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ServiceStatus{code=" + code + ", message='" + message + "', data=" + data + '}';
    }
}
