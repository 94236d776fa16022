/*
 * Repairs artifacts.jar files that sit under a path whose leading directories repeat, by moving
 * each one to the path with the first copy of the repeat removed. main walks the fixed root,
 * processArtifactFile turns each match into a root-relative path, detectAndFixDuplicatePath finds
 * the repeat, and moveKeepingLarger settles a clash with an existing file by size. Each
 * source-to-target pair is also recorded in the static map.
 */
package p2download.tool;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class ArtifactFixer {
    private static final String ROOT_PATH = "E:\\capella-arm\\p2download\\repository";
    /**
     * Filled by processArtifactFile during the walk; keys are the original absolute paths and
     * values are the corrected ones.
     */
    private static Map<String, String> map = new HashMap<>();

    public static void main(String[] args) throws IOException {
        Path rootDir = Paths.get(ROOT_PATH);
        if (!Files.exists(rootDir)) {
            System.out.println("根目录不存在: " + ROOT_PATH);
            return;
        }

        // 遍历所有artifacts.jar文件
        try (Stream<Path> paths = Files.walk(rootDir)) {
            // Only exact file-name matches are processed. The stream from Files.walk is
            // sequential, so the static map is only updated from this thread.
            paths.filter(path -> path.getFileName().toString().equals("artifacts.jar"))
                .forEach(ArtifactFixer::processArtifactFile);
        }


        for (Map.Entry<String, String> stringStringEntry : map.entrySet()) {
            String source = stringStringEntry.getKey();
            String value = stringStringEntry.getValue();
        }

        System.out.println("处理完成！");
    }

    private static void moveKeepingLarger(String source, String target) {
        // 创建文件对象
        File sourceFile = new File(source);
        File targetFile = new File(target);

        System.out.println(source + " >>>>>  " + target);
        // 检查目标文件是否存在
        if (FileUtil.exist(targetFile)) {
            // 比较文件大小
            long sourceSize = sourceFile.length();
            long targetSize = targetFile.length();

            // Equal sizes fall to the else branch, so the existing target wins a tie and the
            // source is deleted. Sizes print in whole KB by integer division, e.g. 1536 bytes
            // shows as 1 KB.
            if (sourceSize > targetSize) {
                // 替换目标文件（保留较大的文件）
                System.out.printf("替换较小的文件：%s（%d KB → %d KB）\n",
                        target, targetSize / 1024, sourceSize / 1024);
                FileUtil.move(sourceFile, targetFile, true);
            } else {
                // 直接删除较小的文件
                System.out.printf("删除文件：%s\n", source);
                FileUtil.del(sourceFile);
            }
        } else {
            // 目标文件不存在，移动文件
            System.out.printf("复制文件%s到：%s\n", source, target);
            FileUtil.move(sourceFile, targetFile, true);
        }
    }

    /**
     * Separators are normalised to '/' before splitting. That replacement keeps the string length,
     * so cutting ROOT_PATH.length() characters still removes exactly the root prefix, which every
     * walked path carries. A null result from detectAndFixDuplicatePath means no repeated prefix,
     * and the file is left where it is.
     */
    private static void processArtifactFile(Path artifactsJarPath) {
        // 1. 解析当前文件路径结构
        String fullPath = artifactsJarPath.toString();

        // 统一路径分隔符（适用于Windows/Linux）
        String normalizedPath = fullPath.replace("\\", "/");

        // 2. 提取相对路径（排除根目录部分）
        String relativePath = normalizedPath.substring(ROOT_PATH.length())
                .replaceFirst("^[/\\\\]", "");

        // 3. 检测并修正路径重复问题
        String correctedPath = detectAndFixDuplicatePath(relativePath);

        if (correctedPath == null) {
            return;
        }

        // 4. 生成新路径（需要重命名的情况）
        Path targetPath = Paths.get(ROOT_PATH, correctedPath);

        File artifactsJarFile = targetPath.toFile();
        map.put(fullPath, artifactsJarFile.getAbsolutePath());
        System.out.println(fullPath + " >>>>>  " + artifactsJarFile.getAbsolutePath());

        moveKeepingLarger(fullPath, artifactsJarFile.getAbsolutePath());

    }

    /**
     * Finds the shortest leading run of i segments that is immediately repeated, checking i from 1
     * up to half the segment count, and returns the path from the second copy onward. Example:
     * a/b/a/b/c/artifacts.jar splits into [a, b, a, b, c, artifacts.jar]; i=1 compares [a] with
     * [b], then i=2 matches [a, b], so the result is a/b/c/artifacts.jar. A repeat that does not
     * begin at the first segment is not detected.
     */
    private static String detectAndFixDuplicatePath(String path) {
        // 分割路径为目录层级
        List<String> segments = new ArrayList<>(Arrays.asList(path.split("/")));

        // 从最短的前缀开始检测
        for (int i = 1; i <= segments.size() / 2; i++) {
            List<String> firstHalf = segments.subList(0, i);
            List<String> secondHalf = segments.subList(i, 2 * i);

            // 检测到连续重复的目录
            if (firstHalf.equals(secondHalf)) {
                // 移除重复部分（保留后半段）
                List<String> correctedSegments = segments.subList(i, segments.size());
                return String.join("/", correctedSegments);
            }
        }
        return null; // 路径正常
    }
}
