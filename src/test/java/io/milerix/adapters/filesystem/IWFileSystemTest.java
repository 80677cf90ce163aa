/*
 * Tests IWFileSystem and its HdfsUtils against a single-datanode MiniDFSCluster that is started
 * once for the class, with the local file system as the second target for cross-system copies.
 * Before each test a fresh IWFileSystem is opened on the cluster root, and it is closed after the
 * test. Files are written through getOutputStream and read back through HdfsUtils.read. Each test
 * uses its own top-level directory because files stay on the shared cluster across tests.
 */
package io.milerix.adapters.filesystem;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each job against an in-process HDFS, with the local file system as the second one.
 */
public class IWFileSystemTest {
    /**
     * Shared by every test in the class. Nothing is wiped between tests, so paths must not
     * collide.
     */
    private static MiniDFSCluster cluster;
    /**
     * Every test appends "/..." paths to this cluster URI.
     */
    private static String hdfs;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private IWFileSystem fileSystem;
    private HdfsUtils utils;

    @BeforeClass
    public static void startCluster() throws IOException {
        cluster = new MiniDFSCluster.Builder(new Configuration()).numDataNodes(1).build();
        // Blocks until the cluster is up, so the first test cannot race its startup.
        cluster.waitActive();
        hdfs = cluster.getURI().toString();
    }

    @AfterClass
    public static void stopCluster() {
        cluster.shutdown();
    }

    @Before
    public void open() {
        // The trailing "/" makes this the root of the cluster URI, and the file system is chosen
        // from its scheme.
        fileSystem = IWFileSystem.getFileSystemFromPath(hdfs + "/");
        utils = fileSystem.getHdfsUtils();
    }

    @After
    public void close() {
        // Needed for each test's instance, since the first test shows that a closed instance fails
        // later calls.
        fileSystem.close();
    }

