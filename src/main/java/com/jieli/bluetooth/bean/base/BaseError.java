/*
 * Carries a failure's main code, sub code, the opCode of the reply it belongs to, and a message.
 * The setters for code, subCode and message return this for chaining, but setOpCode returns void.
 * No constructor sets opCode, so it stays 0 until setOpCode is called.
 */
package com.jieli.bluetooth.bean.base;

/**
 * 基本失败信息
 */
public class BaseError {
    /***
     * 基本错误码
     */
    private int code;
    /**
     * 子错误码
     */
    private int subCode;
    /**
     * 对应回复的opCode
     */
    private int opCode;
    /**
     * 错误消息
     */
    private String message;

    public BaseError() {
    }

    /**
     * Fixes the main code at 0 and takes only the sub code, e.g. new BaseError(5, "timeout") gives
     * code 0 and subCode 5.
     */
    public BaseError(int subCode, String message) {
        this.code = 0;
        this.subCode = subCode;
        this.message = message;
    }

    public BaseError(int code, int subCode, String message) {
        this.code = code;
        this.subCode = subCode;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public int getOpCode() {
        return opCode;
    }

    public int getSubCode() {
        return subCode;
    }

    public BaseError setCode(int code) {
        this.code = code;
        return this;
    }

    public BaseError setMessage(String message) {
        this.message = message;
        return this;
    }

    public void setOpCode(int opCode) {
        this.opCode = opCode;
    }

    public BaseError setSubCode(int subCode) {
        this.subCode = subCode;
        return this;
    }

    @Override
    public String toString() {
        return "BaseError{" +
                "code=" + code +
                ", subCode=" + subCode +
                ", opCode=" + opCode +
                ", message='" + message + '\'' +
                '}';
    }
}
