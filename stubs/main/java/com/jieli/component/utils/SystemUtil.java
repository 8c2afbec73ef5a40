// Stand-in for the maker's component library (com.jieli.component): its resource helper.
package com.jieli.component.utils;

import android.content.Context;
import android.content.res.TypedArray;

public class SystemUtil {
    /** The drawable ids of a typed array resource, 0 for an entry that is not a resource. */
    public static int[] getDrawableResIdFromArray(Context context, int arrayRes) {
        TypedArray array = context.getResources().obtainTypedArray(arrayRes);
        int[] ids = new int[array.length()];
        for (int i = 0; i < ids.length; i++) ids[i] = array.getResourceId(i, 0);
        array.recycle();
        return ids;
    }
}
