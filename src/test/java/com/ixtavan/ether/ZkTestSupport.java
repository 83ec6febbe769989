package com.ixtavan.ether;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * One real ZooKeeper server, in-process on 127.0.0.1:2191 (the port the test resources name), kept
 * for the whole test run, and the sample trees the tests read. start also serves a test that needs a
 * server of its own.
 */
public class ZkTestSupport {
	private static ZooKeeper zk;

	private static boolean shopTree;

	public static synchronized ZooKeeper zk() throws Exception {
		if (zk == null) {
			start(Files.createTempDirectory("zk").toFile(), 2191);
			zk = connect(2191);
		}
		return zk;
	}

	/**
	 * Starts a server on 127.0.0.1 at the port that keeps its data in dir.
	 */
	public static ServerCnxnFactory start(File dir, int port) throws Exception {
		ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", port), 100);
		factory.startup(new ZooKeeperServer(dir, dir, 2000));
		return factory;
	}

	public static ZooKeeper connect(int port) throws Exception {
		CountDownLatch connected = new CountDownLatch(1);
		ZooKeeper client = new ZooKeeper("127.0.0.1:" + port, 30000, e -> {
			if (e.getState() == KeeperState.SyncConnected)
				connected.countDown();
		});
		connected.await();
		return client;
	}

	/**
	 * Sets the node's data, creating the node and its missing parents.
	 */
	public static void put(String path, String data) throws Exception {
		put(zk(), path, data);
	}

	public static void put(ZooKeeper zk, String path, String data) throws Exception {
		byte[] bytes = data.getBytes("UTF-8");
		if (zk.exists(path, false) != null) {
			zk.setData(path, bytes, -1);
			return;
		}
		String parent = path.substring(0, path.lastIndexOf('/'));
		if (!parent.isEmpty() && zk.exists(parent, false) == null)
			put(zk, parent, "");
		zk.create(path, bytes, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
	}

	/**
	 * Puts pairs of (path under root, data).
	 */
	public static void putAll(String root, String... pathsAndData) throws Exception {
		for (int i = 0; i < pathsAndData.length; i += 2)
			put(root + pathsAndData[i], pathsAndData[i + 1]);
	}

	/**
	 * The tree that ether.properties reads: app shop at version 2.0.0 with type test, app common of
	 * type online, white-listed for this host, and app blocked, white-listed for another host only.
	 */
	public static synchronized void shopTree() throws Exception {
		if (shopTree)
			return;
		String shop = "/ether/profile/shop/2.0.0";
		putAll("/ether/control", "/shop/default/current_version", "2.0.0",
				"/common/default/white_list", "127.0.0.254, " + InetAddress.getLocalHost().getHostAddress(),
				"/blocked/default/white_list", "127.0.0.254");
		putAll(shop + "/base/cat1",
				"/db.properties", "url=jdbc:base\nport=3306\nhome=${user.home}\nrate=1.25\nbig=123456789012345678901\ncity=Zürich\n",
				"/mode.properties", "mode=base\n",
				"/app.yaml", "ports: [80, 443]\nhosts: [a, b]\nlimits: {max: 10}\ntimeout: 30\nids: [1, 2]\n",
				"/users.ids", "1\n2\n3",
				"/names.ids", "ann\nbob\nann",
				"/big.properties.shard0", "k1=v1\n",
				"/big.properties.shard1", "k2=v2\n",
				"/folder_groups/g1", "a\nb",
				"/folder_groups/g2", "b\nc",
				"/folder_vip/v1", "7",
				"/ds.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties><entry key=\"user\">Jürgen</entry></properties>\n");
		for (int i = 0; i <= 10; i++)
			put(shop + "/base/cat1/seq.txt.shard" + i, i + ",");
		putAll(shop + "/base/cat2", "/app.conf", "k=conf\n", "/list.cfg", "items: [x, y]\n", "/ids.txt", "5\n6\n");
		put(shop + "/test/cat1/mode.properties", "mode=test\n");
		putAll("/ether/profile", "/common/1.0.0/online/cat1/db.properties", "url=jdbc:common\nowner=common\n",
				"/common/1.0.0/online/cat1/shared.properties", "shared=yes\n",
				"/blocked/1.0.0/base/cat1/blocked.properties", "k=v\n");
		shopTree = true;
	}
}
