/*
 * Rewrites URLs inside every file under a fixed directory whose path ends in .target. main builds
 * the replacement map from a JSON object, mapping each key URL to a loopback repository address
 * that ends in the key's value. replaceInFiles then applies every pair to each line and writes the
 * file back.
 */
package p2download.tool;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class FileContentReplacer {
    public static void main(String[] args) {
        Path directoryPath = Paths.get("C:\\Users\\devuser\\Desktop\\code\\capella2");
        String fileExtension = ".target";
        Map<String, String> replacements = new HashMap<>();

        JSONObject jsonObject = JSONUtil.readJSONObject(FileUtil.file("C:\\Users\\devuser\\Desktop\\downloads\\targetLocationUrl.json"), CharsetUtil.CHARSET_UTF_8);

        for (String url : jsonObject.keySet()) {

            String name = jsonObject.getStr(url);

            // Example: an entry whose value is x maps its whole key URL to the repository base
            // followed by x.
            replacements.put(url, "http://127.0.0.1:8081/repository/" + name);

        }

        try {
            replaceInFiles(directoryPath, fileExtension, replacements);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void replaceInFiles(Path directory, String extension, Map<String, String> replacements) throws IOException {
        try (Stream<Path> paths = Files.walk(directory)) {
            // The filter tests the whole path string, so any path ending in .target matches. A
            // failure to read or write one file is logged, and the walk moves on to the next path.
            paths.filter(path -> path.toString().endsWith(extension))
                .forEach(filePath -> {
                    try {
                        List<String> lines = Files.readAllLines(filePath);
                        List<String> modifiedLines = new ArrayList<>();

                        for (String line : lines) {
                            // Pairs apply one after another in HashMap iteration order, each
                            // working on the output of the previous one, so pairs whose keys
                            // overlap can affect each other's result.
                            for (Map.Entry<String, String> entry : replacements.entrySet()) {
                                line = line.replace(entry.getKey(), entry.getValue());
                            }
                            modifiedLines.add(line);
                        }

                        System.out.println("替换文件：" + filePath);
                        // Every matching file is written back, whether or not it changed.
                        // readAllLines and write both use UTF-8, and write ends each line with the
                        // platform line separator.
                        Files.write(filePath, modifiedLines);
                    } catch (IOException e) {
                        System.err.println("Error processing file: " + filePath);
                        e.printStackTrace();
                    }
                });
        }
    }
}
