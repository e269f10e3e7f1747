package cn.seltezo.sp.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * 文件工具：判断文件是否存在、把字节写入文件。
 */
public class FileUtil {

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    /**
     * 写入（覆盖）文件，目录须已存在
     */
    public static void saveBytesToFile(byte[] data, String path) throws IOException {
        Files.write(new File(path).toPath(), data);
    }
}
