/*
 * Holds shared download settings and drives the parse-then-download pipeline. The constructors
 * build an AsyncDownloader, hand this context to every parser and create a bounded parser pool.
 * parseAndDownload derives a job's relative path from the longest matching mirror prefix, then
 * submits a ParseRunnable to that pool; the ParseRunnable calls the parsers, which reach
 * asyncdownloadFile through this context. setRootDir loads mirrors.txt into the mirror list, which
 * serves both for path derivation and for mirror fallback. The timeout and HEAD-check setters
 * forward to the downloader, so they only reach downloads queued after the change.
 */
package p2download.context;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import p2download.AppParameter;
import p2download.download.AsyncDownloader;
import p2download.parser.AbstratParser;
import p2download.parser.CompositeParser;
import p2download.parser.SimpleParser;
import p2download.thread.ThreadPoolMonitor;
import p2download.vo.ArtifactVO;
import p2download.vo.Job;

public class DownloadContext {

    private static final Log log = LogFactory.get();

    /**
     * Order matters: ParseRunnable tries the parsers in this order and stops at the first that
     * reports success; init gives each one this context.
     */
    private List<AbstratParser> allParser = Arrays.asList(new SimpleParser(), new CompositeParser());
    private AsyncDownloader asyncDownloader;
    private String rootDir = null;
    /**
     * Replaced wholesale by setRootDir and sorted by descending length, so prefix matching in
     * parsePath finds the most specific mirror first.
     */
    private List<String> mirrors = new ArrayList<>();
    private volatile int timeout = -1;


    private volatile boolean checkHEAD = false;

    private boolean parserForceOverride = false;
    private boolean parserCompareOverrideParser = false;
    private boolean parserCompareOverride_checkmd5 = false;
    private boolean parserCompareOverride_size = false;
    private boolean parserCompareOverride_lasttime = false;

    private volatile boolean autochangeMirrorUrl = true;

