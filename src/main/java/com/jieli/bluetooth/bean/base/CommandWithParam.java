/*
 * A command carrying a parameter of type P. It builds on CommandBase and marks itself with type
 * value 1 in its constructor.
 */
package com.jieli.bluetooth.bean.base;

/**
 * 带有参数的命令
 * @param <P> 命令参数类型
 */
public class CommandWithParam<P extends BaseParameter> extends CommandBase {
    /**
     * 命令参数
     */
    private P param;

    public CommandWithParam(int opCode, String name, P param) {
        super(opCode, name);
        // 命令类型：带参数
        setType(1);
        this.param = param;
    }

    public P getParam() {
        return param;
    }

    public void setParam(P param) {
        this.param = param;
    }

    /**
     * Prints only the parameter; the opcode and name held by CommandBase are not included.
     */
    @Override
    public String toString() {
        return "CommandWithParam{" +
                "param=" + param +
                '}';
    }
}
