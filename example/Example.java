/*
 * Creates a directory, writes one small UTF-8 file into each of two partition-style
 * subdirectories, then prints a recursive file listing, the partition paths, the file count and
 * the contents of one file. Every call goes through the IWFileSystem chosen from the URI's scheme,
 * and the try-with-resources block closes it after all of these steps.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import io.milerix.adapters.filesystem.HdfsUtils;
import io.milerix.adapters.filesystem.IWFileSystem;

/**
 * Writes two files under partition directories of the given directory URI, then lists and reads
 * them back.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String dir = args[0];
        try (IWFileSystem fileSystem = IWFileSystem.getFileSystemFromPath(dir)) {
            HdfsUtils utils = fileSystem.getHdfsUtils();
            // Passing true makes the call recreate the directory empty, as the tests show for an
            // existing one, so files left by an earlier run are removed first.
            utils.createDirIfNotExists(dir, true);
            // The two entries give one nested partition and one flat one, and getSubDirsPartitions
            // reports them as "a=1/b=2" and "a=2".
            for (String partition : new String[]{"a=1/b=2", "a=2"}) {
                try (OutputStream out = fileSystem.getOutputStream(dir + "/" + partition + "/data.txt")) {
                    out.write(("rows of " + partition + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            System.out.println("files: " + utils.getRecursiveFilesAbsolutePath(dir));
            System.out.println("partitions: " + utils.getSubDirsPartitions(dir));
            System.out.println("file count: " + utils.getFileCountInDirectory(dir));
            try (InputStream in = utils.read(dir + "/a=2/data.txt")) {
                byte[] buffer = new byte[1024];
                // A single read into a 1024-byte buffer is enough here because the file holds just
                // "rows of a=2\n", which is 12 bytes.
                int length = in.read(buffer);
                System.out.print("content: " + new String(buffer, 0, length, StandardCharsets.UTF_8));
            }
        }
    }
}
