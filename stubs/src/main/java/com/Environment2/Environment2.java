// Stand-in for the Environment2 secondary SD-card helper (com.Environment2), which no registry
// serves: it answers the external storage directory.
package com.Environment2;

import android.os.Environment;

import java.io.File;

public class Environment2 {
    public static File getCardDirectory() {
        return Environment.getExternalStorageDirectory();
    }
}
