/*
 * Mirrors configuration data from ZooKeeper znodes into a local directory tree under
 * localCacheDir/appName, where a "prefer" version path overrides or adds to a "base" version path
 * node by node. The setters must supply the client, the paths, the directory and the app name
 * before either entry point runs; parentZKPathForVersion is optional and only operate reads it.
 * operate works on a fixed catalog/file layout, treats names starting with folder_ as directories,
 * and adds parent files that no base file of the same name replaced. operateNodePath instead walks
 * both trees recursively and writes every leaf znode. Each returns the local absolute paths it
 * reports, and file write failures are rethrown as ErrorConfDataException.
 */
package com.ixtavan.ether.operations;

import com.ixtavan.ether.bo.ConfigNode;
import com.ixtavan.ether.exception.ErrorConfDataException;
import com.ixtavan.ether.util.MyFileUtils;
import com.ixtavan.ether.util.MyStringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * 刷新L3的工作
 * 
 */
public class FileCacheRefreshOperation implements Operation<Set<String>> {
    private static Logger log                    = Logger.getLogger(FileCacheRefreshOperation.class);

    /**
     * 读取parent数据的zk节点路径
     */
    private String        parentZKPathForVersion;
    
    /**
     * 读取base数据的zk节点路径
     */
    private String        baseZKPathForVersion;
    
    /**
     * 读取prefer数据的zk节点路径
     */
    private String        preferZKPathForVersion;
    
    /**
     * 本地缓存目录
     */
    private String        localCacheDir;
    
    /**
     * 应用名
     */
    private String        appName;
    
    /**
     * ZooKeeper连接客户端
     */
    private ZooKeeper     zk;
    

    /**
     * 设置配置信息的base zk路径
     * 
     * @param baseZKPathForVersion 配置信息的base zk路径
     */
    public void setBaseZKPathForVersion(String baseZKPathForVersion) {
        this.baseZKPathForVersion = baseZKPathForVersion;
    }
    
    /**
     * 设置配置信息的prefer zk路径
     * 
     * @param preferZKPathForVersion 配置信息的prefer zk路径
     */
    public void setPreferZKPathForVersion(String preferZKPathForVersion) {
        this.preferZKPathForVersion = preferZKPathForVersion;
    }

    /**
     * 设置本地缓存目录
     * 
     * @param localCacheDir 本地缓存文件夹
     */
    public void setLocalCacheDir(String localCacheDir) {
        this.localCacheDir = localCacheDir;
    }

    /**
     * 设置应用名
     * 
     * @param appName 应用名
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }
    
    /**
     * 设置ZooKeeper连接客户端
     * 
     * @param zk ZooKeeper连接客户端
     */
    public void setZk(ZooKeeper zk) {
        this.zk = zk;
    }
    
    /**
     * Optional; when blank or unset, processParentNodes returns at once and operate has no parent
     * files to add.
     */
    public void setParentZKPathForVersion(String parentZKPathForVersion) {
        this.parentZKPathForVersion = parentZKPathForVersion;
    }

    /**
     * Collects each non-folder_ file under every catalog of the parent path into fnames without
     * downloading it. Entries are keyed by bare file name, so a name repeated in two catalogs
     * keeps only the last one listed. All entries map to one flat local parent directory, which is
     * emptied first.
     */
    private void processParentNodes(Map<String, ConfigNode> fnames) throws KeeperException, InterruptedException {
        if (!MyStringUtils.hasText(parentZKPathForVersion)) {
            return;
        }
        List<String> children = zk.getChildren(parentZKPathForVersion, false);
        File parentDir = new File(localCacheDir + File.separator + appName + File.separator + "parent");
        MyFileUtils.ensureEmptyDirectory(parentDir);
        for (String child : children) {
            String cataPath = parentZKPathForVersion + "/" + child;
            List<String> zk_files = zk.getChildren(cataPath, false);
            for (String f : zk_files) {
                if (f.startsWith("folder_")) {
                    continue;
                }
                String zkPath = cataPath + "/" + f;
                String filePath = parentDir.getAbsolutePath() + File.separator + f;
                fnames.put(f, new ConfigNode(f, zkPath, filePath, null));
            }
        }
    }
    
