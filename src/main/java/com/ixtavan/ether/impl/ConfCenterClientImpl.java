/*
 * Serves configuration files and keyed values for this application and a chain of other
 * applications, kept in three cache levels fed from ZooKeeper. init connects to ZooKeeper with
 * retries, adds digest credentials and arms one trigger_update watch; setup, and later each change
 * of that node, first checks the host white list. It then downloads files to a local directory
 * (L3, a set of paths per app), reads them into byte maps (L2) and parses them into "file/key"
 * values per app (L1). Keyed reads check level1Cache first and then the per-app maps in chain
 * order, memoizing hits. Whole-file reads go through level2Cache and fall back to reading the L3
 * files. Listeners registered per app and file are called after each refresh, so setters, init and
 * setup must all run before reads.
 */
package com.ixtavan.ether.impl;

import com.ixtavan.ether.api.ChangedCallBack;
import com.ixtavan.ether.api.IConfCenterClient;
import com.ixtavan.ether.confparser.IConfFileRetriever;
import com.ixtavan.ether.confparser.IdListConfRetriever;
import com.ixtavan.ether.confparser.RetrieverChooser;
import com.ixtavan.ether.constant.EtherConstants;
import com.ixtavan.ether.dto.AppModel;
import com.ixtavan.ether.dto.Level2CacheHolder;
import com.ixtavan.ether.exception.ErrorConfDataException;
import com.ixtavan.ether.exception.ErrorConfNameException;
import com.ixtavan.ether.exception.NotExistsInL2Exception;
import com.ixtavan.ether.operations.ChunkMemoryCacheRefreshOperation;
import com.ixtavan.ether.operations.FileCacheRefreshOperation;
import com.ixtavan.ether.util.MyFileUtils;
import com.ixtavan.ether.util.MyStringUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException.ConnectionLossException;
import org.apache.zookeeper.KeeperException.SessionExpiredException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.Watcher.Event.EventType;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.springframework.util.StringUtils;

public class ConfCenterClientImpl implements IConfCenterClient {
	private static Logger log = Logger.getLogger(ConfCenterClientImpl.class);

	/**
	 * Memo of parsed values keyed "file/key", plus whole-file and folder results under keys ending
	 * in "/_INNER_...". invalidateL1Cache replaces it with an empty map, so any app's refresh
	 * drops every memoized value.
	 */
	public volatile Map<String, Object> level1Cache;

	/**
	 * File name, exactly as the caller wrote it ("a.properties" or "app#a.properties"), mapped to
	 * raw bytes. It is replaced by refreshL2Cache only when the refreshed app is appname;
	 * get(String) adds entries it loads from L3 files.
	 */
	public volatile Map<String, byte[]> level2Cache;

	/**
	 * Folder name mapped to a two-element array: [0] is a String[] of file names and [1] a
	 * String[] of their contents at the same indexes. The folder getters cast both slots this way.
	 */
	public volatile Map<String, Object[]> level2CacheForIdFolder;

	/**
	 * Default watcher of the client made in init; its waitUntilState reports whether a connection
	 * attempt reached SyncConnected in time.
	 */
	private LocalCallBackModel localCallBackModel;

	/**
	 * Shared by every method here. CacheRefresher.resetWatch may close it and assign a new client,
	 * and later calls then use that new session.
	 */
	private ZooKeeper zk;

	/**
	 * Maps a file or folder name to the retriever that parses it. A null result means the name has
	 * no parser, and most getters then throw ErrorConfNameException.
	 */
	private RetrieverChooser chooser;

	private boolean warnWhenUsingDefault;

	/**
	 * 是否在获取配置项时使用默认值且使用到默认值时打印warn日志，默认不打印
	 * 
	 * @param warnWhenUsingDefault
	 */
	public void setWarnWhenUsingDefault(boolean warnWhenUsingDefault) {
		this.warnWhenUsingDefault = warnWhenUsingDefault;
	}

	// <app>/<filename>
	private Map<String, Map<String, Set<ChangedCallBack>>> callbacks = new HashMap<String, Map<String, Set<ChangedCallBack>>>();

	/**
	 * Shared by all refreshers. A refresh that arrives while this is true is dropped rather than
	 * queued.
	 */
	private volatile boolean underWork = false;

	/**
	 * First segment of every ZooKeeper path built here, under "control" or "profile".
	 */
	private String prefix;

	/**
	 * Passed to the ZooKeeper constructor as the session timeout.
	 */
	private int sessionTimeOut;

	/**
	 * Passed to waitUntilState for each connection attempt.
	 */
	private int connectTimeOut;

	private String connStr;

	/**
	 * Root directory for the downloaded files; init creates it and its appname subdirectory, and
	 * both refresh operations are pointed at it.
	 */
	private String localCacheDir;

	/**
	 * With instanceName and type, identifies this client; getAppChain puts it first only when all
	 * three are set.
	 */
	private String appname;

	private String instanceName;

	private String type;

	// "nodepath" selects node-path loading
	private String keyType;
	
	private CacheRefresher refresher;

