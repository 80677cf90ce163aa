/*
 * Holds the default file system URI used to open a FileSystem, and a base path that is copied into
 * each Location.
 */
package io.milerix.adapters.filesystem;

import java.net.URI;

public class FileSystemConfiguration {

    protected URI defaultFsURI;
    protected String basePath;

    public FileSystemConfiguration(URI defaultFsURI, String basePath) {
        this.defaultFsURI = defaultFsURI;
        this.basePath = basePath;
    }

}
