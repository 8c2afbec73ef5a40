// Stand-in for the maker's filebrowse library (com.jieli.filebrowse): the hook the Bluetooth SDK hands browse data to (members come with issue 5).
package com.jieli.filebrowse.interfaces;

public interface OnFileBrowseCallback {
}
