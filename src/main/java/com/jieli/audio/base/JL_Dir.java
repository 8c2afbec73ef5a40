package com.jieli.audio.base;

import android.support.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: JL_Dir
 * @Description: dir
 */
public class JL_Dir {
    @NonNull
    public static List<String> getDirList(String source) {
        // Never returns null; an empty list covers a missing, uncreatable or non-directory path.
        List<String> list = new ArrayList<>();
        File file = new File(source);
        // A missing path is created as a directory, so this call has a side effect.
        if (!file.exists() && !file.mkdirs()) {
            return list;
        }
        if (!file.isDirectory()) return list;
        File[] files = file.listFiles();
        // listFiles gives null for a folder it cannot read or on an I/O error.
        if (files == null || files.length == 0) return list;
        list = new ArrayList<>();
        for (File f : files) {
            list.add(f.getName());
        }
        return list;
    }
}
