package io.milerix.adapters.filesystem;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns one Hadoop FileSystem opened for the configured default URI, plus an HdfsUtils bound to the
 * same FileSystem, and closes it as an AutoCloseable. The constructor turns off the FileSystem
 * cache for the URI's scheme, so each instance gets its own FileSystem. Closing one instance
 * therefore leaves the others open. Instances come either from the constructor or from
 * getFileSystemFromPath, which takes the URI from a path string.
 */
public class IWFileSystem implements AutoCloseable{
    private final static Logger LOGGER = LoggerFactory.getLogger(IWFileSystem.class);
    FileSystem fs;
    FileSystemConfiguration configuration;
    HdfsUtils hdfsUtils;

    public static IWFileSystem getFileSystemFromPath(String pathStr){
        try {
            Path path = new Path(pathStr);
            FileSystem fs = path.getFileSystem(new Configuration());
            LOGGER.trace("FileSystem created {} with uri {}", fs,fs.getUri());
            FileSystemConfiguration fileSystemConfiguration = new FileSystemConfiguration(fs.getUri(), "");
            return new IWFileSystem(fileSystemConfiguration);
        } catch (IOException e) {
            throw new RuntimeException("FILESYSTEM_INITIALIZER_ERROR",e);
        }
    }

    public IWFileSystem(FileSystemConfiguration fileSystemConfiguration) {
        this.configuration =fileSystemConfiguration;

        try {
            Configuration conf = new Configuration();
            // disable the Hadoop FileSystem cache for this scheme so each instance gets its own FileSystem
            String disableCacheKey = String.format("fs.%s.impl.disable.cache", configuration.defaultFsURI.getScheme());
            conf.setBoolean(disableCacheKey, true);
            fs = FileSystem.get(configuration.defaultFsURI, conf);
            // HdfsUtils shares this fs, so it stops working once close() runs.
            hdfsUtils=new HdfsUtils(fs,configuration);
            } catch (Exception e) {
            LOGGER.error("Error occurred while initializing Filesystem ");
            throw new RuntimeException("FILESYSTEM_INITIALIZER_ERROR",e);
        }
    }

    /**
     * Qualifies a relative path against the working directory, e.g. "out/f" with working directory
     * /user/u becomes <uri>/user/u/out/f. The caller must close the returned stream.
     */
    public OutputStream getOutputStream(String pathStr) throws IOException {
        Path outputPath = new Path(pathStr);
        Path qualifiedOutPath = outputPath.makeQualified(fs.getUri(), fs.getWorkingDirectory());
        LOGGER.info("file system info {},{}",fs.getUri(),fs.getWorkingDirectory());
        return fs.create(qualifiedOutPath);
    }

    /**
     * Locations made here carry the configuration's URI and base path.
     */
    public Location createLocation(String parent){
        return new Location(getConfiguration(), parent);
    }

    public Location createLocation(String parent, String child){
        return new Location(getConfiguration(), parent, child);
    }

    public HdfsUtils getHdfsUtils() {
        return this.hdfsUtils;
    }

    public FileSystemConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Errors while closing are logged or printed and never thrown, so close() always returns
     * normally.
     */
    @Override
    public void close() {
        try {
            if (fs != null)
                fs.close();
        } catch (IOException e) {
            LOGGER.error("Error occurred while initializing Filesystem ");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
