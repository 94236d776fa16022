/*
 * Prints a file's path relative to a base directory using getRelativePath, or null when the
 * normalized file path does not start with the normalized base.
 */
package p2download.filesync;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.nio.file.Path;

public class Add {
    public static void main(String[] args) {
        File localFile = FileUtil.file("E:\\capella-arm\\p2download\\repository222\\collections/10.2.0/repository/p2.index");
        String relativePath = getRelativePath(FileUtil.file("E:\\\\capella-arm\\\\p2download"), localFile);
        System.out.println(relativePath);
    }

    public static String getRelativePath(File basePath, File absolutePath) {
        // Path.startsWith compares whole name elements, not characters. So a base of /a/b does not
        // contain /a/bc/x. A file equal to the base gives an empty string.
        Path base = basePath.toPath().normalize();
        Path file = absolutePath.toPath().normalize();

        // 检查 file 是否位于 base 下，确保路径在同一个工作目录下
        if (!file.startsWith(base)) {
            return null; // 如果 file 不在 base 下，则返回 null
        }

        // 返回相对路径
        return base.relativize(file).toString();
    }
}