    private ThreadPoolExecutor executor;

    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
        // A blank root dir leaves the mirror list as it was; otherwise mirrors.txt is created
        // empty when absent, so the read below always has a file to read.
        if (StrUtil.isNotBlank(rootDir)) {
            File file = FileUtil.file(rootDir, "mirrors.txt");
            if (!file.exists()) {
                FileUtil.writeString("", file, "UTF-8");
            }
            Set<String> mirrorUrl = new HashSet<>();
            for (String mirror : FileUtil.readLines(file, "UTF-8")) {
                if (StrUtil.isNotBlank(mirror)) {
                    mirrorUrl.add(mirror);
                    mirrorUrl.add(switchProtocol(URLUtil.url(mirror)));
                }
            }
            mirrors = mirrorUrl.stream()
                    .sorted((s1, s2) -> Integer.compare(s2.length(), s1.length())) // 按长度降序
                    .collect(Collectors.toList());
        }
    }

    public boolean isParserForceOverride() {
        return parserForceOverride;
    }

    public DownloadContext setParserForceOverride(boolean parserForceOverride) {
        this.parserForceOverride = parserForceOverride;
        return this;
    }

    public boolean isParserCompareOverrideParser() {
        return parserCompareOverrideParser;
    }

    public DownloadContext setParserCompareOverrideParser(boolean parserCompareOverrideParser) {
        this.parserCompareOverrideParser = parserCompareOverrideParser;
        return this;
    }

    public boolean isParserCompareOverride_checkmd5() {
        return parserCompareOverride_checkmd5;
    }

    public DownloadContext setParserCompareOverride_checkmd5(boolean parserCompareOverride_checkmd5) {
        this.parserCompareOverride_checkmd5 = parserCompareOverride_checkmd5;
        return this;
    }

    public boolean isParserCompareOverride_size() {
        return parserCompareOverride_size;
    }

    public DownloadContext setParserCompareOverride_size(boolean parserCompareOverride_size) {
        this.parserCompareOverride_size = parserCompareOverride_size;
        return this;
    }

    public boolean isParserCompareOverride_lasttime() {
        return parserCompareOverride_lasttime;
    }

    public DownloadContext setParserCompareOverride_lasttime(boolean parserCompareOverride_lasttime) {
        this.parserCompareOverride_lasttime = parserCompareOverride_lasttime;
        return this;
    }

    public void setAutochangeMirrorUrl(boolean autochangeMirrorUrl) {
        this.autochangeMirrorUrl = autochangeMirrorUrl;
    }

    public boolean isAutochangeMirrorUrl() {
        return autochangeMirrorUrl;
    }

    private static String switchProtocol(URL url) {
        String newProtocol = "https".equals(url.getProtocol()) ? "http" : "https";
        return newProtocol + "://" + url.getHost() +
                (url.getPort() == -1 ? "" : ":" + url.getPort()) + url.getFile();
    }

    public String getRootDir() {
        return rootDir;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Also pushed to the downloader, which copies it into each DownloaderRunnable when that
     * runnable is queued, so downloads already queued keep the old value.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
        if (null != asyncDownloader) {
            asyncDownloader.setTimeout(timeout);
        }
    }

    public boolean isCheckHEAD() {
        return checkHEAD;
    }

    public void setCheckHEAD(boolean checkHEAD) {
        this.checkHEAD = checkHEAD;
        if (null != asyncDownloader) {
            asyncDownloader.setCheckHEAD(checkHEAD);
        }
    }


    /**
     * init must run before setAppParameter, because the timeout and HEAD setters only forward to
     * asyncDownloader once it exists.
     */
    public DownloadContext(AppParameter appParameter) {
        int downloadThreadSize = appParameter.getIntegerOrDefault("downloadThreadSize", 1);
        boolean async = appParameter.getBooleanOrDefault("async", true);
        boolean checkFileMd5 = appParameter.getBooleanOrDefault("checkFileMd5", false);
        init(downloadThreadSize, async, checkFileMd5);
        setAppParameter(appParameter);
    }

    public DownloadContext(int downloadThreadSize, boolean async, boolean checkFileMd5) {
        init(downloadThreadSize, async, checkFileMd5);
    }

    public DownloadContext setAppParameter(AppParameter appParameter) {
        setTimeout(appParameter.getIntegerOrDefault("downloaderTimeout", -1));
        setCheckHEAD(appParameter.getBooleanOrDefault("checkHEAD", false));
        setAutochangeMirrorUrl(appParameter.getBooleanOrDefault("autochangeMirrorUrl", true));
        setParserForceOverride(appParameter.getBooleanOrDefault("parserForceOverride", false));
        setParserCompareOverrideParser(appParameter.getBooleanOrDefault("parserCompareOverrideParser", false));
        return this;
    }

    private void init(int downloadThreadSize, boolean async, boolean checkFileMd5) {
        asyncDownloader = new AsyncDownloader(downloadThreadSize, async, checkFileMd5);
        for (AbstratParser abstratParser : allParser) {
            abstratParser.setContext(this);
        }
        // Parser pool: the core size is half the thread count (at least 1), the maximum is the
        // full count, and the queue holds downloadThreadSize tasks. Once the queue and all threads
        // are busy, CallerRunsPolicy runs the parse on the submitting thread; with 4 threads, up
        // to 4 running and 4 queued parses are held before the caller runs one itself.
        executor = new ThreadPoolExecutor(Math.max(1, downloadThreadSize / 2), downloadThreadSize,
                60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(downloadThreadSize),
                new ThreadPoolExecutor.CallerRunsPolicy());

        // The monitor's callback tells the downloader that parsing has stopped; the downloader's
        // own monitor reads that flag when deciding whether the program may exit.
        new ThreadPoolMonitor(executor, 1, TimeUnit.MINUTES, new Predicate<Boolean>() {
            public boolean test(Boolean t) {
                log.warn("解析线程池停止工作");
                asyncDownloader.setParserTasksRunning(false);
                return true;
            }
        }, "解析器");
    }

    public void asyncdownloadFile(String baseUrl, String destFile, String fileName, int logLevel) {
        asyncDownloader.addJob(baseUrl, destFile, fileName, logLevel);
    }

    public void asyncdownloadFile(String baseUrl, String destFile, ArtifactVO artifactVO) {
        asyncDownloader.addJob(baseUrl, destFile, artifactVO);
    }

    public void parseAndDownload(Job job) {
        parsePath(job);
        log.info("进入解析队列：{}", job.getUrl());
        // parsePath runs first on the caller's thread, so the path is set before the job is
        // queued.
        executor.submit(new ParseRunnable(this, job));
    }


    private void parsePath(Job job) {
        String url = job.getUrl();
        for (String mirror : mirrors) {
            if (!url.startsWith(mirror)) {
                continue;
            }
            String path = url.replace(mirror, "");
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            job.setPath(path);
            break;
        }
        if (null == job.getPath()) {
            String path = URLUtil.url(url).getPath();
            if (path.startsWith("/")) {
                path = path.substring(1);
                job.setPath(path);
            }
        }
    }

    public static Log getLog() {
        return log;
    }

    public List<AbstratParser> getParsers() {
        return allParser;
    }

    public List<String> getMirrors() {
        return mirrors;
    }
}
