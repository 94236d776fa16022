/*
 * Serves the stubs/dirlist folder through TestServer and points DirectoryDownloader at it with a
 * system property. It then captures standard output while main crawls, and compares the printed
 * URLs with the site's three metadata files.
 */
package p2download.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.hutool.core.io.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import p2download.TestServer;

class DirectoryDownloaderTest {

    @Test
    void crawlsFoldersAndPrintsEachMetadataFileUrl() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try (TestServer site = new TestServer("/", new File("stubs/dirlist"))) {
            System.setProperty("DirectoryDownloader.baseUrl", site.url("/"));
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            DirectoryDownloader.main(new String[0]);
            // Standard output is restored here for the normal path and again in finally, in case
            // main throws.
            System.setOut(console);

            // Lines are split on any line break, non-URL lines are dropped, and the rest are
            // sorted, so the crawl order does not matter.
            List<String> urls = Arrays.stream(printed.toString("UTF-8").split("\\R"))
                    .filter(line -> line.startsWith("http")).sorted().collect(Collectors.toList());
            assertEquals(Arrays.asList(site.url("/releases/1.0/artifacts.jar"), site.url("/releases/1.0/content.jar"),
                    site.url("/releases/compositeArtifacts.jar")), urls);
        } finally {
            System.setOut(console);
            // Removes what the downloader writes under its Windows-style paths, which on other
            // systems become relative names in the working directory.
            FileUtil.del(new File("E:"));
            FileUtil.del(new File("E:\\capella-arm\\p2download\\downloads"));
        }
    }
}
