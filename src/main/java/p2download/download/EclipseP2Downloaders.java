/*
 * Walks a directory tree for .target, .targetplatform and .tpd files, pulls every http, https or
 * ftp URL out of them with a regex, and downloads each distinct URL as a p2 repository into one
 * output directory. One trailing slash is trimmed from each link, and each link gets a name of the
 * form targetLocation plus a number. The name-to-link mapping is written as pretty JSON to
 * targetLocationUrl.json before any download starts. A single DownloadContext is reused for every
 * link, and links are handled one after another in sorted key order.
 */
package p2download.download;

import cn.hutool.core.io.FileUtil;
import cn.hutool.json.JSONUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import p2download.AbstractApp;
import p2download.AppParameter;
import p2download.context.DownloadContext;
import p2download.vo.Job;

public class EclipseP2Downloaders extends AbstractApp {


    @Override
    public String getAppName() {
        return "EclipseP2Downloaders";
    }

    @Override
    public String getDescription() {
        return "扫描指定路径下的所有target和targetplatform 文件，提取其中的url,尝试作为eclipse 插件下载";
    }

    @Override
    protected void runImpl(AppParameter appParameter) {
        // Passes the five registered parameters as raw strings to the overload below, which parses
        // them itself.
        runImpl(
                appParameter.get("downloadThreadSize"),
                appParameter.get("scanDir"),
                appParameter.get("outputDir"),
                appParameter.get("async"),
                appParameter.get("checkFileMd5")
        );
    }

    public EclipseP2Downloaders() {
        addDefaultParameter("downloadThreadSize", "20", "同时下载的线程数", false);
        addDefaultParameter("scanDir", null, "扫描指定路径", true);
        addDefaultParameter("outputDir", null, "保存的路径", true);
        addDefaultParameter("async", "true", "同步下载", false);
        addDefaultParameter("checkFileMd5", "true", "检查已存在的文件MD5，不同则从新下载", false);
    }

    public static void main(String[] args) {
        // Runs a scan with fixed arguments and skips parameter handling entirely.
        new EclipseP2Downloaders().runImpl("20",
                "E:\\Capella\\源码\\6.1\\capella-6.1.0\\releng", "download", "true", "true");
    }

    public void runImpl(String downloadThreadSize, String scanDir, String outputDir, String async, String checkFileMd5) {
        String prefix = "targetLocation";
        String dataFileName = "targetLocationUrl.json";
        // Suffixes are matched with String.endsWith, so the match is case-sensitive. A file named
        // X.TARGET is not scanned.
        String[] suffix = new String[]{".target", ".targetplatform", ".tpd"};
        Set<String> httpLinks = scanAndExtractHttpLinks(FileUtil.file(scanDir), suffix
        );
        // The TreeMap sorts keys, so downloads run in lexical URL order. Numbers are handed out
        // while iterating the HashSet of links, so which link gets targetLocation1 follows that
        // set's order, not the sorted order.
        Map<String, String> map = new TreeMap<>();
        int number = 1;
        for (String link : httpLinks) {
            link = removeTrailingSlash(link);
            if (map.containsKey(link)) {
                continue;
            }
            map.put(link, prefix + number);
            number++;
        }
        // The JSON is written before any download, so it exists even if a later download fails or
        // hangs.
        saveMapToFile(map, FileUtil.file(outputDir, dataFileName).getAbsolutePath());
        // Integer.parseInt throws on a non-numeric thread count. Boolean.parseBoolean gives false
        // for anything except "true" in any letter case.
        DownloadContext downloadContext = new DownloadContext(Integer.parseInt(downloadThreadSize),
                Boolean.parseBoolean(async), Boolean.parseBoolean(checkFileMd5));
        downloadContext.setRootDir(outputDir);
        for (String key : map.keySet()) {
            System.out.println(key);
            downloadContext.parseAndDownload(new Job(key, outputDir));
        }
        System.out.println("结束");
    }

    public static String removeTrailingSlash(String str) {
        if (str != null && str.endsWith("/")) {
            return str.substring(0, str.length() - 1);
        }
        return str;
    }

    public static void saveMapToFile(Map<String, String> map, String filePath) {
        String jsonStr = JSONUtil.toJsonPrettyStr(map);
        FileUtil.writeString(jsonStr, filePath, "utf-8");
    }


    /**
     * Reverses saveMapToFile by reading the UTF-8 JSON back into a Map.
     */
    public static Map<String, String> loadMapFromFile(String filePath) {
        String jsonStr = FileUtil.readString(filePath, "utf-8");
        Map<String, String> map = JSONUtil.toBean(jsonStr, Map.class);
        return map;
    }


    private static final Pattern URL_PATTERN = Pattern.compile(
            "(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]"
    );

    /**
     * Returns an empty set if the directory does not exist, or if listFiles returns null (a plain
     * file or an I/O error). Results from subdirectories are merged into one set, so a URL found
     * in several files appears once.
     */
    public static Set<String> scanAndExtractHttpLinks(File directory, String[] suffix) {
        Set<String> httpLinks = new HashSet<>();
        if (!FileUtil.exist(directory)) {
            return httpLinks;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return httpLinks;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                httpLinks.addAll(scanAndExtractHttpLinks(file, suffix));
            } else {
                for (String s : suffix) {
                    if (file.getName().endsWith(s)) {
                        extractHttpLinksFromFile(file, httpLinks);
                        break;
                    }
                }
            }
        }
        return httpLinks;
    }

    private static void extractHttpLinksFromFile(File file, Set<String> httpLinks) {
        // FileReader decodes with the platform default charset.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = URL_PATTERN.matcher(line);
                // The inner loop collects every URL on a line, not just the first.
                while (matcher.find()) {
                    String url = matcher.group();
                    httpLinks.add(url);
                }
            }
        } catch (IOException e) {
            // A read error is only reported. URLs already added from this file stay in the set,
            // and scanning of other files continues.
            System.err.println("Error reading file: " + file.getAbsolutePath());
            e.printStackTrace();
        }
    }
}
