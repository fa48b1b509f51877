// Stand-in for LiteCommon's FileUtil (com.litesuits.common.utils): deletes a file or directory, failing loudly.
package com.litesuits.common.utils;

import java.io.File;
import java.io.IOException;

public class FileUtil {

    public static void deleteFile(File file) throws IOException {
        org.apache.commons.io.FileUtils.forceDelete(file);
    }
}
