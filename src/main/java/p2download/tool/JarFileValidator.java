/*
 * Uses opening the file as a ZipFile as the validity test while walking the tree from ROOT_PATH.
 * Each failing jar is grouped in a map keyed by the nearest url.txt above it, and that key's
 * contents are printed the first time it appears, before the jar is removed.
 */
package p2download.tool;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

/**
 * Deletes every .jar under ROOT_PATH that can't be opened as a ZIP, and prints each distinct
 * url.txt found above the bad files once ("null" for bad files with none above them).
 */
public class JarFileValidator {
    private static final String ROOT_PATH = "H:\\p2\\repository";

    public static void main(String[] args) throws IOException {

        Path rootDir = Paths.get(ROOT_PATH);
        if (!Files.exists(rootDir)) {
            System.out.println("根目录不存在: " + ROOT_PATH);
            return;
        }

        Map<String, List<String>> data = new HashMap<>();

        // 遍历所有jar文件，删除无法作为ZIP打开的文件
        try (Stream<Path> paths = Files.walk(rootDir)) {
            paths.filter(path -> path.getFileName().toString().endsWith(".jar"))
                .forEach(new Consumer<Path>() {
                    @Override
                    public void accept(Path path) {
                        File f = path.toFile();
                        if (!checkJarFile(f)) {
                            String urlFile = getUrlFile(f);
                            // The containsKey check makes each url.txt print once, however many
                            // bad jars sit below it. The string "null" key groups jars that have
                            // no url.txt above them and is printed as is rather than read.
                            if (!data.containsKey(urlFile)) {
                                System.out.println(">>>>>" + ("null".equals(urlFile) ? urlFile : FileUtil.readUtf8String(new File(urlFile))));
                                data.put(urlFile, new ArrayList<>());
                            }
                            data.get(urlFile).add(f.getAbsolutePath());
                            FileUtil.del(f);
                        }
                    }
                });
        }
    }

    /**
     * Climbs the ancestors from the immediate parent upward and returns the first url.txt found,
     * so the nearest one wins; e.g. for r/a/b/x.jar it checks r/a/b, then r/a, then r. The loop
     * ends when FileUtil.getParent returns null above the filesystem root.
     */
    private static String getUrlFile(File f) {
        int index = 1;
        File parent = FileUtil.getParent(f, 1);
        while (null != parent) {
            File urlFile = FileUtil.file(parent, "url.txt");
            if (FileUtil.exist(urlFile)) {
                return urlFile.getAbsolutePath();
            }
            index++;
            parent = FileUtil.getParent(f, index);
        }
        return "null";
    }

    // 检查文件能否作为ZIP打开
    private static boolean checkJarFile(File file) {
        // Opening the ZipFile reads the archive's central directory, so a truncated or non-ZIP
        // file throws an IOException (ZipException is a subclass) and counts as bad. The empty
        // body only closes the file.
        try (ZipFile zip = new ZipFile(file)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
