/*
 * Reads a repository's composite metadata, queues its companion files and hands each listed child
 * to the context as a new job. It returns false when no composite file could be read.
 */
package p2download.parser;

import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import p2download.vo.Job;

/**
 * 复合库解析
 */
public class CompositeParser extends AbstratParser {
    /**
     * Tries compositeArtifacts.jar, compositeArtifacts.xml.xz and compositeArtifacts.xml in that
     * order, and hands every child repository to the context as a new job. The result says whether
     * a composite file was read.
     */
    @Override
    public boolean parseAndDownload(Job job) throws IOException {
        // Each fallback runs only when the previous form gave null, whether its download failed or
        // its XML could not be read. Because downloadFile reuses stored files, a rerun may read no
        // network data at all.
        Document document = readComposite(job, "compositeArtifacts.jar");
        document = null != document ? document : readComposite(job, "compositeArtifacts.xml.xz");
        document = null != document ? document : readComposite(job, "compositeArtifacts.xml");

        System.out.println("复合库解析：" + job.getUrl() + (null != document ? "成功" : "失败"));
        if (null == document) {
            return false;
        }

        // Companion files are queued only after a composite file was read, with log level 1, so a
        // failure is logged as a warning.
        asyncdownloadFile(job.getUrl(), job.getRepositoryDir(), "compositeContent.jar", 1);
        asyncdownloadFile(job.getUrl(), job.getRepositoryDir(), "compositeContent.xml", 1);
        asyncdownloadFile(job.getUrl(), job.getRepositoryDir(), "p2.index", 1);

        NodeList children = document.getElementsByTagName("child");
        for (int i = 0; i < children.getLength(); i++) {
            String location = ((Element) children.item(i)).getAttribute("location");
            // 子库位置相对于本库的url，也可以是绝对地址
            String childUrl = URLUtil.completeUrl(StrUtil.addSuffixIfNot(job.getUrl(), "/"), location);
            // Children get the parent's outputDir, not its repository directory, so each is stored
            // at its own path under the same root.
            context.parseAndDownload(new Job(childUrl, job.getOutputDir()));
        }
        return true;
    }

    /**
     * Null when the file could not be downloaded or read.
     */
    private Document readComposite(Job job, String fileName) {
        File file = downloadFile(job.getUrl(), job.getRepositoryDir(), fileName);
        return null == file ? null : xmlExtractor(file.getAbsolutePath());
    }
}
