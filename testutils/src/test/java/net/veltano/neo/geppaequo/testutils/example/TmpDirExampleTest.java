package net.veltano.neo.geppaequo.testutils.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import net.veltano.neo.geppaequo.testutils.AbstractTestWithTmpJavaIOTmpDir;

import org.junit.Test;

public class TmpDirExampleTest extends AbstractTestWithTmpJavaIOTmpDir {

    @Test
    public void javaIoTmpdirIsTheFolderOfThePlaceholder() throws Exception {
        String tmpdir = System.getProperty("java.io.tmpdir");
        assertEquals(javaIOTmpdir, tmpdir);
        assertTrue(new File(tmpdir, "placeholderDoNotRemoveMe.txt").isFile());
        File created = File.createTempFile("example", ".txt");
        assertEquals(new File(tmpdir).getCanonicalPath(), created.getParentFile().getCanonicalPath());
        assertTrue(created.delete());
    }
}
