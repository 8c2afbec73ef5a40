// Stand-in for the maker's filebrowse library (com.jieli.filebrowse): one storage device of the speaker.
package com.jieli.filebrowse.bean;

/** index: 0 USB, 1/2 SD0/SD1, 4 line-in; type: 0 SD, 3 line-in, other USB. */
public class SDCardBean {
    private int index;
    private int type;
    private String name;
    private int devHandler;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDevHandler() {
        return devHandler;
    }

    public void setDevHandler(int devHandler) {
        this.devHandler = devHandler;
    }

    @Override
    public String toString() {
        return "SDCardBean{index=" + index + ", type=" + type + ", name='" + name + "', devHandler=" + devHandler + '}';
    }
}
