package com.renreria.splac;

/**
 * Written as the JSON answer. Fields left null, such as data without output, are omitted.
 */
public class Response<T> {
    private final String id;
    private StatusCode code = StatusCode.OK;
    private T data;
    /**
     * Milliseconds from accept to response write.
     */
    private long executionTime;

    public Response(String id) {
        this.id = id;
    }

    public Response(String id, StatusCode code) {
        this.id = id;
        this.code = code;
    }

    public void setCode(StatusCode code) {
        this.code = code;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setExecutionTime(long executionTime) {
        this.executionTime = executionTime;
    }
}
