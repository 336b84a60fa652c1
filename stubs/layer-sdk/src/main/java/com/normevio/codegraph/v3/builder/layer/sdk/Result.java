/*
 * Stand-in for the CodeGraph v3 builder's layer SDK: what a layer's run gives the builder.
 */
package com.normevio.codegraph.v3.builder.layer.sdk;

public class Result {

    private final int code;
    private final String message;

    public Result(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
