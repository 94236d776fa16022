/*
 * Client side of a file sync. It walks every file under BASE_PATH, asks the server's /fileinfo
 * endpoint about the same relative path, uploads files the server lacks, and queues a DownloadTask
 * to fetch server copies that differ. runImpl builds the thread pool in a static field before
 * calling start, which needs it. It then repeats start and a sleep of SCAN_INTERVAL_MINUTES while
 * KEEP_SYNC is true. Uploads run on the scanning thread; only downloads go to the pool.
 */
package p2download.filesync;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import p2download.AbstractApp;
import p2download.AppParameter;

public class SyncClient extends AbstractApp {

    @Override
    public String getAppName() {
        return "SyncClient";
    }

    @Override
    public String getDescription() {
        return "文件同步客户端";
    }

    public SyncClient() {
        addDefaultParameter("port", "8887", "文件同步端口", false);
        addDefaultParameter("BASE_PATH", null, "基础路径，基于基础路径开始比较", true);
        addDefaultParameter("START_CLIENT", "true", "是否启动文件同步客户端", false);
        addDefaultParameter("SERVER_IP", "", "服务端的ip,如果启动客户端，必须指定服务端IP", false);
        addDefaultParameter("SCAN_INTERVAL_MINUTES", "1", "扫描间隔时间（分钟）", false);
        addDefaultParameter("COMPARE_MD5", "true", "是否比较MD5", false);
        addDefaultParameter("COMPARE_MODIFIED_TIME", "true", "是否比较修改时间，如果本地大于远程，则不修改", false);
        addDefaultParameter("COMPARE_SIZE", "true", "是否比较大小", false);
        addDefaultParameter("DOWNLOAD_THREAD_COUNT", "4", "下载线程数", false);
        addDefaultParameter("IGNORE_EXTENSIONS", ".downloadtemp", "忽略的文件类型，用逗号隔开", false);
        addDefaultParameter("KEEP_SYNC", "true", "一直同步", false);
    }

    /**
     * Set to the absolute BASE_PATH in runImpl. start and getRelativePath use it as the base for
     * every relative path.
     */
    private String rootDir;
    private static ThreadPoolExecutor executor;
    private static final Log log = LogFactory.get();

