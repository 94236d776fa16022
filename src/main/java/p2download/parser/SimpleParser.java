/*
 * Downloads a p2 repository's artifact index from the job's URL, parses it, and queues an
 * asynchronous download for every artifact it lists. parseAndDownload tries three index file names
 * in turn and stops at the first one that downloads. The file-based parseArtifacts first builds
 * output-path rules from the rule elements, then resolves each artifact's target path through
 * them. Once the job's parse flag is set, later calls skip parsing and skip the follow-up metadata
 * refresh.
 */
package p2download.parser;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import p2download.vo.ArtifactVO;
import p2download.vo.Job;
import p2download.vo.MappingVo;
import p2download.vo.RuleVo;

/**
 * 简单库解析
 */
public class SimpleParser extends AbstratParser {
    @Override
    public boolean parseAndDownload(Job job) throws IOException {

        // 先下载一个content.jar
        asyncdownloadFile(job.getUrl(), job.getRepositoryDir(), "content.jar", 0);

        // The || chain short-circuits: artifacts.xml.xz is tried only when artifacts.jar could not
        // be downloaded, and artifacts.xml only when neither earlier file could. A file that
        // downloads but then fails to parse still counts as success here, because the name-based
        // overload returns true for any non-null download.
        boolean rs = parseArtifacts(job, "artifacts.jar");
        rs = rs || parseArtifacts(job, "artifacts.xml.xz");
        rs = rs || parseArtifacts(job, "artifacts.xml");

        System.out.println("简单库解析：" + job.getUrl() + (rs ? "成功" : "失败"));

        return rs;
    }

    private boolean parseArtifacts(Job job, String fileName) {

        File artifactsFile = downloadFile(job.getUrl(), job.getRepositoryDir(), fileName);


        if (null != artifactsFile) {

            // Parsing happens only while the parse flag is false. After one successful parse the
            // flag is set, so a later call that downloads another index file returns true without
            // parsing it or queuing the refresh again.
            if (!job.isParseFlag() && parseArtifacts(job, artifactsFile)) {
                job.setParseFlag(true);

                // parseArtifacts解析过，回头刷新一下其他文件，最新的artifact内容回下载到源目录下
                asyncdownloadFile(job.getUrl(), job.getRepositoryDir(), "artifacts.xml.xz", 1);
                asyncdownloadFile(job.getUrl(), job.getRepositoryDir(), "artifacts.xml", 1);
                asyncdownloadFile(job.getUrl(), job.getRepositoryDir(), "content.jar", 1);
                asyncdownloadFile(job.getUrl(), job.getRepositoryDir(), "content.xml.xz", 1);
                asyncdownloadFile(job.getUrl(), job.getRepositoryDir(), "content.xml", 1);
                asyncdownloadFile(job.getUrl(), job.getRepositoryDir(), "p2.index", 1);
                asyncdownloadFile(job.getUrl(), job.getRepositoryDir(), "site.xml", 1);
            }

            return true;
        }
        return false;
    }

    private boolean parseArtifacts(Job job, File artifactsFile) {

        Document document = xmlExtractor(artifactsFile.getAbsolutePath());

        if (null == document) {// 解析文档失败
            System.out.println("解析文档失败：" + artifactsFile.getAbsolutePath());
            return false;
        }

        MappingVo mappingVo = new MappingVo();

        // All rule elements are read into the mapping before any artifact is visited, because
        // getTargetUrl below resolves each artifact's path from these rules. getElementsByTagName
        // searches the whole document, so rules nested anywhere are collected, in document order.
        NodeList childNodes = document.getElementsByTagName("rule");
        for (int i = 0; i < childNodes.getLength(); i++) {
            Element childElement = (Element) childNodes.item(i);
            mappingVo.getRules().add(new RuleVo(childElement.getAttribute("filter"), childElement.getAttribute("output")));
        }

        childNodes = document.getElementsByTagName("artifact");
        for (int i = 0; i < childNodes.getLength(); i++) {
            Element childElement = (Element) childNodes.item(i);

            ArtifactVO artifactVO = new ArtifactVO(childElement.getAttribute("classifier"), childElement.getAttribute("id"), childElement.getAttribute("version"));

            // The property lookup is scoped to this artifact element but also finds descendants at
            // any depth. Under DOM rules, a missing attribute reads as an empty string.
            NodeList nodeList = childElement.getElementsByTagName("property");
            for (int j = 0; j < nodeList.getLength(); j++) {
                Element element = (Element) nodeList.item(j);
                artifactVO.getProperty().put(element.getAttribute("name"), element.getAttribute("value"));
            }

            String targetUrl = mappingVo.getTargetUrl(artifactVO);
            artifactVO.setTargetPath(targetUrl);
            asyncdownloadFile(job.getUrl(), job.getRepositoryDir(), artifactVO);
        }

        // Reaching here means the document parsed, so the result is true even if it held no
        // artifact elements.
        return true;
    }
}
