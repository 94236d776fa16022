/*
 * Crawls an HTML directory listing page by page, starting from BASE_URL, and prints the URLs of p2
 * metadata files it finds. downloadDirectory fetches each page with HttpUtil and parses it with
 * Jsoup. It recurses into every folder link and maps each file link of a row to a path under
 * LOCAL_DIR; only that path's file name is used to pick out the metadata files.
 */
package p2download.tool;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DirectoryDownloader {

    private static final Log log = LogFactory.get();

    // 系统属性 DirectoryDownloader.baseUrl 可改为其他站点
    private static final String BASE_URL = System.getProperty("DirectoryDownloader.baseUrl", "https://download.eclipse.org/capella/addons/capella-tools/updates/nightly/");
    private static final String LOCAL_DIR = "E:\\capella-arm\\p2download\\downloads/";

    public static void main(String[] args) {
        // Creates the local base directory, including its parents, before crawling starts.
        FileUtil.mkdir(LOCAL_DIR);
        downloadDirectory(BASE_URL);
    }

    /**
     * Recursion is depth-first: each subfolder is crawled completely, with its own HTTP request,
     * before the next row of the current page is handled. No visited set is kept, so the
     * parent-link checks below are what stop the crawl from walking back up.
     */
    private static void downloadDirectory(String url) {
        // 确保URL以斜杠结尾
        if (!url.endsWith("/")) {
            // Without the trailing slash, relative hrefs would resolve against the parent
            // directory; e.g. a base ending in /updates with href a/ gives /a/ instead of
            // /updates/a/.
            url += "/";
        }

        // 获取页面内容
        String htmlContent = HttpUtil.get(url);
        Document doc = Jsoup.parse(htmlContent);

        // 提取表格中的文件链接
        Elements rows = doc.select("#dirlist").select("tr");
        // Only rows inside the element with id dirlist are scanned. The adjacent-sibling selectors
        // pick the a element that directly follows a folder or file icon, so the icon classes
        // decide whether a link is recursed into or checked.
        for (Element row : rows) {

            for (Element e : row.select(".fa.fa-folder + a")) {
                String href = e.attr("href");
                if (href.endsWith("..") || href.endsWith("../")) continue; // 跳过上级目录链接

                // 构建完整的文件URL
                String fileUrl = URLUtil.completeUrl(url, href);

                // 递归处理子目录
                downloadDirectory(fileUrl);
            }

            for (Element e : row.select(".fa.fa-file-text-o + a")) {
                String href = e.attr("href");
                if (href.endsWith("..") || href.endsWith("../")) continue; // 跳过上级目录链接

                // 构建完整的文件URL
                String fileUrl = URLUtil.completeUrl(url, href);
                URL u = URLUtil.url(fileUrl);

                // 链接带有file参数时以其值作为相对路径
                Map<String, List<String>> decodeParams = HttpUtil.decodeParams(fileUrl, "UTF-8");
                String path = URLUtil.url(fileUrl).getPath();
                // Example: a link whose query holds file=x/y/artifacts.jar maps to
                // x/y/artifacts.jar under LOCAL_DIR; without that parameter, the URL path is used
                // instead. Only the first file value counts.
                if (decodeParams.containsKey("file")) {
                    path = decodeParams.get("file").get(0);
                }
                File localFile = FileUtil.file(LOCAL_DIR, path);

                // The five index file names are matched exactly. On a match the URL is printed,
                // and break leaves the file-link loop for this row only, so the outer loop moves
                // on to the next row.
                if ("content.jar".equals(localFile.getName())
                        || "compositeArtifacts.jar".equals(localFile.getName())
                        || "artifacts.jar".equals(localFile.getName())
                        || "compositeArtifacts.xml.xz".equals(localFile.getName())
                        || "artifacts.xml.xz".equals(localFile.getName())) {

                    System.out.println(u);
                    break;
                }
            }
        }
    }

    public static long downloadFile(String url, String destFile, int logLevel) {

        log.info("开始下载：{}, 下载路径:{}", url, destFile);

        return -1;
    }

    private static void downloadFile(String fileUrl, String localFilePath) {
        System.out.println("下载文件: " + fileUrl);
        try (HttpResponse response = HttpRequest.get(fileUrl).execute()) {
            if (response.isOk()) {
                FileUtil.mkdir(new File(localFilePath).getParent()); // 确保目录存在
                try (OutputStream out = FileUtil.getOutputStream(localFilePath)) {
                    IoUtil.copy(response.bodyStream(), out);
                }
                System.out.println("文件已保存: " + localFilePath);
            } else {
                System.err.println("下载失败: " + fileUrl);
            }
        } catch (Exception e) {
            System.err.println("下载文件时发生错误: " + fileUrl);
            e.printStackTrace();
        }
    }
}
