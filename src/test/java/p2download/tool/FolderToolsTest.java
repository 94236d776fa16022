/*
 * Runs the main methods of four repository maintenance tools on small file trees and checks the
 * files and the output they leave. Each test writes its fixtures under the fixed paths the tools
 * read. It then calls main and asserts on the result, and deleteWhatTheTestMade removes those
 * trees after every test, so no test depends on another's files.
 */
package p2download.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The tools work on the Windows paths at the top of their classes; on Linux those are names under the working
 * directory, made here and deleted after each test.
 */
class FolderToolsTest {
    /**
     * On Linux the backslash part is one folder name, and the "/a/b" parts appended by the tests
     * are real subfolders below it.
     */
    private static final String REPOSITORY = "E:\\capella-arm\\p2download\\repository";

    @AfterEach
    void deleteWhatTheTestMade() {
        // "C:" is listed because the forward-slash path in the replacer test makes a real "C:"
        // folder in the working directory.
        for (String made : new String[]{REPOSITORY, "H:\\p2\\repository", "C:\\Users\\devuser\\Desktop\\code\\capella2", "C:"}) {
            FileUtil.del(new File(made));
        }
    }

    private static File write(String path, String content) {
        File file = new File(path);
        // Parent folders are made first, which also covers the odd Windows-style names.
        file.getParentFile().mkdirs();
        return FileUtil.writeUtf8String(content, file);
    }

    @Test
    void artifactFixerMovesArtifactsOutOfDoubledFoldersKeepingTheLarger() throws Exception {
        // "a/b/a/b" repeats its folders, so the artifact is expected to move up to "a/b".
        write(REPOSITORY + "/a/b/a/b/artifacts.jar", "moved");
        // Here both places hold a file: the doubled one has 7 bytes and the upper one 14, so the
        // upper one stays and the doubled one is removed.
        write(REPOSITORY + "/c/d/c/d/artifacts.jar", "smaller");
        write(REPOSITORY + "/c/d/artifacts.jar", "the larger one");
        write(REPOSITORY + "/e/f/artifacts.jar", "stays");

        ArtifactFixer.main(new String[0]);

        assertEquals("moved", FileUtil.readUtf8String(new File(REPOSITORY + "/a/b/artifacts.jar")));
        assertFalse(new File(REPOSITORY + "/a/b/a/b/artifacts.jar").exists());
        assertEquals("the larger one", FileUtil.readUtf8String(new File(REPOSITORY + "/c/d/artifacts.jar")));
        assertFalse(new File(REPOSITORY + "/c/d/c/d/artifacts.jar").exists());
        assertTrue(new File(REPOSITORY + "/e/f/artifacts.jar").exists());
    }

    @Test
    void emptyFolderCleanerDeletesNestedEmptyFoldersAndKeepsFiles() {
        // All three levels must go, so the cleaner also removes parents that become empty once
        // their children are deleted.
        new File(REPOSITORY + "/empty/nested/deeper").mkdirs();
        File kept = write(REPOSITORY + "/full/keep.txt", "kept");
        new File(REPOSITORY + "/full/empty").mkdirs();

        EmptyFolderCleaner.main(new String[0]);

        assertFalse(new File(REPOSITORY + "/empty").exists());
        assertFalse(new File(REPOSITORY + "/full/empty").exists());
        assertTrue(kept.exists());
    }

    @Test
    void fileContentReplacerPointsTargetFilesAtTheLocalNexus() {
        // The JSON maps each source URL to the name of a local repository.
        write("C:/Users/devuser/Desktop/downloads/targetLocationUrl.json",
                "{\"https://repo.example/a\":\"targetLocation1\",\"https://repo.example/b\":\"targetLocation2\"}");
        File target = write("C:\\Users\\devuser\\Desktop\\code\\capella2/sub/x.target",
                "<repository location=\"https://repo.example/a\"/>\n<repository location=\"https://repo.example/b/\"/>");
        // The URL also appears in a non-.target file, and that file must stay as it is.
        File other = write("C:\\Users\\devuser\\Desktop\\code\\capella2/readme.txt", "https://repo.example/a");

        FileContentReplacer.main(new String[0]);

        assertEquals("<repository location=\"http://127.0.0.1:8081/repository/targetLocation1\"/>\n"
                + "<repository location=\"http://127.0.0.1:8081/repository/targetLocation2/\"/>\n", FileUtil.readUtf8String(target));
        assertEquals("https://repo.example/a", FileUtil.readUtf8String(other));
    }

    @Test
    void jarFileValidatorDeletesBrokenJarsAndPrintsTheirRepositoryUrlOnce() throws Exception {
        String repository = "H:\\p2\\repository/r1";
        // Only r1 has url.txt, so broken jars in r2 have no URL to print.
        write(repository + "/url.txt", "http://repo.example/r1");
        File good = new File(repository + "/plugins/good.jar");
        good.getParentFile().mkdirs();
        // A real plugin jar from the stubs folder serves as the valid case, and the "not a zip"
        // files serve as the broken ones.
        FileUtil.copy(new File("stubs/p2site/simple/plugins/stub.plugin_1.0.0.jar"), good, true);
        File broken1 = write(repository + "/plugins/broken1.jar", "not a zip");
        File broken2 = write(repository + "/features/broken2.jar", "not a zip");
        File withoutUrl = write("H:\\p2\\repository/r2/plugins/broken3.jar", "not a zip");
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            JarFileValidator.main(new String[0]);
        } finally {
            System.setOut(console);
        }

        assertTrue(good.exists());
        assertFalse(broken1.exists());
        assertFalse(broken2.exists());
        assertFalse(withoutUrl.exists());
        // r1 holds two broken jars but its URL must be printed once. r2 gives ">>>>>null". Sorting
        // makes the order of the output irrelevant, and it puts "h" before "n".
        assertEquals(Arrays.asList(">>>>>http://repo.example/r1", ">>>>>null"),
                Arrays.stream(printed.toString("UTF-8").split("\\R")).sorted().collect(Collectors.toList()));
    }
}