    private void write(IWFileSystem target, String path, String content) throws IOException {
        // Closing the stream completes the file, so the read-backs that follow see all of its
        // content.
        try (OutputStream out = target.getOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String read(String path) throws IOException {
        try (InputStream in = utils.read(path)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /**
     * Compares by bare name, so the assertions do not depend on the cluster's host and port.
     */
    private static Set<String> names(Set<Location> locations) {
        return locations.stream().map(Location::getName).collect(Collectors.toSet());
    }

    private static Set<String> setOf(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Test
    public void opensFromPathAndConfigurationAndCloses() throws IOException {
        try (IWFileSystem local = IWFileSystem.getFileSystemFromPath(tmp.getRoot().toURI().toString())) {
            assertTrue(local.getHdfsUtils().exists(tmp.getRoot().toURI().toString()));
        }
        // Builds the same kind of file system from a configuration of URI plus an empty second
        // argument, not from a path.
        IWFileSystem fromConfiguration = new IWFileSystem(new FileSystemConfiguration(URI.create(hdfs), ""));
        write(fromConfiguration, hdfs + "/open/f", "x");
        assertTrue(utils.exists(hdfs + "/open/f"));
        fromConfiguration.close();
        // After close, calls through its HdfsUtils raise IOException.
        assertThrows(IOException.class, () -> fromConfiguration.getHdfsUtils().exists(hdfs + "/open/f"));
        // An unknown scheme fails with this message whether the file system comes from a path or
        // from a configuration.
        assertEquals("FILESYSTEM_INITIALIZER_ERROR", assertThrows(RuntimeException.class,
                () -> IWFileSystem.getFileSystemFromPath("nosuch://x/")).getMessage());
        assertEquals("FILESYSTEM_INITIALIZER_ERROR", assertThrows(RuntimeException.class,
                () -> new IWFileSystem(new FileSystemConfiguration(URI.create("nosuch://x/"), ""))).getMessage());
    }

    @Test
    public void writesAndReadsBack() throws IOException {
        write(fileSystem, hdfs + "/rw/file.txt", "hello");
        assertEquals("hello", read(hdfs + "/rw/file.txt"));
        // A missing file surfaces as a RuntimeException, not as a checked IOException.
        assertThrows(RuntimeException.class, () -> utils.read(hdfs + "/rw/missing.txt"));
    }

    @Test
    public void listsFilesRecursively() throws IOException {
        write(fileSystem, hdfs + "/list/a.txt", "1");
        write(fileSystem, hdfs + "/list/d/e/b.txt", "2");
        // The _SUCCESS marker is expected to be absent from both listings below, while files two
        // levels deep are included.
        write(fileSystem, hdfs + "/list/d/_SUCCESS", "");
        assertEquals(setOf("a.txt", "b.txt"), new HashSet<>(utils.getFilesRecursive(hdfs + "/list")));
        assertEquals(setOf(hdfs + "/list/a.txt", hdfs + "/list/d/e/b.txt"),
                new HashSet<>(utils.getRecursiveFilesAbsolutePath(hdfs + "/list")));
        // A directory that does not exist yields an empty list instead of an exception.
        assertTrue(utils.getFilesRecursive(hdfs + "/list/none").isEmpty());
    }

    @Test
    public void createsDirectories() throws IOException {
        write(fileSystem, hdfs + "/create/keep.txt", "1");
        // With false the existing directory and its file are kept, and the call still returns
        // true.
        assertTrue(utils.createDirIfNotExists(hdfs + "/create", false));
        assertTrue(utils.exists(hdfs + "/create/keep.txt"));
        // With true the directory is recreated empty, so keep.txt is gone afterwards.
        assertTrue(utils.createDirIfNotExists(hdfs + "/create", true));
        assertTrue(utils.exists(hdfs + "/create"));
        assertFalse(utils.exists(hdfs + "/create/keep.txt"));
        assertTrue(utils.mkdirs(hdfs + "/create/x/y"));
        assertTrue(utils.exists(hdfs + "/create/x/y"));
    }

    @Test
    public void deletesDirectories() throws IOException {
        write(fileSystem, hdfs + "/delete/d/f", "1");
        assertTrue(utils.deleteDirIfExists(hdfs + "/delete/d"));
        assertFalse(utils.exists(hdfs + "/delete/d"));
        // Returns true even when the directory is already absent.
        assertTrue(utils.deleteDirIfExists(hdfs + "/delete/d"));
    }

    @Test
    public void copiesDirectoryToAnotherFileSystem() throws IOException {
        write(fileSystem, hdfs + "/copy/top.txt", "top");
        write(fileSystem, hdfs + "/copy/sub/deep.txt", "deep");
        File dst = tmp.newFolder("dst");
        // This stale file checks that the overwrite flag clears the destination before copying.
        Files.write(new File(dst, "stale.txt").toPath(), new byte[0]);
        try (IWFileSystem local = IWFileSystem.getFileSystemFromPath(dst.toURI().toString())) {
            String dstUri = dst.toURI().toString();
            assertTrue(utils.copyDir(hdfs + "/copy", dstUri, true, local));
            assertFalse(new File(dst, "stale.txt").exists());
            assertEquals("deep", new String(Files.readAllBytes(new File(dst, "sub/deep.txt").toPath()), StandardCharsets.UTF_8));
            assertTrue(new File(dst, "top.txt").exists());
            // A source that does not exist gives false instead of throwing.
            assertFalse(utils.copyDir(hdfs + "/copy/none", dstUri, true, local));
        }
    }

    @Test
    public void copiesFromLocalFile() throws IOException {
        File local = tmp.newFile("local.txt");
        Files.write(local.toPath(), "from local".getBytes(StandardCharsets.UTF_8));
        utils.copyFromLocalFile(local.toURI().toString(), hdfs + "/fromlocal/copy.txt");
        assertEquals("from local", read(hdfs + "/fromlocal/copy.txt"));
    }

    @Test
    public void movesDirectoriesAndFiles() throws IOException {
        write(fileSystem, hdfs + "/move/src/f", "moved");
        write(fileSystem, hdfs + "/move/dst/old", "old");
        // The destination's old contents are replaced rather than merged, and the source directory
        // no longer exists afterwards.
        utils.moveDirToDir(hdfs + "/move/src", hdfs + "/move/dst");
        assertEquals("moved", read(hdfs + "/move/dst/f"));
        assertFalse(utils.exists(hdfs + "/move/dst/old"));
        assertFalse(utils.exists(hdfs + "/move/src"));
        // The missing parent directories of the target are created by the move.
        utils.moveDirToDir(hdfs + "/move/dst", hdfs + "/move/new/parent/dst");
        assertEquals("moved", read(hdfs + "/move/new/parent/dst/f"));
        utils.moveFileToFile(hdfs + "/move/new/parent/dst/f", hdfs + "/move/g");
        assertEquals("moved", read(hdfs + "/move/g"));
        // Moving a file that does not exist raises a RuntimeException.
        assertThrows(RuntimeException.class, () -> utils.moveFileToFile(hdfs + "/move/none", hdfs + "/move/h"));
    }

    @Test
    public void findsPartitions() throws IOException {
        write(fileSystem, hdfs + "/part/a=1/b=2/f", "1");
        write(fileSystem, hdfs + "/part/a=1/b=2/g", "2");
        write(fileSystem, hdfs + "/part/a=2/f", "3");
        write(fileSystem, hdfs + "/part/top", "4");
        // Partitions are the relative paths of directories that hold files. "a=1/b=2" appears once
        // despite having two files, and the top-level file "top" adds nothing.
        assertEquals(setOf("a=1/b=2", "a=2"), utils.getSubDirsPartitions(hdfs + "/part"));
        // A path without a scheme is resolved against the file system's working directory.
        write(fileSystem, "relative/a=1/f", "5");
        write(fileSystem, "relative/top", "6");
        assertEquals(setOf("a=1"), utils.getSubDirsPartitions("relative"));
        // From the root, partitions keep their full relative prefix, such as "part/a=2".
        assertTrue(utils.getSubDirsPartitions(hdfs + "/").contains("part/a=2"));
        // Asking for partitions of a file, not a directory, raises IllegalStateException.
        assertThrows(IllegalStateException.class, () -> utils.getSubDirsPartitions(hdfs + "/part/top"));
    }

    @Test
    public void recognisesRoot() {
        assertTrue(utils.isRoot("/"));
        // Both the bare "/" and the cluster URI followed by "/" count as root.
        assertTrue(utils.isRoot(hdfs + "/"));
        assertFalse(utils.isRoot(hdfs + "/a"));
    }

    @Test
    public void listsChildren() throws IOException {
        write(fileSystem, hdfs + "/children/d1/f", "1");
        write(fileSystem, hdfs + "/children/d2/f", "2");
        write(fileSystem, hdfs + "/children/f3", "3");
        assertEquals(setOf("d1", "d2"), names(utils.getChildDirectories(hdfs + "/children")));
        assertEquals(setOf("f3"), names(utils.getChildFiles(hdfs + "/children")));
    }

    @Test
    public void countsFiles() throws IOException {
        write(fileSystem, hdfs + "/count/a", "1");
        write(fileSystem, hdfs + "/count/d/b", "2");
        // The count is recursive: "a" plus the nested "d/b" gives 2. A missing directory counts as
        // 0.
        assertEquals(2, utils.getFileCountInDirectory(hdfs + "/count"));
        assertEquals(0, utils.getFileCountInDirectory(hdfs + "/count/none"));
    }

    @Test
    public void createsLocations() {
        Location location = fileSystem.createLocation(hdfs + "/loc/a/b");
        // getFullPath and getParent keep the scheme and authority, while getFullPathWithoutUri
        // drops them, leaving "/loc/a/b".
        assertEquals(hdfs + "/loc/a/b", location.getFullPath());
        assertEquals("/loc/a/b", location.getFullPathWithoutUri());
        assertEquals(hdfs + "/loc/a", location.getParent());
        assertEquals("b", location.getName());
        // The two-argument form joins the parent and the child name with "/", giving hdfs +
        // "/loc/c".
        Location child = fileSystem.createLocation(hdfs + "/loc", "c");
        assertEquals(hdfs + "/loc/c", child.getFullPath());
        assertEquals("c", child.getName());
    }
}
