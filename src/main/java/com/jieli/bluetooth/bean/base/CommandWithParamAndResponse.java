/*
 * A command with both a parameter and a typed response. It extends CommandWithResponse, and its
 * constructor replaces the inherited type value with 2.
 */
package com.jieli.bluetooth.bean.base;

/**
 * 带响应和参数的命令
 *
 * @param <P> 命令参数类型
 * @param <R> 命令响应类型
 */
public class CommandWithParamAndResponse<P extends BaseParameter, R extends CommonResponse> extends CommandWithResponse<R> {

    /**
     * 命令参数
     */
    protected P param;

    /**
     * 命令回复
     */
    protected R response;

    public CommandWithParamAndResponse(int opCode, String name, P param) {
        super(opCode, name);
        // 命令类型：带参数和响应
        setType(2);
        this.param = param;
    }

    public P getParam() {
        return param;
    }

    @Override
    public R getResponse() {
        return response;
    }

    public void setParam(P param) {
        this.param = param;
    }

    @Override
    public void setResponse(R response) {
        this.response = response;
    }

    @Override
    public String toString() {
        // Prints the base id and sequence number, then appends the parent's toString on a new
        // line.
        return "CommandWithParamAndResponse{" +
                "opCode : " + getId() + "sn : " + getOpCodeSn() +
                ", param=" + param +
                ", response=" + response +
                "}\n" + super.toString();
    }
}
