package io.milerix.adapters.filesystem;

import org.apache.directory.api.util.Strings;
import org.apache.hadoop.fs.Path;

public class Location{
    String pathURIPrefix;
    String basePath="";
    Path path;

    /**
     * Adds a trailing separator only when one is missing; an empty value gives "".
     */
    private String addSeparatorIfNotExists(String path){
        if(!Strings.isEmpty(path))
            return path.endsWith(Path.SEPARATOR) ? path : path + Path.SEPARATOR;
        return "";
    }
    private String getUriandBase(){
        return addSeparatorIfNotExists(pathURIPrefix) + addSeparatorIfNotExists(basePath);
    }

    protected Location(String path){
        this.path=new Path(path);}

    protected Location(String parent, String child){
        path= new Path(parent,child);}

    protected Location(FileSystemConfiguration configuration, String parent, String child){
        // String.valueOf turns a null URI into the text "null" instead of failing.
        this.pathURIPrefix=String.valueOf(configuration.defaultFsURI);
        this.basePath=configuration.basePath;
        this.path=new Path(parent,child);
    }

    protected Location(FileSystemConfiguration configuration, String parent){
        this.pathURIPrefix=String.valueOf(configuration.defaultFsURI);
        this.basePath=configuration.basePath;
        this.path=new Path(parent);
    }

    public String getFullPath() {
        return path.toString();
    }

    public String getFullPathWithoutUri() {
        return path.toUri().getPath();
    }

    /**
     * A root path has no parent, so this throws NullPointerException for "/".
     */
    public String getParent() {
        return path.getParent().toString();
    }

    public String getName() {
        return path.getName();
    }

    @Override
    public String toString() {
        return path.toString();
    }

}
