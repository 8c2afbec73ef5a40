package com.jieli.bluetooth.bean.base;

/**
 * 命令基类: id = opcode, name for logs; type 1 param, 2 param and response, 3 response only
 * (from the device: 2 = reply expected); status 0 ok, 3 busy; opCodeSn matches a reply.
 */
public class CommandBase {
    private final int id;
    private final String name;
    /**
     * type, status and opCodeSn start at 0; a type of 0 is none of the listed kinds, so set it
     * before use.
     */
    private int type;
    private int status;
    /**
     * Must carry the same value on a command and its reply for the two to be matched.
     */
    private int opCodeSn;

    public CommandBase(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getOpCodeSn() {
        return opCodeSn;
    }

    public void setOpCodeSn(int opCodeSn) {
        this.opCodeSn = opCodeSn;
    }

    @Override
    public String toString() {
        return "CommandBase{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", status=" + status +
                ", opCodeSn=" + opCodeSn +
                '}';
    }
}
