package com.sun.swup.client.common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LocalCache copies the new analysis result line by line into the user's local cache,
 * $HOME/.softwareupdate/ASSETID/, ending each line with a newline, and keeps the backup when
 * there is no new result. The file names, which come from smpatch on a Solaris host, are
 * set here directly.
 */
public class LocalCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String userHome;

    @Before
    public void setUp() throws Exception {
        userHome = System.getProperty("user.home");
        File home = folder.newFolder("home");
        System.setProperty("user.home", home.getPath());
        LocalCache.homeDirectory = home.getPath();
        NAUtils.assetId = "N4711";
        LocalCache.newAnalysisFile = "analysis";
        LocalCache.fqSaveAnalysisFile = null;
    }

    @After
    public void tearDown() {
        System.setProperty("user.home", userHome);
        LocalCache.homeDirectory = null;
        LocalCache.newAnalysisFile = null;
        LocalCache.fqNewAnalysisFile = null;
        LocalCache.fqSaveAnalysisFile = null;
        NAUtils.assetId = null;
    }

    @Test
    public void copiesAnalysisIntoLocalCache() throws Exception {
        File result = folder.newFile("new-analysis");
        Files.write(result.toPath(), "118833-36.id=118833-36\n120900-04.id=120900-04".getBytes(StandardCharsets.UTF_8));
        LocalCache.fqNewAnalysisFile = result.getPath();

        assertEquals(0, LocalCache.saveAnalysisResult(false));
        File saved = new File(System.getProperty("user.home"), ".softwareupdate/N4711/analysis");
        assertEquals(saved.getPath(), LocalCache.getFullyQualifiedSaveAnalysisFile(false));
        assertEquals("118833-36.id=118833-36\n120900-04.id=120900-04\n",
            new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        // No new result: nothing to copy is no failure, and the backup stays as it was.
        LocalCache.fqNewAnalysisFile = new File(folder.getRoot(), "missing").getPath();
        assertEquals(0, LocalCache.saveAnalysisResult(false));
        assertEquals("118833-36.id=118833-36\n120900-04.id=120900-04\n",
            new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }
}