    /**
     * Steps run in a fixed order: collect parent files, write base files (with prefer overrides),
     * write prefer-only files, then write parent files that no base file shadowed. Returns
     * absolute local paths of written files and folder_ directories, the shards of a file in the
     * order of their numbers.
     */
    @Override
    public Set<String> operate() throws Exception {
        // Order and duplicate detection in this set come from the
        // ChunkMemoryCacheRefreshOperation.nameOrder comparator, not from natural string order.
        Set<String> fnameSet = new TreeSet<>(ChunkMemoryCacheRefreshOperation.nameOrder);
        Map<String, ConfigNode> fnames = new HashMap<>();
        // Must run before the base loop, because that loop removes from fnames every parent entry
        // whose name a base plain file also has; this is how base shadows parent.
        processParentNodes(fnames);
        // One Stat is shared by every getData call below, and each call overwrites its contents.
        Stat outp = new Stat();
        List<String> childs = zk.getChildren(baseZKPathForVersion, false);
        String appdir = localCacheDir + File.separator + appName;
        for (String c : childs) {
            // 通过（c，f）拿到实际的文件路径
            File cataFSDir = new File(appdir + File.separator + c);
            String baseCataPath = baseZKPathForVersion + "/" + c;
            List<String> zk_files = zk.getChildren(baseCataPath, false);
            // 保证L3的目标目录为空目录
            MyFileUtils.ensureEmptyDirectory(cataFSDir);
            for (String f : zk_files) {
                // 对上线关联的name，从前缀为base的version目录cache到本地
                String zkPath = baseCataPath + "/" + f;
                // 当前使用的配置数据文件
                String pathInUse = zkPath;
                // 判断prefer路径是否存在，该方案针对版本的灰度应用
                String preferZKPath = preferZKPathForVersion + "/" + c + "/" + f;
                // Example: with base /v/base, prefer /v/prefer, catalog c and file a.conf, the
                // candidate is /v/prefer/c/a.conf, and if it exists its data replaces that of
                // /v/base/c/a.conf. The case-insensitive equality test skips the exists call when
                // both version paths name the same node.
                if (!MyStringUtils.equalsIgnoreCase(zkPath, preferZKPath)) {
                    if (zk.exists(preferZKPath, false) != null) {
                        pathInUse = preferZKPath;
                    }
                }
                // 本地filesystem全路径
                String file_dir = cataFSDir.getAbsolutePath() + File.separator + f;
                // 本地变更的至少包括文件&文件夹
                fnameSet.add(file_dir);
                // A folder_ entry is a directory: the chosen node's children become files inside
                // file_dir, and only file_dir itself goes into the result.
                if (f.startsWith("folder_")) {
                    downloadIdsFolder(outp, f, pathInUse, file_dir);
                } else {
                    File wf = new File(file_dir); // 绝对路径文件
                    // getData sits outside the try, so a KeeperException from it propagates as is;
                    // only write failures become ErrorConfDataException. With a null buffer no
                    // file is written, but file_dir is already in the result.
                    byte[] buffer = zk.getData(pathInUse, false, outp);
                    log.info("dump file from zookeeper to l3cache, filename=" + f);
                    try {
                        if (buffer != null) {
                            MyFileUtils.writeByteArrayToFile(wf, buffer);
                        }
                    } catch (Exception e) {
                        log.error("conf file write to L3 failed, f=" + pathInUse + ",e=" + e, e);
                        throw new ErrorConfDataException("refresh l3 cache failed,Error happens when dump file from "
                                                         + "zookeeper to disk,f=" + f);
                    }
                    // Removing by bare name keeps downloadParentNodes from writing the parent
                    // copy, so a base file shadows a parent file of the same name from any
                    // catalog.
                    fnames.remove(f);
                }
            }
        }
        // 处理prefer目录，若base目录不存在相应的子节点的话
        childs = zk.getChildren(preferZKPathForVersion, false);
        // Second pass adds files that exist only under prefer. The prefer root must exist, since
        // ZooKeeper's getChildren throws KeeperException.NoNodeException for a missing node.
        for (String c : childs) {
            // 通过（c，f）拿到实际的文件路径
            File cataFSDir = new File(appdir + File.separator + c);
            String baseCataPath = baseZKPathForVersion + "/" + c;
            String preferCataPath = preferZKPathForVersion + "/" + c;
            List<String> zk_files = zk.getChildren(preferCataPath, false);
            for (String f : zk_files) {
                // A file with the same catalog and name in base was already written by the first
                // pass with the prefer override, so it is skipped here.
                if (zk.exists(baseCataPath + "/" + f, false) != null) {
                    continue;
                }
                String pathInUse = preferCataPath + "/" + f;
                // Re-checks the node just listed and skips it if it no longer exists.
                if (zk.exists(pathInUse, false) == null) {
                    continue;
                }
                // 本地filesystem全路径
                String file_dir = cataFSDir.getAbsolutePath() + File.separator + f;
                // 本地变更的至少包括文件&文件夹
                fnameSet.add(file_dir);
                // Prefer-only files are not removed from fnames, so a parent file with the same
                // name is still written later into the parent directory.
                if (f.startsWith("folder_")) {
                    downloadIdsFolder(outp, f, pathInUse, file_dir);
                } else {
                    File wf = new File(file_dir); // 绝对路径文件
                    try {
                        // Here getData is inside the try, so ZooKeeper errors are wrapped as
                        // ErrorConfDataException as well.
                        byte[] buffer = zk.getData(pathInUse, false, outp);
                        log.info("dump file from zookeeper to l3cache, filename=" + f);
                        MyFileUtils.writeByteArrayToFile(wf, buffer);
                    } catch (Exception e) {
                        log.error("conf file write to L3 failed, f=" + pathInUse + ",e=" + e, e);
                        throw new ErrorConfDataException("refresh l3 cache failed,Error happens when dump file from "
                                                         + "zookeeper to disk,f=" + f);
                    }
                }
            }
        }
        // Writes the parent files left after shadowing. Their paths are added to the result only
        // afterwards, so any download failure throws before the set is touched.
        downloadParentNodes(fnames);
        if (fnames.size() > 0) {
            for (ConfigNode node : fnames.values()) {
                fnameSet.add(node.getFilePath());
            }
        }
        return fnameSet;
    }