	public void setChooser(RetrieverChooser chooser) {
		this.chooser = chooser;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setSessionTimeOut(int sessionTimeOut) {
		this.sessionTimeOut = sessionTimeOut;
	}

	public void setConnectTimeOut(int connectTimeOut) {
		this.connectTimeOut = connectTimeOut;
	}

	public void setConnStr(String connStr) {
		this.connStr = connStr;
	}

	/**
	 * included current appName
	 * 
	 * @return
	 */
	public List<AppModel> getAppChain() {
		if (this.appname == null || this.instanceName == null || this.type == null)
			return appChain;
		
		List<AppModel> tmp = new ArrayList<AppModel>(appChain.size() + 1);

		AppModel am = new AppModel();
		am.setAppName(this.appname);
		am.setInstance(this.instanceName);
		am.setType(this.type);

		tmp.add(am);

		tmp.addAll(this.appChain);

		return tmp;
	}

	/**
	 * The order of this list is the lookup priority of keyed and whole-file reads: earlier apps
	 * win.
	 */
	public void setAppChain(List<AppModel> appChain) {
		this.appChain = appChain;
	}

	public void setLocalCacheDir(String localCacheDir) {
		this.localCacheDir = localCacheDir;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}

	private List<AppModel> appChain;

	// <app,L1>
	private Map<String, Map<String, Object>> appChainL1Cache;

	// <app,Set<absoluytePath>>
	private Map<String, Set<String>> appChainL3Cache;

	/**
	 * 
	 * @param fileName
	 *            propfilename, optionally prefixed with app#
	 * @param key
	 *            keyname
	 * @return
	 */
	private Object get(String fileName, String key) {
		// Spring's split cuts at the first '#' only and returns null when there is none, so
		// "a#b#c" gives app "a" and file "b#c".
		if (!(StringUtils.hasText(fileName) && StringUtils.hasText(key)))
			throw new IllegalArgumentException("filename or key is empty");

		// check if contain '#'
		String[] names = StringUtils.split(fileName, "#");
		if (names != null && names.length >= 2) {
			String app = names[0];
			String prop = names[1];
			// The "app#file" form reads only that app's per-app map. It skips level1Cache and
			// memoizes nothing, and an unknown app throws.
			Map<String, Object> appAttrs = appChainL1Cache.get(app);
			if (appAttrs == null) {
				throw new RuntimeException("app name error, cannot find app: " + app);
			}
			return appAttrs.get(prop + "/" + key);
		}

		boolean fileNameOK = true;

		// Example: file "db.properties" and key "url" give "db.properties/url", the same form
		// invalidateL1Cache stores.
		String myKey = fileName + "/" + key;

		Object result = level1Cache.get(myKey);

		// A null cannot be memoized, so a key that no app has rescans the chain on every call.
		if (result != null)
			return result;

		// Walks the appChain field in order. Apps without a per-app map yet, because they were
		// never refreshed or the white list skipped them, are passed over.
		for (AppModel model : appChain) {
			Map<String, Object> res = appChainL1Cache.get(model.getAppName());

			if (res == null)
				continue;

			if (!fileNameOK)
				fileNameOK = true;

			if ((result = res.get(myKey)) != null) {
				// 更新缓存
				this.level1Cache.put(myKey, result);
				break;
			}
		}

		if (!fileNameOK) {
			throw new NotExistsInL2Exception("propname=" + fileName);
		}

		// Null when no app has the key; the typed getters then return null, and their
		// default-taking variants do too, since nothing is thrown.
		return result;
	}

	/**
	 * 
	 * @param fileName
	 *            propfilename, optionally prefixed with app#
	 * @return
	 */
	private byte[] get(String fileName) {
		if (!StringUtils.hasText(fileName))
			throw new IllegalArgumentException("filename is empty");

		// Looked up by the exact name given, so "a.properties" and "app#a.properties" are cached
		// as separate entries.
		byte[] res = this.level2Cache.get(fileName);

		if (res != null)
			return res;

		String[] elems = StringUtils.split(fileName, "#");

		// Without an app, apps are tried in chain order. Any exception from load, including a
		// missing path set for an app never refreshed, moves to the next app, and the first
		// success ends the loop.
		if (elems == null || elems.length < 2) {
			// search name in the app chain
			for (AppModel model : this.appChain) {
				try {
					res = load(model.getAppName(), fileName);
					break;
				} catch (Exception e) {
					// do nothing
				}
			}
		} else {
			// contains #
			String app = elems[0];
			String filename = elems[1];

			try {
				res = load(app, filename);
			} catch (Exception e) {
				throw new RuntimeException("cannot find: " + fileName + " in L3 cache", e);
			}
		}

		if (res == null) {
			throw new RuntimeException("cannot find: " + fileName + " in L3 cache");
		}

		// Memoized until the next refresh of this client's own app replaces level2Cache.
		this.level2Cache.put(fileName, res);

		return res;
	}

	private byte[] load(String app, String filename) throws Exception {
		// Null when the app was never refreshed; the loop below then throws, which get treats as
		// not found.
		Set<String> tmp = this.appChainL3Cache.get(app);

		// Matching is by substring of separator + name. "a.properties" also matches
		// ".../a.properties.bak" or ".../sub/a.properties", and the first match in path order is
		// used. A node-path name already begins with "/" and is matched as it is. The shards of a
		// sharded file (name.shardN) all match: they are read in the order of their numbers and
		// joined.
		String f = filename.startsWith("/") ? filename : File.separatorChar + filename;

		// Created on the first matching path, so bao stays null when nothing matches and the
		// method throws below.
		ByteArrayOutputStream bao = null;

		for (String name : tmp) {
			if (name.contains(f)) {
				File target = new File(name);

				// Closed through the BufferedInputStream by the try-with-resources block.
				FileInputStream fis = new FileInputStream(target);

				try (BufferedInputStream bfis = new BufferedInputStream(fis)) {

					if (bao == null)
						bao = new ByteArrayOutputStream(EtherConstants.BUFFER_LENGTH_MAX);

					int oneByte;

					while ((oneByte = bfis.read()) != -1) {
						bao.write(oneByte);
					}

					// A path that is not a shard returns at once with everything read so far,
					// including any shard bytes already appended.
					if (!ChunkMemoryCacheRefreshOperation.shardFilePattern.matcher(name).matches())
						return bao.toByteArray();
				}
			}
		}

		// Reached only after every path has been scanned, which happens when every match was a
		// shard.
		if (bao != null)
			return bao.toByteArray();

		throw new RuntimeException("filename: " + filename + "not found");
	}

	/**
	 * Uses the same substring match as load without reading anything. It returns on the first
	 * match and otherwise throws; addConfListener relies on the throw.
	 */
	private void exists(String app, String filename) {
		Set<String> tmp = this.appChainL3Cache.get(app);

		String f = filename.startsWith("/") ? filename : File.separatorChar + filename;

		for (String name : tmp) {
			if (name.contains(f)) {
				return;
			}
		}

		throw new RuntimeException("filename: " + filename + "not found");
	}

	/**
	 * Refresh replaces L1 and L2 wholesale. They and the per-app maps are concurrent because
	 * reader threads fill L1 and L2 while others read them, and refresh threads write the per-app
	 * maps while readers use them.
	 */
	ConfCenterClientImpl() {
		level1Cache = new ConcurrentHashMap<String, Object>();
		level2Cache = new ConcurrentHashMap<String, byte[]>();
		// A plain map here; refreshL2Cache later replaces it with the map the refresh operation
		// returns.
		level2CacheForIdFolder = new HashMap<String, Object[]>();

		localCallBackModel = new LocalCallBackModel();

		this.appChainL1Cache = new ConcurrentHashMap<String, Map<String, Object>>();
		this.appChainL3Cache = new ConcurrentHashMap<String, Set<String>>();
	}

	/**
	 * loads the caches of every app in the chain
	 */
	public void setup() {
		List<AppModel> models = getAppChain();
		for (AppModel model : models) {
			String app = model.getAppName();

			String instance = model.getInstance();

			if (!needRefreshByWhiteList(app, instance)) {
				continue;
			}

			this.appChainL3Cache.put(app, refreshL3Cache(app, instance, model.getType()));

			Map<String, byte[]> l2Cache = refreshL2Cache(app);

			// 使 L1 cache 失效
			invalidateL1Cache(app, l2Cache);
		}

	}

	void init() {
		// The app subdirectory is ensured first; creating it also needs its parent, so the second
		// ensure covers the case where the first makes nothing.
		String appdir = this.localCacheDir + File.separator + appname;

		File cacheAppDir = new File(appdir);

		File parentDir = new File(this.localCacheDir);

		MyFileUtils.ensureDirectory(cacheAppDir);

		MyFileUtils.ensureDirectory(parentDir);

		log.info("L3 local cache dir =" + parentDir.getAbsolutePath());

		log.info("step1 ensure local tmp dir completed");

		// A failed connect or auth logs and returns without throwing, so a caller cannot tell from
		// init alone; only a failed watch registration throws.
		boolean step2 = false;
		boolean step3 = false;

		try {
			log.info("begin init confcenterclient");

			// Up to 10 attempts, each waiting connectTimeOut for SyncConnected. The client of a failed
			// attempt is closed before the next one starts.
			for (int i = 0; i < EtherConstants.INIT_CONNECT_TIMES; i++) {
				// Each retry closes the client of the previous attempt before building a new one.
				if (i > 0)
					zk.close();
				zk = new ZooKeeper(this.connStr, this.sessionTimeOut, localCallBackModel);
				// True only if SyncConnected was reached within connectTimeOut; otherwise the loop
				// tries again.
				step2 = localCallBackModel.waitUntilState(KeeperState.SyncConnected, connectTimeOut);
				if (step2)
					break;
			}
		} catch (Exception e) {
			log.error("step2 Error happen when init zookeeper client-" + e, e);
		}

		if (!step2) {
			log.info("connect zookeeper failed!");
			return;
		}
		log.info("step2 connect to zookeeper completed");

		try {
			// The session gets digest credentials; every read later in this class depends on them.
			zk.addAuthInfo("digest", "read:PASSWORD".getBytes());
			step3 = true;
		} catch (Exception e) {
			log.error("step3 Error happen when addAutoInfo", e);
		}

		if (!step3) {
			log.error("step3 zk auth failed!");
			return;
		}
		log.info("step3 add auth completed");

		// listenning trigger_update (first app of the chain only)
		for (AppModel model : getAppChain()) {
			// The path joins prefix, "control", app, instance and "trigger_update" with "/" after
			// a leading "/".
			String triggerPath = "/" + MyStringUtils.join(new Object[] { prefix, "control", model.getAppName(), model.getInstance(), "trigger_update" }, "/");

			CacheRefresher myRefresher = new CacheRefresher();
			myRefresher.setApp(model.getAppName());
			myRefresher.setInstance(model.getInstance());
			myRefresher.setType(model.getType());
			try {
				// ZooKeeper's exists sets a one-shot watch whether or not the node exists yet, so
				// CacheRefresher has to re-arm it after each event.
				zk.exists(triggerPath, myRefresher);
				log.info("step4 watch trigger_update completed for " + triggerPath);
			} catch (Exception e) {
				log.error("add watcher to trigger update for " + triggerPath + " failed,e=" + e, e);
				throw new RuntimeException(e);
			}
			break;
		}
	}

	/**
	 * Watches trigger_update and reloads the caches of one app when it changes.
	 */
	private class CacheRefresher implements Watcher {
		private static final long SLEEP_TICK = 1000L;

		/**
		 * Source of the extra delay between watch retries.
		 */
		Random rand = new Random(System.currentTimeMillis());

		private String app;

		private String instance;

		private String type;

		/**
		 * Default watcher of any replacement client this refresher builds, kept apart from the one
		 * init used.
		 */
		private LocalCallBackModel callBackModel;

		public CacheRefresher() {
			callBackModel = new LocalCallBackModel();
		}

		public void setApp(String app) {
			this.app = app;
		}

		public void setInstance(String instance) {
			this.instance = instance;
		}

		public void setType(String type) {
			this.type = type;
		}

		@Override
		public void process(WatchedEvent event) {
			if (event.getState() == KeeperState.Expired)
				zk.addAuthInfo("digest", "read:PASSWORD".getBytes());

			if (event.getType() == EventType.NodeDataChanged) {
				refreshCaches();
			}

			resetWatch();
		}

		protected void resetWatch() {
			String triggerPath = "/" + MyStringUtils.join(new Object[] { prefix, "control", this.app, this.instance, "trigger_update" }, "/");

			// Loops until the watch is set again. Each failed try waits 5000 to 5900 ms (5000 +
			// 0..9 * 100).
			while (true) {
				try {
					zk.exists(triggerPath, this);
					log.info("reset trigger_update watch success,app=" + appname);
					break;
				} catch (Exception e) {
					log.error("add watcher to trigger update failed,e=" + e + ",wait to retrying...", e);

					try {
						Thread.sleep(5000 + rand.nextInt(10) * 100);

						// After connection loss or session expiry, the shared zk field is closed and
						// replaced by a new client that uses this refresher's own callback model.
						// Every later call in this class then goes through that new session.
						if (e instanceof ConnectionLossException || e instanceof SessionExpiredException) {
							try {
								zk.close();
								zk = new ZooKeeper(connStr, sessionTimeOut, callBackModel);
								// The result is not checked: if this attempt does not connect, the
								// next exists fails and the loop tries again.
								callBackModel.waitUntilState(KeeperState.SyncConnected, connectTimeOut);
								zk.addAuthInfo("digest", "read:PASSWORD".getBytes());
							} catch (IOException e1) {
								log.error("reconnect error when reset watch", e);
							}
						}
					} catch (Throwable e1) {
						log.error("reset trigger_update watch error", e);
					}
				}
			}
		}

		protected void refreshCaches() {
			if (!needRefreshByWhiteList(this.app, this.instance))
				return;

			if (underWork)
				return;
			// finally clears the flag even when a refresh or a callback throws.
			underWork = true;

			try {
				// The order matters: L2 is read after the new L3 files are in place, and L1 is
				// parsed from the L2 bytes just returned.
				appChainL3Cache.put(this.app, refreshL3Cache(this.app, this.instance, this.type));
				// always use new
				Map<String, byte[]> l2Cache = refreshL2Cache(this.app);

				// 使 L1 cache 失效
				invalidateL1Cache(this.app, l2Cache);

				// Callbacks for this app are looked up by the file names exactly as they were
				// registered.
				Map<String, Set<ChangedCallBack>> myCbs = callbacks.get(this.app);

				if (myCbs == null)
					return;

				// Callbacks fire for every file in the new L2 map and every folder that has
				// listeners, whether or not its content changed. An exception from a callback stops
				// the remaining ones.
				for (Map.Entry<String, byte[]> entry : l2Cache.entrySet()) {
					Set<ChangedCallBack> cbs = myCbs.get(entry.getKey());

					if (cbs == null)
						continue;

					for (ChangedCallBack call : cbs) {
						// Listener type picks the payload: empty or "normal" gets the UTF-8 text,
						// "folder" gets the folder array (null if the name is not a folder), and
						// any other type gets the raw bytes.
						if (!StringUtils.hasText(call.getType())) {
							call.fileChanged(new String(entry.getValue(), "UTF-8"));
						} else if ("normal".equals(call.getType())) {
							call.fileChanged(new String(entry.getValue(), "UTF-8"));
						} else if ("folder".equals(call.getType())) {
							call.folderChanged(level2CacheForIdFolder.get(entry.getKey()));
						} else {
							call.fileChanged(entry.getValue());
						}
					}
				}

				// Folders get a second pass, and only "folder" listeners are called in it.
				for (Map.Entry<String, Object[]> entry : level2CacheForIdFolder.entrySet()) {
					Set<ChangedCallBack> cbs = myCbs.get(entry.getKey());

					if (cbs == null)
						continue;

					for (ChangedCallBack call : cbs) {
						if ("folder".equals(call.getType()))
							call.folderChanged(entry.getValue());
					}
				}

				log.info("refresh conf center app=" + this.app + " success");
			} catch (Exception e) {
				// Failures, including those thrown by callbacks, are logged and not rethrown to
				// the ZooKeeper event thread.
				log.error("catch refresher work failed, e=" + e, e);
			} finally {
				underWork = false;
			}
		}
	}

	public void close() {
		try {
			// Closes whichever client zk holds now, which may be one resetWatch created. A null zk
			// throws, and that is caught and logged here.
			zk.close();
		} catch (Exception e) {
			log.error("close failed, by interrupted,e=" + e, e);
		}
	}

	/**
	 * Parses each L2 file through its retriever into "fileName/key" values, stores them as that
	 * app's per-app map, then replaces level1Cache with an empty map. Replacing it last means
	 * later misses read the new per-app map. Any retriever exception other than the two caught
	 * aborts before the put, so the old map and level1Cache stay in place.
	 */
	public void invalidateL1Cache(String app, Map<String, byte[]> l2Cache) {

		Map<String, Object> all = new HashMap<String, Object>();

		for (Entry<String, byte[]> entry : l2Cache.entrySet()) {
			String fileName = entry.getKey();
			byte[] content = entry.getValue();

			try {
				IConfFileRetriever retriever = chooser.getRetriever(fileName);
				if (retriever == null) {
					continue;
				}
				// Each key becomes "fileName/key", e.g. file "db.properties", key "url" gives
				// "db.properties/url". Files with no retriever, or whose format has no keyed view
				// (id lists), contribute nothing.
				Map<String, Object> l1Result = retriever.retrieveAll(fileName, new String(content, "UTF-8"));
				for (Entry<String, Object> entryInner : l1Result.entrySet()) {
					String key = fileName + "/" + entryInner.getKey();
					all.put(key, entryInner.getValue());
				}
			} catch (UnsupportedOperationException e) {
				continue;
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every JVM supports, so this branch is not expected to run.
				log.error(fileName + ": " + e, e);
			}
		}

		this.appChainL1Cache.put(app, all);

		this.level1Cache = new ConcurrentHashMap<String, Object>();
	}

	public Map<String, byte[]> refreshL2Cache(String app) {
		// refresh l2 instances
		// always use new one
		ChunkMemoryCacheRefreshOperation operation = new ChunkMemoryCacheRefreshOperation();
		operation.setAppName(app);
		operation.setLocalCacheDir(this.localCacheDir);

		try {
			Level2CacheHolder holder = null;
			if (keyType != null && keyType.length() > 0 && "nodepath".equals(keyType)) {
				holder = operation.operateNodePath();
			} else {
				holder = operation.operate();
			}

			//只取自己app的
			if (app.equals(appname)) {
				this.level2CacheForIdFolder = holder.getLevel2CacheForIdFolder();
				// The holder's entries are copied into a new concurrent map, so entries that
				// get(String) adds later do not touch the holder's map.
				this.level2Cache = new ConcurrentHashMap<String, byte[]>(holder.getLevel2Cache());
			}
			
			return holder.getLevel2Cache();
		} catch (Throwable e) {
			log.error("refresh level2 failed,e=" + e, e);
			throw new RuntimeException(e);
		}
	}

	public boolean needRefreshByWhiteList(String app, String instance) {
		boolean ret = true;

		Stat outp = new Stat();
		String whiteListPath = this.getWhiteListPathForCurrentApp(app, instance);

		try {
			byte[] bytes = zk.getData(whiteListPath, false, outp);
			String whiteList = null;

			if (bytes != null)
				whiteList = new String(bytes, "UTF-8").trim();

			if (MyStringUtils.hasText(whiteList)) {
				String[] tokens = whiteList.split(",");
				boolean checkInIt = false;

				for (String token : tokens) {
					token = token.trim();
					if (MyStringUtils.hasText(token)) {
						String local = InetAddress.getLocalHost().getHostAddress();
						String white = InetAddress.getByName(token).getHostAddress();
						if (MyStringUtils.equals(local, white)) {
							checkInIt = true;
							break;
						}
					}
				}

				ret = checkInIt;
			} else {
				ret = true;
			}
		} catch (Exception e) {
			log.info(e);
		}

		log.info("need to refresh=" + ret);
		return ret;
	}

	private String getWhiteListPathForCurrentApp(String app, String instance) {
		return "/" + MyStringUtils.join(new Object[] { prefix, "control", app, instance, "white_list" }, "/");
	}

	/**
	 * Reads the version from current_version, using "1.0.0" if the node is absent or empty, and
	 * points the download at two profile paths under it. Any failure is rethrown as a
	 * RuntimeException, and result is the path set that setup and the refresher store for the app.
	 */
	public Set<String> refreshL3Cache(String app, String instance, String type) {
		log.info("starting download conf files");
		Set<String> result = null;
		try {

			String cvPath = this.getCurrentVersionPathForCurrentApp(app, instance);

			Stat outp = new Stat();

			String cur_ver = null;

			if (zk.exists(cvPath, false) != null) {
				byte[] bytes = zk.getData(cvPath, false, outp);
				if (bytes != null)
					cur_ver = new String(bytes, "UTF-8").trim();
			}
			if (cur_ver == null || ("".equals(cur_ver))) {
				cur_ver = "1.0.0";
			}
			if (!MyStringUtils.hasText(cur_ver)) {
				throw new ErrorConfDataException("current_version node is empty");
			}
			// The base path ends in "online" when type equals "online" in any case, and in "base"
			// otherwise.
			String profile_path = getDefaultTypeProfilePathForCurrentApp(cur_ver, app, type);

			// The preferred path ends in type itself, e.g. type "test" under version "1.0.0" ends
			// in ".../1.0.0/test".
			String prefer_path = getChoosenTypeProfilePathForCurrentApp(cur_ver, app, type);

			FileCacheRefreshOperation operation = new FileCacheRefreshOperation();

			operation.setAppName(app);

			operation.setBaseZKPathForVersion(profile_path);

			operation.setPreferZKPathForVersion(prefer_path);

			operation.setLocalCacheDir(this.localCacheDir);

			operation.setZk(zk);

			if (keyType != null && keyType.length() > 0 && "nodepath".equals(keyType)) {
				result = operation.operateNodePath();
			} else {
				result = operation.operate();
			}

		} catch (Exception e) {
			log.error("File cache refresh fail, " + e, e);
			throw new RuntimeException(e);
		}

		return result;
	}

	private String getDefaultTypeProfilePathForCurrentApp(String cur_ver, String app, String type) {
		return "/" + MyStringUtils.join(new Object[] { prefix, "profile", app, cur_ver, !MyStringUtils.equalsIgnoreCase(type, "online") ? "base" : "online" }, "/");
	}

	private String getChoosenTypeProfilePathForCurrentApp(String cur_ver, String app, String type) {
		return "/" + MyStringUtils.join(new Object[] { prefix, "profile", app, cur_ver, type }, "/");
	}

	private String getCurrentVersionPathForCurrentApp(String app, String instance) {
		return "/" + MyStringUtils.join(new Object[] { prefix, "control", app, instance, "current_version" }, "/");
	}

	/**
	 * Only the folder map is checked, so a plain file name throws NotExistsInL2Exception here.
	 */
	private void existsInL2Cache(String propName) {
		if (this.level2CacheForIdFolder.containsKey(propName))
			return;
		throw new NotExistsInL2Exception("propName=" + propName);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixtavan.ether.api.IConfCenterClient#getConfFileAll(java.lang.String)
	 */
	public String getConfFileAll(String propFileName) {
		try {
			// Errors from get, such as a file missing in every app, propagate to the caller; only
			// a charset error returns null.
			byte[] content = get(propFileName);
			return new String(content, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.error("ConfigFile[" + propFileName + "] charset error!", e);
			return null;
		}
	}

	@Override
	public String[] getConfFileAllForPlaceHolder(String propFileName) {
		// 指定到具体某个app
		if (propFileName.contains("#")) {
			return new String[] { getConfFileAll(propFileName) };
		} else {
			// 遍历所有app
			String[] ret = new String[appChain.size()];
			int index = 0;
			for (AppModel appModel : appChain) {
				String appName = appModel.getAppName();
				try {
					String c = getConfFileAll(appName + "#" + propFileName);
					ret[index++] = c;
				} catch (Exception e) {
				}
			}
			return ret;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixtavan.ether.api.IConfCenterClient#getConfString(java.lang.String, java.lang.String)
	 */
	@Override
	public String getConfString(String propFileName, String key) {
		Object result = get(propFileName, key);
		return (result == null ? null : result.toString());
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixtavan.ether.api.IConfCenterClient#getConfInt(java.lang.String, java.lang.String)
	 */
	@Override
	public Integer getConfInt(String propFileName, String key) {
		Object result = get(propFileName, key);
		// A value that is not an integer, e.g. "12a", throws NumberFormatException to the caller;
		// an absent key gives null.
		return (result == null ? null : new Integer(result.toString()));
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixtavan.ether.api.IConfCenterClient#getConfLong(java.lang.String, java.lang.String)
	 */
	@Override
	public Long getConfLong(String propFileName, String key) {
		Object result = get(propFileName, key);
		return (result == null ? null : new Long(result.toString()));
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixtavan.ether.api.IConfCenterClient#getConfBigDecimal(java.lang.String, java.lang.String)
	 */
	@Override
	public BigDecimal getConfBigDecimal(String propFileName, String key) {
		Object result = get(propFileName, key);
		return (result == null ? null : new BigDecimal(result.toString()));
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixtavan.ether.api.IConfCenterClient#getConfBigInteger(java.lang.String, java.lang.String)
	 */
	@Override
	public BigInteger getConfBigInteger(String propFileName, String key) {
		Object result = get(propFileName, key);
		return result == null ? null : new BigInteger(result.toString());
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixtavan.ether.api.IConfCenterClient#getConfLongList(java.lang.String, java.lang.String)
	 */
	@Override
	public List<Long> getConfLongList(String fileName, String key) {
		Object result = get(fileName, key);
		List<Long> ret = new ArrayList<Long>();
		// A value that is not a List gives an empty list. When the first element is already a
		// Long, the stored list is returned without copying; otherwise each element is parsed from
		// its text into a new list.
		if (result instanceof List) {
			if (((List<?>) result).size() > 0) {
				if (((List<?>) result).get(0) instanceof Long) {
					ret = (List<Long>) result;
				} else {
					ret = new ArrayList<Long>();
					for (Object e : (List<?>) result) {
						ret.add(new Long(e.toString()));
					}
				}
			} else {
				ret = new ArrayList<Long>();
			}
		}
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixtavan.ether.api.IConfCenterClient#getConfStringList(java.lang.String, java.lang.String)
	 */
	@Override
	public List<String> getConfStringList(String fileName, String key) {
		Object result = get(fileName, key);
		List<String> ret = new ArrayList<String>();
		if (result instanceof List) {
			if (((List<?>) result).size() > 0) {
				if (((List<?>) result).get(0) instanceof String) {
					ret = (List<String>) result;
				} else {
					ret = new ArrayList<String>();
					for (Object e : (List<?>) result) {
						// Null elements become the text "null" because of the string
						// concatenation.
						ret.add("" + e);
					}
				}
			} else {
				ret = new ArrayList<String>();
			}
		}
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixtavan.ether.api.IConfCenterClient#getConfIntList(java.lang.String, java.lang.String)
	 */
	@Override
	public List<Integer> getConfIntList(String fileName, String key) {
		Object v = get(fileName, key);
		List<Integer> ret = new ArrayList<Integer>();
		if (v instanceof List) {
			if (((List<?>) v).size() > 0) {
				if (((List<?>) v).get(0) instanceof Integer) {
					ret = (List<Integer>) v;
				} else {
					ret = new ArrayList<Integer>();
					for (Object e : (List<?>) v) {
						ret.add(new Integer(e.toString()));
					}
				}
			} else {
				ret = new ArrayList<Integer>();
			}
		}
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixtavan.ether.api.IConfCenterClient#getConfStringMap(java.lang.String, java.lang.String)
	 */
	@Override
	public Map<String, String> getConfStringMap(String fileName, String key) {
		Object v = get(fileName, key);
		// A LinkedHashMap keeps the source map's iteration order. Each value is turned into text
		// by concatenation, and a value that is not a Map gives an empty result.
		Map<String, String> ret = new LinkedHashMap<String, String>();
		if (v instanceof Map) {
			Map<String, Object> src = (Map<String, Object>) v;
			for (Map.Entry<String, Object> kv : src.entrySet()) {
				ret.put(kv.getKey(), "" + kv.getValue());
			}
		}
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixtavan.ether.api.IConfCenterClient#addConfListener(java.lang.String, com.ixtavan.ether.api.ChangedCallBack)
	 */
	@Override
	public void addConfListener(String filename, ChangedCallBack closure) {
		String[] pair = StringUtils.split(filename, "#");

		// Without an app, the listener is registered on every chain app that has the file, and on
		// none, silently, if no app has it. With "app#file", exists throws when the file is absent.
		if (pair == null || pair.length < 2) {
			// only filename
			List<AppModel> models = this.appChain;

			for (AppModel model : models) {
				try {
					exists(model.getAppName(), filename);
					// if not exsit, this will throw exception
					addConfListener(model.getAppName(), filename, closure);
				} catch (Exception e) {

				}
			}
		} else {
			exists(pair[0], pair[1]);
			addConfListener(pair[0], pair[1], closure);
		}
	}

	private void addConfListener(String app, String filename, ChangedCallBack closure) {
		// The nested maps are created lazily. Both are plain HashMaps that refreshCaches reads on
		// another thread.
		Map<String, Set<ChangedCallBack>> level1 = callbacks.get(app);

		if (level1 == null)
			callbacks.put(app, (level1 = new HashMap<String, Set<ChangedCallBack>>()));

		Set<ChangedCallBack> cbs = level1.get(filename);

		if (cbs == null)
			level1.put(filename, (cbs = new LinkedHashSet<ChangedCallBack>()));

		cbs.add(closure);
	}

	/**
	 * 获取字符串
	 * 
	 * @param propFileName
	 * @param key
	 * @param deft
	 *            : 默认值,获取失败时使用
	 * @return 属性值
	 */
	public String getConfString(String propFileName, String key, String deft) {
		// The default is used only when the lookup throws. A key that no app has makes
		// getConfString return null, and that null is returned, not deft.
		String ret = deft;

		try {
			ret = getConfString(propFileName, key);
		} catch (Exception e) {
			if (warnWhenUsingDefault) {
				log.warn("use deft value, because propFileName=" + propFileName + ",key=" + key + ",e=" + e);
			}
		}
		return ret;
	}

	/**
	 * 获取Integer类型的值
	 * 
	 * @param propFileName
	 * @param key
	 * @param deft
	 *            : 默认值,获取失败时使用
	 * @return 属性值
	 */
	public Integer getConfInt(String propFileName, String key, Integer deft) {
		// deft covers parse failures and unknown apps, e.g. "12a" gives deft, while an absent key
		// still gives null.
		Integer ret = deft;

		try {
			ret = getConfInt(propFileName, key);
		} catch (Exception e) {
			if (warnWhenUsingDefault) {
				log.warn("use deft value, because propFileName=" + propFileName + ",key=" + key + ",e=" + e);
			}
		}
		return ret;
	}

	/**
	 * 获取BigDecimal类型的值
	 * 
	 * @param propFileName
	 * @param key
	 * @param deft
	 *            : 默认值,获取失败时使用
	 * @return 属性值
	 */
	public BigDecimal getConfBigDecimal(String propFileName, String key, BigDecimal deft) {

		BigDecimal ret = deft;

		try {
			ret = getConfBigDecimal(propFileName, key);
		} catch (Exception e) {
			if (warnWhenUsingDefault) {
				log.warn("use deft value, because propFileName=" + propFileName + ",key=" + key + ",e=" + e);
			}
		}
		return ret;
	}

	/**
	 * 获取BigInteger类型的值
	 * 
	 * @param propFileName
	 * @param key
	 * @param deft
	 *            : 默认值,获取失败时使用
	 * @return 属性值
	 */
	public BigInteger getConfBigInteger(String propFileName, String key, BigInteger deft) {
		BigInteger ret = deft;

		try {
			ret = getConfBigInteger(propFileName, key);
		} catch (Exception e) {
			if (warnWhenUsingDefault) {
				log.warn("use deft value, because propFileName=" + propFileName + ",key=" + key + ",e=" + e);
			}
		}
		return ret;
	}

	/**
	 * 获取Long类型的值
	 * 
	 * @param propFileName
	 * @param key
	 * @param deft
	 *            : 默认值,获取失败时使用
	 * @return 属性值
	 */
	public Long getConfLong(String propFileName, String key, Long deft) {
		Long ret = deft;

		try {
			ret = getConfLong(propFileName, key);
		} catch (Exception e) {
			if (warnWhenUsingDefault) {
				log.warn("use deft value, because propFileName=" + propFileName + ",key=" + key + ",e=" + e);
			}
		}
		return ret;
	}

	/**
	 * 获取idlist
	 * 
	 * @param idFileName
	 * @param deft
	 *            : 默认值,获取失败时使用
	 * @return 属性值
	 */
	public List<Long> getConfLongList(String idFileName, List<Long> deft) {
		List<Long> ret = deft;

		try {
			// Delegates to the whole-file id list read, so deft covers a missing file or one with
			// no retriever.
			ret = getConfLongList(idFileName);
		} catch (Exception e) {
			if (warnWhenUsingDefault) {
				log.warn("use deft value, because idFileName=" + idFileName + ",e=" + e);
			}
		}

		return ret;
	}

	/**
	 * 获取Long列表
	 * 
	 * @param fileName
	 * @param key
	 * @param deft
	 *            : 默认值,获取失败时使用
	 * @return 属性值
	 */
	public List<Long> getConfLongList(String fileName, String key, List<Long> deft) {
		List<Long> ret = deft;

		try {
			ret = getConfLongList(fileName, key);
		} catch (Exception e) {
			if (warnWhenUsingDefault) {
				log.warn("use deft value, because propFileName=" + fileName + ",key=" + key + ",e=" + e);
			}
		}

		return ret;
	}

	/**
	 * 获取String列表
	 * 
	 * @param fileName
	 * @param key
	 * @param deft
	 *            : 默认值,获取失败时使用
	 * @return 属性值
	 */
	public List<String> getConfStringList(String fileName, String key, List<String> deft) {
		List<String> ret = deft;

		try {
			ret = getConfStringList(fileName, key);
		} catch (Exception e) {
			if (warnWhenUsingDefault) {
				log.warn("use deft value, because propFileName=" + fileName + ",key=" + key + ",e=" + e);
			}
		}

		return ret;
	}

	/**
	 * 获取Integer列表
	 * 
	 * @param fileName
	 * @param key
	 * @param deft
	 *            : 默认值,获取失败时使用
	 * @return 属性值
	 */
	public List<Integer> getConfIntList(String fileName, String key, List<Integer> deft) {
		List<Integer> ret = deft;

		try {
			ret = getConfIntList(fileName, key);
		} catch (Exception e) {

			if (warnWhenUsingDefault) {
				log.warn("use deft value, because propFileName=" + fileName + ",key=" + key + ",e=" + e);
			}
		}

		return ret;
	}

	/**
	 * 获取Map<String,String>
	 * 
	 * @param fileName
	 * @param key
	 * @param deft
	 *            : 默认值,获取失败时使用
	 * @return 属性值
	 */
	public Map<String, String> getConfStringMap(String fileName, String key, Map<String, String> deft) {
		Map<String, String> ret = deft;

		try {
			ret = getConfStringMap(fileName, key);
		} catch (Exception e) {
			if (warnWhenUsingDefault) {
				log.warn("use deft value, because propFileName=" + fileName + ",key=" + key + ",e=" + e);
			}
		}

		return ret;
	}

	/**
	 * Requires the name's retriever to be an IdListConfRetriever. Each file of the folder is
	 * parsed into its own list, with nothing memoized, so every call parses again.
	 */
	public Map<String, List<Long>> getFolderIdList(String folderName) {

		IConfFileRetriever retriever = chooser.getRetriever(folderName);

		if (retriever == null) {
			throw new ErrorConfNameException("No suitable retriever for this file name");
		}

		if (!(retriever instanceof IdListConfRetriever))
			throw new ErrorConfNameException("It is not folder of idlist");

		existsInL2Cache(folderName);

		// Slot [0] holds the file names and slot [1] their contents at the same indexes.
		String names[] = (String[]) level2CacheForIdFolder.get(folderName)[0];
		String datas[] = (String[]) level2CacheForIdFolder.get(folderName)[1];

		// A folder with no files gives null rather than an empty map.
		if (names == null || names.length == 0)
			return null;

		if (names.length != datas.length)
			throw new RuntimeException("wrong");

		Map<String, List<Long>> ret = new HashMap<String, List<Long>>();
		for (int i = 0; i < names.length; i++) {
			ret.put(names[i], retriever.retrieveLongList(null, datas[i], null));
		}

		return ret;
	}

	@Override
	public Map<String, List<String>> getFolderStringList(String folderName) {

		IConfFileRetriever retriever = chooser.getRetriever(folderName);

		if (retriever == null) {
			throw new ErrorConfNameException("No suitable retriever for this file name");
		}

		if (!(retriever instanceof IdListConfRetriever))
			throw new ErrorConfNameException("It is not folder of idlist");

		existsInL2Cache(folderName);

		String names[] = (String[]) level2CacheForIdFolder.get(folderName)[0];
		String datas[] = (String[]) level2CacheForIdFolder.get(folderName)[1];

		if (names == null || names.length == 0)
			return null;

		if (names.length != datas.length)
			throw new RuntimeException("wrong");

		Map<String, List<String>> ret = new HashMap<String, List<String>>();
		for (int i = 0; i < names.length; i++) {
			ret.put(names[i], retriever.retrieveStringList(null, datas[i], null));
		}

		return ret;
	}

	public Map<String, List<String>> getFolderMapList(String folderName, Map<String, List<String>> deft) {
		Map<String, List<String>> ret = deft;

		try {
			// deft covers a missing retriever, a folder not held in the folder map, and retriever
			// failures.
			ret = this.getFolderMapList(folderName);
		} catch (Exception e) {
			if (warnWhenUsingDefault) {
				log.warn("use deft value, because propFileName=" + folderName + ",e=" + e);
			}
		}

		return ret;
	}

	/**
	 * 获取String类型的Set
	 * 
	 * @param fileName
	 * @param deft
	 *            : 默认值,获取失败时使用
	 * @return 属性值
	 */
	@Override
	public Set<String> getConfStringSet(String fileName, Set<String> deft) {
		Set<String> ret = deft;

		try {
			ret = getConfStringSet(fileName);
		} catch (Exception e) {
			if (warnWhenUsingDefault) {
				log.warn("use default value, because fileName=" + fileName + ",e=" + e);
			}
		}
		return ret;
	}

	/**
	 * 获取文件的字节数组 bytes
	 * 
	 * @param fileName
	 * @return
	 */
	@Override
	public byte[] getConfBytes(String fileName) {
		// Returns the array held in level2Cache itself, not a copy.
		return get(fileName);
	}

	/**
	 * 返回文件的Properties
	 * 
	 * @param fileName
	 * @return
	 */
	@Override
	public Properties getConfProperty(String fileName) {
		// get throws rather than return null, so a missing file raises an exception here. Only a
		// parse IOException gives null.
		byte[] bytes = this.getConfBytes(fileName);
		if (bytes != null) {
			Properties prop = new Properties();
			InputStream ins = new ByteArrayInputStream(bytes);
			try {
				prop.load(new InputStreamReader(ins, "UTF-8"));
				return prop;
			} catch (IOException e) {
				log.warn("load file bytes error " + fileName, e);
			}
		}
		return null;
	}

	@Override
	public List<Long> getConfLongList(String idFileName) {
		// The suffix keeps this memo apart from keyed values of the same file, and the instanceof
		// check guards against another kind of value stored under that key. The memo lasts until
		// the next invalidateL1Cache.
		String cacheKey = idFileName + "/_INNER_WHOLE_FILE";
		if (level1Cache.containsKey(cacheKey) && (level1Cache.get(cacheKey) instanceof List)) {
			return (List<Long>) level1Cache.get(cacheKey);
		}

		IConfFileRetriever retriever = chooser.getRetriever(idFileName);

		if (retriever == null) {
			throw new ErrorConfNameException("No suitable retriever for this file name");
		}

		try {
			List<Long> ret = retriever.retrieveLongList(idFileName, new String(get(idFileName), "UTF-8"), null);
			level1Cache.put(cacheKey, ret);

			return ret;
		} catch (UnsupportedEncodingException e) {
			log.error("ConfigFile[" + idFileName + "] charset error!", e);
			return null;
		}
	}

	@Override
	public Set<String> getConfStringSet(String idFileName) {
		// The memo key differs from the list one, so the same file can be cached both as a list
		// and as a set.
		String cacheKey = idFileName + "/_INNER_WHOLE_FILE_SET";
		if (level1Cache.containsKey(cacheKey) && (level1Cache.get(cacheKey) instanceof Set)) {
			return (Set<String>) level1Cache.get(cacheKey);
		}

		IConfFileRetriever retriever = chooser.getRetriever(idFileName);

		if (retriever == null) {
			throw new ErrorConfNameException("No suitable retriever for this file name");
		}

		try {
			Set<String> ret = retriever.retrieveStringSet(idFileName, new String(get(idFileName), "UTF-8"));
			level1Cache.put(cacheKey, ret);
			return ret;
		} catch (UnsupportedEncodingException e) {
			log.error("ConfigFile[" + idFileName + "] charset error!", e);
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixtavan.ether.api.IConfCenterClient#getFolderMapList(java.lang.String)
	 */
	@Override
	public Map<String, List<String>> getFolderMapList(String folderName) {
		// Unlike getFolderIdList, no retriever type is required; the chosen retriever decides how
		// to combine names and contents. The result is memoized until the next refresh.
		String cacheKey = folderName + "/_INNER_IDS_FOLDER_LIST";
		if (level1Cache.containsKey(cacheKey) && (level1Cache.get(cacheKey) instanceof Map)) {
			return (Map<String, List<String>>) level1Cache.get(cacheKey);
		}

		IConfFileRetriever retriever = chooser.getRetriever(folderName);

		if (retriever == null) {
			throw new ErrorConfNameException("No suitable retriever for this file name");
		}

		existsInL2Cache(folderName);

		String names[] = (String[]) level2CacheForIdFolder.get(folderName)[0];
		String datas[] = (String[]) level2CacheForIdFolder.get(folderName)[1];

		Map<String, List<String>> ret = retriever.retrieveFolderMapList(folderName, names, datas);
		level1Cache.put(cacheKey, ret);
		return ret;

	}

	/*
	 * (non-Javadoc)
	 * @see com.ixtavan.ether.api.IConfCenterClient#getFolderMap(java.lang.String)
	 */
	@Override
	public Map<String, String> getFolderMap(String folderName) {
		// Memoized under its own suffix, apart from the list-valued folder view.
		String cacheKey = folderName + "/_INNER_IDS_FOLDER";
		if (level1Cache.containsKey(cacheKey) && (level1Cache.get(cacheKey) instanceof Map)) {
			return (Map<String, String>) level1Cache.get(cacheKey);
		}

		IConfFileRetriever retriever = chooser.getRetriever(folderName);

		if (retriever == null) {
			throw new ErrorConfNameException("No suitable retriever for this file name");
		}

		existsInL2Cache(folderName);

		String names[] = (String[]) level2CacheForIdFolder.get(folderName)[0];
		String datas[] = (String[]) level2CacheForIdFolder.get(folderName)[1];

		Map<String, String> ret = retriever.retrieveFolderMap(folderName, names, datas);
		level1Cache.put(cacheKey, ret);
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixtavan.ether.api.IConfCenterClient#getFolderFileNames(java.lang.String)
	 */
	@Override
	public Set<String> getFolderFileNames(String folderName) {
		// Needs no retriever. The LinkedHashSet keeps the order of the folder's names and
		// collapses duplicates.
		Set<String> ret = new LinkedHashSet<String>();
		existsInL2Cache(folderName);
		String names[] = (String[]) level2CacheForIdFolder.get(folderName)[0];
		Collections.addAll(ret, names);
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixtavan.ether.api.IConfCenterClient#getFolderMap(java.lang.String, java.util.Map)
	 */
	@Override
	public Map<String, String> getFolderMap(String folderName, Map<String, String> deft) {

		// deft covers a missing retriever, a folder not held in the folder map, and retriever
		// failures.
		Map<String, String> ret = deft;

		try {
			ret = getFolderMap(folderName);
		} catch (Exception e) {
			if (warnWhenUsingDefault) {
				log.warn("use deft value, because folderName=" + folderName + ",e=" + e);
			}
		}

		return ret;
	}
}
