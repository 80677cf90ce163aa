/*
 * Wraps a Hadoop FileSystem with string-path helpers for listing, creating, deleting, copying,
 * moving and reading files and directories. Most public methods turn their string into a Path
 * through a Location built from the shared configuration, then call the FileSystem. isRoot,
 * getChildDirectories, getChildFiles, mkdirs and read instead parse the string with Path directly.
 * A private recursive walk skips names starting with an underscore, and it feeds both file
 * listings and partition discovery. The FileSystem is handed in by the owning IWFileSystem and is
 * never closed here.
 */
package io.milerix.adapters.filesystem;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdfsUtils {

    private final Logger LOGGER = LoggerFactory.getLogger(HdfsUtils.class);

    private FileSystem fs;
    private FileSystemConfiguration configuration;

    /**
     * Receives the FileSystem and configuration of the IWFileSystem that builds it, so both
     * objects act on the same open FileSystem.
     */
    protected HdfsUtils(FileSystem fs, FileSystemConfiguration configuration) {
        this.fs = fs;
        this.configuration = configuration;
    }

    /**
     * Depth-first walk that returns the file paths under path, without the directories themselves.
     * A missing path gives an empty list rather than an exception.
     */
    private List<Path> getFilesRecursive(Path path) throws IOException {
        List<Path> paths = new ArrayList<>();
        if (!fs.exists(path)) {
            return paths;
        }

        FileStatus[] files = fs.listStatus(path);

        for (FileStatus file : files) {
            if (file.isDirectory()) {
                paths.addAll(getFilesRecursive(file.getPath()));
            } else {
                // Names starting with an underscore, such as Hadoop's _SUCCESS marker, are left
                // out of every listing built on this walk.
                if (!file.getPath().getName().startsWith("_"))
                    paths.add(file.getPath());
            }
        }
        return paths;
    }

    /**
     * Only the Location's Path is returned, so the string is parsed by Path as given.
     */
    private Path getPath(String path) {
        Location location = new Location(configuration,path);
        return location.path;
    }

    /**
     * The child is resolved against the parent by Path, e.g. "/out" and "a=1" give "/out/a=1".
     */
    private Path getPath(String parent, String child) {
        Location location = new Location(configuration,parent,child);
        return location.path;
    }

    /**
     * Keeps only base names, so equal names in different subdirectories show up more than once and
     * can't be told apart.
     */
    public List<String> getFilesRecursive(String pathStr) throws IOException {
        Path path = getPath(pathStr);

        List<Path> paths = getFilesRecursive(path);
        return paths.stream().map(file -> file.getName()).collect(Collectors.toList());
    }

    /**
     * Keeps each path string exactly as the listing returned it, so a scheme and authority stay in
     * it when the listing gives qualified paths.
     */
    public List<String> getRecursiveFilesAbsolutePath(String pathStr) throws IOException {
        Path path = getPath(pathStr);
        List<Path> paths = getFilesRecursive(path);
        return paths.stream().map(file -> file.toString()).collect(Collectors.toList());
    }

    /**
     * Returns true when the directory exists after the call. With emptyIfExists, an existing
     * directory is deleted recursively and made again, so its contents are lost. Any exception
     * becomes a RuntimeException carrying "{HADOOP_CREATE_FOLDER_ERROR}" and the cause.
     */
    public boolean createDirIfNotExists(String pathStr, boolean emptyIfExists) {
        try {
            LOGGER.debug("Creating hdfs folder {} recursive", pathStr);
            Path path = getPath(pathStr);
            if (fs.exists(path)) {
                LOGGER.debug("hdfs folder {} already exists", path.toString());
                if (emptyIfExists) {
                    LOGGER.warn("emptying hdfs folder {} as it already exists", path.toString());
                    fs.delete(path, true);
                }
            }
            // After a delete, the first exists is false, so mkdirs runs. When the directory was
            // left alone, exists short-circuits and mkdirs is skipped.
            if(fs.exists(path) || fs.mkdirs(path)) {
                return true;
            } else {
                LOGGER.error("Unable to create the directory: " + path);
                return false;
            }
        } catch (Exception e) {
            LOGGER.error("Error while trying to create hdfs path {}", pathStr);
            LOGGER.error("Exception {}", e);
            throw new RuntimeException("{HADOOP_CREATE_FOLDER_ERROR}", e);
        }
    }

    /**
     * Returns true both when the directory was deleted and when it was absent. Failures surface
     * only as a RuntimeException carrying "{HADOOP_DELETE_FOLDER_ERROR}".
     */
    public boolean deleteDirIfExists(String pathStr) {
        try {
            LOGGER.trace("Deleting hdfs folder {}", pathStr);
            Path path = getPath(pathStr);
            if (fs.exists(path)) {
                LOGGER.trace("hdfs folder {} exists", pathStr);
                fs.delete(path, true);
                LOGGER.trace("hdfs folder {} deleted", pathStr);
            } else {
                LOGGER.trace("hdfs folder {} does not exist", pathStr);
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("Error while trying to delete hdfs path {}", pathStr);
            LOGGER.error("Exception {}", e);
            throw new RuntimeException("{HADOOP_DELETE_FOLDER_ERROR}", e);
        }
    }

    public boolean exists(String pathStr) throws IOException {
        return fs.exists(getPath(pathStr));
    }

    /**
     * Recursively copies the contents of src on this file system into dst on destFileSystem, which
     * may use another cluster or scheme. Returns false when src is missing, dst can't be prepared,
     * or any child copy fails. It stops at the first failure, so a partial copy can remain. With
     * overwrite, an existing dst is deleted and made again; without it, files are copied into the
     * existing dst.
     */
    public boolean copyDir(String srcStr, String dstStr, boolean overwrite, IWFileSystem destFileSystem) throws IOException {
        LOGGER.debug("Trying copy src {} to dst {} overWrite {}", srcStr, dstStr, overwrite);
        Path src = getPath(srcStr);
        Path dst = getPath(dstStr);
        if (!fs.exists(src)) {
            return false;
        }

        // The destination's FileSystem field is reached directly, which works because both classes
        // share a package.
        if (destFileSystem.fs.exists(dst)) {
            if (overwrite) {
                if (!destFileSystem.fs.delete(dst, true) || !destFileSystem.fs.mkdirs(dst)) {
                    return false;
                }
            }
        } else {
            if (!destFileSystem.fs.mkdirs(dst)) {
                return false;
            }
        }

        LOGGER.debug("Copying {} to {}.", src, dst);
        for (FileStatus file : fs.listStatus(src)) {
            Path filePath = file.getPath();
            boolean status = false;
            if (file.isDirectory()) {
                // A subdirectory recurses into dstStr joined with its name, e.g. /in/a copied to
                // /out goes to /out/a.
                status = copyDir(filePath.toString(), getPath(dstStr,filePath.getName()).toString(), overwrite, destFileSystem);
            } else {
                LOGGER.debug("Copying file {}.", filePath);
                // Because dst is a directory, FileUtil.copy puts the file under dst with its own
                // name. Passing false keeps the source.
                status = FileUtil.copy(fs, filePath, destFileSystem.fs, dst, false, destFileSystem.fs.getConf());
            }
            if (!status) {
                return false;
            }
        }

        return true;
    }
    /**
     * The local source string is resolved through getPath just like the destination.
     */
    public void copyFromLocalFile(String src, String dest) throws IOException{
        Path source = getPath(src);
        Path destination = getPath(dest);
        fs.copyFromLocalFile(source, destination);
    }

    /**
     * Replaces destDir with srcDir. The destination is deleted first because renaming onto an
     * existing directory would nest the source inside it. Its parent is then made so the rename
     * has somewhere to land.
     */
    public void moveDirToDir(String srcDir, String destDir) throws IOException {
        Path source = getPath(srcDir);
        Path destination = getPath(destDir);
        deleteDirIfExists(destDir);
        // The mkdirs result is not checked; a failure here shows up as a failed rename.
        fs.mkdirs(destination.getParent());
        if (!fs.rename(source, destination)) {
            throw new RuntimeException("Couldn't moveDir " + source.toString() + " to dir " + destination.toString());
        }
        LOGGER.debug("dir {} moved successfully to {}", srcDir, destDir);
    }

    /**
     * A single rename; a false result becomes a RuntimeException naming both paths.
     */
    public void moveFileToFile(String srcFile, String destFile) throws IOException {
        Path source = getPath(srcFile);
        Path destination = getPath(destFile);
        if (!fs.rename(source, destination)) {
            throw new RuntimeException("Couldn't move file  " + source.toString() + " to file " + destination.toString());
        }
    }

    /**
     * Returns the distinct relative directory paths below parentPath, such as "a=1/b=2", that hold
     * at least one non-underscore file. Files directly under parentPath add nothing. An existing
     * non-directory fails the Preconditions check with IllegalStateException, and a missing path
     * gives an empty set.
     */
    public Set<String> getSubDirsPartitions(String parentPath) throws IOException {
        Path path = getPath(parentPath);
        if (fs.exists(path)) {
            Preconditions.checkState(fs.isDirectory(path),
                    String.format("Expecting %s to be a dir but it is a file", parentPath));
        }

        // Qualifying and then taking only the URI path lets it be compared with the listed files'
        // parent paths without scheme or authority.
        String absoluteParentPath = fs.makeQualified(path).toUri().getPath();
        LOGGER.trace("  location: {}", parentPath);

        List<Path> filesRecursive = this.getFilesRecursive(path);

        List<String> subDirList = new ArrayList<String>();
        for (Path file : filesRecursive) {
            String parentDir = file.getParent().toUri().getPath();
            // Files sitting directly in the parent directory are not partitions.
            if (parentDir.equalsIgnoreCase(absoluteParentPath)) {
                continue;
            }
            // The +1 skips the separating slash, which the root already ends with. For example,
            // parent /data/t and file /data/t/a=1/b=2/f give "a=1/b=2".
            String partition = parentDir.substring(parentDir.indexOf(absoluteParentPath) + absoluteParentPath.length() + (path.isRoot() ? 0 : 1));
            LOGGER.trace("Found partition directory: {}", parentDir);
            LOGGER.trace("Relative path: {}", partition);
            subDirList.add(partition);
        }
        // Each file in one directory adds the same partition string, so the set collapses those
        // duplicates.
        return new HashSet<>(subDirList);

    }

    /**
     * Only parses the string and never touches the file system.
     */
    public boolean isRoot(String pathStr) {
        Path path = new Path(pathStr);
        return path.isRoot();
    }

    /**
     * Lists only direct children, parsing parentPath without the configuration. The Locations made
     * here carry no URI prefix or base path.
     */
    public Set<Location> getChildDirectories(String parentPath) throws IOException {
        Path parent = new Path(parentPath);
        Set<Location> childDirs = new HashSet<>();
        for (FileStatus status: fs.listStatus(parent)) {
            if (status.isDirectory()) {
                childDirs.add(new Location(status.getPath().toString()));
            }
        }
        return childDirs;
    }

    /**
     * Same walk as getChildDirectories, keeping everything that is not a directory.
     */
    public Set<Location> getChildFiles(String parentPath) throws IOException {
        Path parent = new Path(parentPath);
        Set<Location> childFiles = new HashSet<>();
        for (FileStatus status: fs.listStatus(parent)) {
            if (!status.isDirectory()) {
                childFiles.add(new Location(status.getPath().toString()));
            }
        }
        return childFiles;
    }

    /**
     * Counts files in every subdirectory through the content summary, and unlike getFilesRecursive
     * it includes underscore names. A missing directory gives 0 instead of an exception.
     */
    public long getFileCountInDirectory(String directory) throws IOException{
        if (!fs.exists(getPath(directory))){
            LOGGER.warn("Directory {} does not exist returning file count as 0", directory);
            return 0;
        }
        return fs.getContentSummary(getPath(directory)).getFileCount();
    }

    /**
     * Builds the Path directly rather than through Location, and returns the raw mkdirs result.
     */
    public boolean mkdirs(String pathStr) throws IOException {
        Path path = new Path(pathStr);
        return fs.mkdirs(path);
    }

    /**
     * The caller owns the returned stream and must close it. A missing path gives a
     * RuntimeException rather than FileNotFoundException.
     */
    public InputStream read(String path) throws IOException {
        if(fs.exists(new Path(path))) {
            return fs.open(new Path(path));
        }
        throw new RuntimeException(path + " :  does not exists");
    }
}