    /**
     * Fetches each remaining ConfigNode's zkPath data into its filePath. The first failure aborts
     * with ErrorConfDataException, and files already written stay on disk.
     */
    private void downloadParentNodes(Map<String, ConfigNode> fnames) {
        if(fnames.size() <= 0) {
            return;
        }
        Stat outp = new Stat();
        for (ConfigNode node : fnames.values()) {
            //绝对路径文件
            File wf = new File(node.getFilePath());
            try {
                byte[] buffer = zk.getData(node.getZkPath(), false, outp);
                log.info("dump file from zookeeper to l3cache, filename=" + node);
                MyFileUtils.writeByteArrayToFile(wf, buffer);
            } catch (Exception e) {
                log.error("conf file write to L3 failed, f=" + node.getZkPath() + ",e=" + e, e);
                throw new ErrorConfDataException("refresh l3 cache failed,Error happens when dump file from "
                                                 + "zookeeper to disk,f=" + node);
            }
        }
    }

    /**
     * 下载目录下的各个文件
     * 
     * @param outp 节点状态
     * @param f 目录名
     * @param zkpath 目录的zk路径
     * @param file_dir 本地目录路径
     * @return 目录下的文件名列表
     */
    private List<String> downloadIdsFolder(Stat outp, String f, String zkpath, String file_dir)
                                                                                               throws KeeperException,
                                                                                               InterruptedException {
        File folderDir = new File(file_dir);
        // Copies only one level: each child znode's own data becomes a file named after the child,
        // and grandchildren are never visited. The listing happens before the directory is
        // emptied, so a failed listing leaves the earlier contents in place. The returned list is
        // the child names as ZooKeeper gave them.
        List<String> idsFiles = zk.getChildren(zkpath, false);
        MyFileUtils.ensureEmptyDirectory(folderDir);
        for (String idsFile : idsFiles) {
            String idsFilePath = zkpath + "/" + idsFile;
            String idsFileFS = file_dir + File.separator + idsFile;
            File f1 = new File(idsFileFS);
            try {
                byte[] buffer = zk.getData(idsFilePath, false, outp);
                log.info("dump file from zookeeper to l3cache, filename=" + f + File.separator + idsFile);
                MyFileUtils.writeByteArrayToFile(f1, buffer);
            } catch (Exception e) {
                log.error("conf file write to L3 failed, f=" + f + File.separator + idsFile + ",e=" + e, e);
                throw new ErrorConfDataException("refresh l3 cache failed,Error happens when dump file from "
                                                 + "zookeeper to disk,f=" + f + File.separator + idsFile);
            }
        }
        return idsFiles;
    }
    
    /**
     * Resets the whole application directory, including any parent directory written by operate.
     * It then mirrors base leaves with prefer overrides, and after that prefer-only leaves. Unlike
     * operate it has no depth limit, no folder_ handling and no parent path.
     */
    @Override
    public Set<String> operateNodePath() throws Exception {
        Set<String> fnameSet = new TreeSet<>(ChunkMemoryCacheRefreshOperation.nameOrder);
        String appDir = localCacheDir + File.separator + appName;
        // 保证L3的目标目录为空目录
        MyFileUtils.ensureEmptyDirectory(new File(appDir));
        // 拉取base数据
        handleBaseNode(baseZKPathForVersion, fnameSet);
        // 拉取prefer数据
        handlePreferNode(preferZKPathForVersion, fnameSet);
        return fnameSet;
    }

