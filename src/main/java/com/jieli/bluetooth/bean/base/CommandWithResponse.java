/*
 * A command that expects a reply of type R and stores it once it is set. Its constructor marks it
 * with type value 3.
 */
package com.jieli.bluetooth.bean.base;

/**
 * 带有响应的命令
 * @param <R> 命令响应类型
 */
public class CommandWithResponse<R extends CommonResponse> extends CommandBase {

    /**
     * 命令回复内容
     */
    private R response;

    public CommandWithResponse(int opCode, String name) {
        super(opCode, name);
        // 命令类型：带响应
        setType(3);
    }

    public R getResponse() {
        return response;
    }

    public void setResponse(R response) {
        this.response = response;
    }

    @Override
    public String toString() {
        // The output chains into CommandBase's toString on a new line.
        return "CommandWithResponse{" +
                "response=" + response +
                "}\n" + super.toString();
    }
}
