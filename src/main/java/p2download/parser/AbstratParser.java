/*
 * Base for repository parsers that fetch p2 metadata and queue downloads. setContext must run
 * before any other method, because every download and option lookup goes through the shared
 * DownloadContext. Metadata files are fetched at once by downloadFile and turned into a DOM by
 * xmlExtractor, while jars and companion files are handed to the context to download later.
 */
package p2download.parser;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.XmlUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.tukaani.xz.XZInputStream;
import org.w3c.dom.Document;

import p2download.context.DownloadContext;
import p2download.download.DownloaderRunnable;
import p2download.vo.ArtifactVO;
import p2download.vo.Job;

/**
 * 解析器基类
 */
public abstract class AbstratParser {
    private static final Log log = LogFactory.get();

    /**
     * Shared by all parsers of a run; holds the options and the asynchronous download queue.
     */
    protected DownloadContext context;

    public void setContext(DownloadContext context) {
        this.context = context;
    }

    /**
     * 解析并下载，能解析时返回 true
     */
    public abstract boolean parseAndDownload(Job job) throws IOException;

    public void asyncdownloadFile(String baseUrl, String destFile, String fileName, int logLevel) {
        context.asyncdownloadFile(baseUrl, destFile, fileName, logLevel);
    }

    /**
     * 没有匹配规则（没有路径）的 artifact 不下载
     */
    public void asyncdownloadFile(String baseUrl, String destFile, ArtifactVO artifactVO) {
        if (null != artifactVO.getTargetPath()) {
            context.asyncdownloadFile(baseUrl, destFile, artifactVO);
        }
    }

    /**
     * 立即下载一个元数据文件，下载不到时返回 null。本地已有非空文件时直接使用，除非强制覆盖，
     * 或者比较覆盖且服务器的 Content-Length 与本地大小不同。
     */
    public File downloadFile(String url, String dir, String fileName) {
        String fileUrl = url.endsWith("/") ? url + fileName : url + "/" + fileName;
        File file = FileUtil.file(dir, fileName);
        // The stored file is reused when it is non-empty, forcing is off, and compare mode is off
        // or the HEAD size equals the local size. Example: local 120 bytes, compare on, server
        // reports 100, so the file is downloaded again. A failed HEAD gives -1, which never equals
        // a non-empty length, so compare mode then always downloads.
        if (file.length() > 0L && !context.isParserForceOverride()
                && !(context.isParserCompareOverrideParser() && file.length() != remoteSize(fileUrl))) {
            return file;
        }
        // Runs on the calling thread with the context's timeout; a size of 0 or less counts as
        // failure and yields null.
        long size = new DownloaderRunnable(null, false, false, context.getTimeout())
                .downloadFile(fileUrl, file.getAbsolutePath(), 0);
        return size > 0L ? file : null;
    }

    private long remoteSize(String url) {
        try (HttpResponse response = HttpRequest.head(url).execute()) {
            // A non-OK status gives -1. A missing or non-numeric Content-Length makes parseLong
            // throw, and the catch also returns -1.
            return response.isOk() ? Long.parseLong(response.header("Content-Length")) : -1L;
        } catch (Exception e) {
            log.warn("HEAD请求失败：{}", url);
            return -1L;
        }
    }

    /**
     * 读取元数据文件（.jar 中的 xml、.xml.xz 或 .xml），读取失败时返回 null
     */
    public Document xmlExtractor(String path) {
        try {
            // For a jar, the first entry ending in .xml in the zip's entry order is parsed. A jar
            // with no such entry gives null.
            if (path.endsWith(".jar")) {
                try (ZipFile zip = new ZipFile(path)) {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        if (entry.getName().endsWith(".xml")) {
                            try (InputStream in = zip.getInputStream(entry)) {
                                return XmlUtil.readXML(in);
                            }
                        }
                    }
                }
                return null;
            }
            // An .xz file is decompressed as it is read; any other path is parsed as plain XML.
            if (path.endsWith(".xz")) {
                try (InputStream in = new XZInputStream(new FileInputStream(path))) {
                    return XmlUtil.readXML(in);
                }
            }
            return XmlUtil.readXML(new File(path));
        } catch (Exception e) {
            log.error("无法读取：{}，{}", path, e.getMessage());
            return null;
        }
    }
}