    /**
     * 递归拉取base节点数据，prefer路径存在时优先使用prefer数据
     * 
     * @param zkPath 当前zk节点路径
     * @param fnameSet 已写入的本地文件路径
     * @throws Exception
     */
    private void handleBaseNode(String zkPath, Set<String> fnameSet) throws Exception {
        // A leaf is any znode with no children; a node with children has only its descendants
        // written, never its own data. If the base root itself has no children, it is treated as a
        // leaf with an empty nodePath.
        List<String> childs = zk.getChildren(zkPath, false);
        if (childs != null && childs.size() > 0) { // 非末端节点
            for (String childPath : childs) {
                handleBaseNode(zkPath + "/" + childPath, fnameSet);
            }
        } else {// 末端节点，拉取数据
            // 应用根目录
            String appDir = localCacheDir + File.separator + appName;
            // 当前节点在版本根节点的路径
            String nodePath = zkPath.substring(baseZKPathForVersion.length());
            // 判断prefer路径是否存在，该方案针对版本的灰度应用
            String preferZKPath = preferZKPathForVersion + nodePath;
            // 当前使用的配置数据文件
            String pathInUse = zkPath;
            // Example: with base /v/base, prefer /v/prefer and leaf /v/base/c/x/a.conf, nodePath
            // is /c/x/a.conf, the candidate is /v/prefer/c/x/a.conf, and the local file is
            // appDir/c/x/a.conf.
            if (!MyStringUtils.equalsIgnoreCase(zkPath, preferZKPath)) {
                if (zk.exists(preferZKPath, false) != null) {
                    pathInUse = preferZKPath;
                }
            }
            // 数据文件路径
            String dataPath = appDir + nodePath;
            // 确保数据目录存在
            File dataDir = new File(dataPath.substring(0, dataPath.lastIndexOf("/")));
            // dataPath is cut at its last "/", which comes from the ZooKeeper part, so nested
            // parent directories are created. ensureDirectory is used rather than
            // ensureEmptyDirectory so that sibling files written earlier in this run are kept.
            MyFileUtils.ensureDirectory(dataDir);
            try {
                Stat outp = new Stat();
                byte[] buffer = zk.getData(pathInUse, false, outp);
                log.info("dump file from zookeeper to l3cache, filename=" + nodePath);
                File dataFile = new File(dataPath);
                // A null data buffer writes nothing and leaves the path out of the result.
                if (buffer != null) {
                    MyFileUtils.writeByteArrayToFile(dataFile, buffer);
                    fnameSet.add(dataFile.getAbsolutePath());
                }
            } catch (Exception e) {
                log.error("conf file write to L3 failed, f=" + nodePath + ",e=" + e, e);
                throw new ErrorConfDataException("refresh l3 cache failed,Error happens when dump file from "
                                                 + "zookeeper to disk,f=" + nodePath);
            }
        }
    }

    /**
     * 递归拉取base中不存在的prefer节点数据
     * 
     * @param zkPath 当前zk节点路径
     * @param fnameSet 已写入的本地文件路径
     * @throws Exception
     */
    private void handlePreferNode(String zkPath, Set<String> fnameSet) throws Exception {
        // Walks the prefer tree the same way, but writes a leaf only when base has no node at the
        // same relative path. A base node counts even if it has children, so a prefer leaf under a
        // base intermediate node is skipped.
        List<String> childs = zk.getChildren(zkPath, false);
        if (childs != null && childs.size() > 0) { // 非末端节点
            for (String childPath : childs) {
                handlePreferNode(zkPath + "/" + childPath, fnameSet);
            }
        } else {// 末端节点，拉取数据
            // 应用根目录
            String appDir = localCacheDir + File.separator + appName;
            // 当前节点在版本根节点的路径
            String nodePath = zkPath.substring(preferZKPathForVersion.length());
            // 对应的base路径
            String baseZKPath = baseZKPathForVersion + nodePath;
            // 若base路径不存在
            if (zk.exists(baseZKPath, false) == null) {
                // 数据文件路径
                String dataPath = appDir + nodePath;
                // 确保数据目录存在
                File dataDir = new File(dataPath.substring(0, dataPath.lastIndexOf("/")));
                // Same directory rule as in handleBaseNode: the parent comes from the last "/" of
                // the ZooKeeper-derived part, and existing siblings are kept.
                MyFileUtils.ensureDirectory(dataDir);
                try {
                    Stat outp = new Stat();
                    byte[] buffer = zk.getData(zkPath, false, outp);
                    log.info("dump file from zookeeper to l3cache, filename=" + nodePath);
                    File dataFile = new File(dataPath);
                    // As in the base walk, a null buffer writes no file and adds no path.
                    if (buffer != null) {
                        MyFileUtils.writeByteArrayToFile(dataFile, buffer);
                        fnameSet.add(dataFile.getAbsolutePath());
                    }
                } catch (Exception e) {
                    log.error("conf file write to L3 failed, f=" + nodePath + ",e=" + e, e);
                    throw new ErrorConfDataException("refresh l3 cache failed,Error happens when dump file from "
                                                     + "zookeeper to disk,f=" + nodePath);
                }
            }
        }
    }
}
