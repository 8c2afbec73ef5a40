// Stand-in for the maker's filebrowse library (com.jieli.filebrowse): the hook the Bluetooth SDK hands lyrics to (this app shows none).
package com.jieli.filebrowse.interfaces.lrc;

public interface OnLrcCallback {
}