    @Override
    protected void runImpl(AppParameter appParameter) {
        rootDir = FileUtil.file(appParameter.get("BASE_PATH")).getAbsolutePath();

        // With 4 threads the pool has 2 core threads, at most 4 threads and a queue of 4. When all
        // are busy, CallerRunsPolicy runs the extra download on the scanning thread, which slows
        // the walk instead of dropping the task. A value of 0 or less makes the pool constructor
        // throw.
        int downloadThreadSize = appParameter.getInteger("DOWNLOAD_THREAD_COUNT");
        // 核心线程数为 downloadThreadSize 的一半（至少 1 个），最高 downloadThreadSize 个
        executor = new ThreadPoolExecutor(
                Math.max(1, downloadThreadSize / 2),
                downloadThreadSize,
                600L, TimeUnit.SECONDS, // 线程存活时间
                new LinkedBlockingQueue<>(downloadThreadSize),
                new ThreadPoolExecutor.CallerRunsPolicy()
        );

        // Being a do-while, the scan runs at least once even when KEEP_SYNC is false. It still
        // sleeps one interval before shutting the pool down.
        do {
            start(appParameter);
            try {
                TimeUnit.MINUTES.sleep(appParameter.getInteger("SCAN_INTERVAL_MINUTES"));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (appParameter.getBoolean("KEEP_SYNC"));
        // shutdown accepts no new tasks but lets queued downloads finish.
        executor.shutdown();
    }

    public void start(AppParameter appParameter) {
        String port = appParameter.get("port");
        String serverip = appParameter.get("SERVER_IP");


        // Entries are split on commas without trimming. The file's extension is lowercased, but
        // the entries are compared as written, so " .tmp" or ".TMP" never matches.
        String[] ignoreFile = appParameter.get("IGNORE_EXTENSIONS").split(",");
        HashSet<String> ignoreFileSet = new HashSet<>();
        for (String ignore : ignoreFile) {
            ignoreFileSet.add(ignore);
        }
        try (Stream<Path> paths = Files.walk(Paths.get(FileUtil.file(rootDir).getAbsolutePath()))) {
            paths.filter(path -> !Files.isDirectory(path))
                    .filter(path -> {
                        String fileName = path.getFileName().toString();
                        int dotIndex = fileName.lastIndexOf('.');
                        // The extension starts at the last dot, so a.tar.gz gives .gz. A name with
                        // no dot gives an empty extension.
                        String ext = (dotIndex == -1) ? "" : fileName.substring(dotIndex);
                        return !ignoreFileSet.contains(ext.toLowerCase());
                    }).forEach(filePath -> {
                        File localFile = FileUtil.file(filePath.toFile());
                        // 转换为unix 形式的相对路径
                        String relativePath = encodePath(getRelativePath(FileUtil.file(rootDir), localFile));
                        // COMPARE_MD5 is sent along so the server includes an md5 in its answer
                        // only when the client will compare it.
                        String fileInfoUrl = "http://" + serverip + ":" + port + "/fileinfo?md5=" + appParameter.get("COMPARE_MD5") + "&path=" + URLUtil.encodeAll(relativePath);
                        try {
                            // 发送 HTTP GET 请求，获取远程文件信息
                            String jsonResponse = HttpRequest.get(fileInfoUrl).execute().body();

                            // **检查响应内容是否是 JSON**
                            if (!JSONUtil.isTypeJSON(jsonResponse)) {
                                // A non-JSON reply skips only this file for the current scan.
                                log.error("⚠️ 无效的JSON响应: " + jsonResponse);
                                return;
                            }

                            JSONObject jsonObject = JSONUtil.parseObj(jsonResponse);
                            // When exists is false, the local file is posted as a multipart form
                            // together with its relative path, and no download check follows.
                            if (!jsonObject.getBool("exists")) {
                                //上传
                                String uploadUrl = "http://" + serverip + ":" + port + "/uploadfile";
                                HashMap<String, Object> paramMap = new HashMap<>();
                                paramMap.put("file", localFile);
                                paramMap.put("path", relativePath);
                                String result = HttpUtil.post(uploadUrl, paramMap);
                                log.debug("上传文件：{},结果：{}", relativePath, result);
                                return;
                            }
                            if (!jsonObject.getBool("isFile")) {
                                // A path that is a directory on the server is left alone.
                                return;
                            }
                            long remoteSize = jsonObject.getLong("size");
                            long remoteLastModified = jsonObject.getLong("lastModified");
                            //md5
                            String remoteMd5 = jsonObject.getStr("md5");
                            boolean shouldDownload = false;
                            // 检查文件是否存在
                            if (!localFile.exists()) {
                                shouldDownload = true;
                            }
                            // The checks run in order and stop once a download is decided. For
                            // example, a size mismatch skips the costly MD5 read.
                            if (!shouldDownload && appParameter.getBoolean("COMPARE_SIZE")) {
                                if (localFile.length() != remoteSize) {
                                    shouldDownload = true;
                                }
                            }

                            if (!shouldDownload && appParameter.getBoolean("COMPARE_MD5")) {
                                String localMd5 = md5(localFile.getAbsolutePath());
                                if (!localMd5.equals(remoteMd5)) {
                                    shouldDownload = true;
                                }
                            }

                            // This check runs last and can cancel a download chosen above. For
                            // example, with local time 2000 ms and remote time 1000 ms the local
                            // file is kept even if its content differs. Equal times do not cancel.
                            if (appParameter.getBoolean("COMPARE_MODIFIED_TIME") && localFile.lastModified() > remoteLastModified) {
                                //本地时间大于远程时间，则不修改
                                shouldDownload = false;
                            }

                            if (shouldDownload) {
                                log.info("🔍 检测到差异，准备下载: " + filePath);
                                String url = "http://" + serverip + ":" + port + "/download?path=" + URLUtil.encodeAll(relativePath);
                                // The task writes to the local file's own path, so the server copy
                                // replaces the local one once the download completes.
                                executor.execute(new DownloadTask(url, localFile.getAbsolutePath()));
                            }
                        } catch (Exception e) {
                            // An error on one file is printed, and the walk continues with the
                            // next file.
                            e.printStackTrace();
                        }
                    });
        } catch (IOException e) {
            // Reached only when the walk itself fails, which ends the current scan early.
            e.printStackTrace();
        }
    }


    /**
     * Streams the whole file through DigestInputStream one byte at a time and returns a
     * 32-character lowercase hex string. Any exception, such as a missing file, returns null.
     */
    public  String md5(String filePath) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            try (DigestInputStream dis = new DigestInputStream(new FileInputStream(filePath), md)) {
                while (dis.read() != -1) ;
            }
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The & 0xff turns a negative byte into its unsigned value. For example, -1 is
                // formatted as ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取 baseDir 和 localFile 之间的相对路径
     *
     * @param basePath     baseDir 工作目录
     * @param absolutePath localFile 目标文件
     * @return localFile 相对于 baseDir 的相对路径
     */
    public String getRelativePath(File basePath, File absolutePath) {
        // Normalizing removes . and .. segments before the comparison, so base/x/../y is treated
        // as base/y.
        Path base = basePath.toPath().normalize();
        Path file = absolutePath.toPath().normalize();

        // 检查 file 是否位于 base 下，确保路径在同一个工作目录下
        if (!file.startsWith(base)) {
            return null; // 如果 file 不在 base 下，则返回 null
        }

        // 返回相对路径
        return base.relativize(file).toString();
    }


    //比如,windows切换到linux路径
    private static String encodePath(String path) {
        // Only backslashes change. For example, a\b\c.jar becomes a/b/c.jar, and a path already
        // using slashes is returned as is.
        return path.replace("\\", "/");
    }

}
