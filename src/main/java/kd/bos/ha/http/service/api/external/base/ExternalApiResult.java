/*
 * Immutable response envelope for external API calls, built only through the static factories.
 * Success results carry HTTP 200, a payload and a message that defaults to "success". Error
 * results carry a status code and message from the caller, with null data.
 */
package kd.bos.ha.http.service.api.external.base;

import org.eclipse.jetty.http.HttpStatus;

/**
 * 对外接口的返回结果
 */
public class ExternalApiResult {

    /**
     * Holds an HTTP status number, for example 200 for every success result.
     */
    private int code;
    private String msg;
    private Object data;

    private ExternalApiResult(int code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static ExternalApiResult success(Object data) {
        return success(data, "success");
    }

    public static ExternalApiResult success(Object data, String msg) {
        return new ExternalApiResult(HttpStatus.OK_200, msg, data);
    }

    public static ExternalApiResult error(int status, String msg) {
        return new ExternalApiResult(status, msg, null);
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
