/*
 * Copies a named file from the app's asset root into a directory and reports the outcome as a
 * status code instead of throwing. It first checks that the asset exists, then makes sure the
 * destination directory exists. The bytes are written into a ".tmp" file beside the target, and
 * only a fully written copy is renamed to the final name. Status codes: 0 success, 102 no context,
 * 110 asset not found, 111 any file-system failure.
 */
package com.jieli.audio.base;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * @ClassName: JL_Assets
 * @Description: copy assets file to dir
 */
public class JL_Assets {
    /**
     * Used only to reach the asset manager; when it is null, every copy returns 102 at once.
     */
    private Context mContext;
    /**
     * Set on each copy call and reused to open the asset after the name check has passed.
     */
    private AssetManager assetManager;

    public JL_Assets(Context context) {
        mContext = context;
    }

    /**
     * copy binary file from Assets dir
     *
     * @param name name of file
     * @param dest full path of dir to be copied to!
     * @return 0 if no error was detected, otherwise 102, 110 or 111
     */
    public int copyFileToDest(String name, String dest) {
        boolean result = false;
        int ret_status = 0;
        if (mContext == null) {
            return 102;
        }
        try {
            assetManager = mContext.getAssets();
            // list("") returns only entries at the asset root, so a name inside an asset subfolder
            // is never matched and the method returns 110.
            String[] files = assetManager.list("");
            for (String file : files) {
                if (file.equals(name)) {
                    result = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        if (!result) {
            return 110;
        }
        File path_dest = new File(dest);
        // mkdir creates only the last path level, so a destination whose parent folder is missing
        // returns 111.
        if (!path_dest.exists() && !path_dest.mkdir()) {
            return 111;
        }
        File file_dest = new File(dest + "/" + name + ".tmp");
        // A leftover temp file must go first, because the stream below opens in append mode and
        // would add the new bytes after the old ones.
        if (file_dest.exists() && !file_dest.delete()) {
            return 111;
        }
        byte[] buf = new byte[1024];
        int len;
        InputStream in = null;
        FileOutputStream out = null;
        result = true;
        try {
            in = assetManager.open(name);
            out = new FileOutputStream(file_dest, true);
            do {
                len = in.read(buf);
                if (len > 0) {
                    out.write(buf, 0, len);
                }
            } while (len > 0);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
            ret_status = 111;
        }
        // A failed copy leaves the temp file in place and returns 111.
        if (result) {
            try {
                // renameTo reports most failures by returning false rather than throwing, so the
                // boolean is what sets 111 here.
                if (!file_dest.renameTo(new File(dest + "/" + name))) {
                    ret_status = 111;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Each stream is closed in its own try, so a failure closing the input still lets the
        // output be closed.
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret_status;
    }

}
