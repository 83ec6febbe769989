/*
 * Checks that writing trigger_update makes a running client reload. The first test covers cache
 * contents, a file added after start and all three listener kinds. The second stops ZooKeeper for
 * longer than the refresher waits, then restarts it. It checks that triggers still reload and that
 * exactly one ZooKeeper client thread remains.
 */
package com.ixtavan.ether;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtavan.ether.api.ChangedCallBack;
import com.ixtavan.ether.api.IConfCenterClient;
import com.ixtavan.ether.impl.ConfCenterClientFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.junit.Test;

/**
 * Changes reach the client that ether-refresh.properties starts when trigger_update is set.
 */
public class RefreshTest {
	private static final String FILES = "/refresh/profile/live/1.0.0/base/cat1";

	private static final String TRIGGER = "/refresh/control/live/default/trigger_update";

	@Test
	public void triggerUpdateReloadsTheCachesAndCallsFileAndFolderListeners() throws Exception {
		ZkTestSupport.putAll(FILES, "/db.properties", "v=1\n", "/folder_groups/g1", "a\nb");
		// The trigger starts at "0", so the later write of "1" is a change the client sees.
		ZkTestSupport.put(TRIGGER, "0");
		IConfCenterClient client = ConfCenterClientFactory.getConfCenterClient("ether-refresh.properties");
		assertEquals("v=1\n", client.getConfFileAll("db.properties"));
		Recorder normal = new Recorder(ChangedCallBack.TYPE_NORMARL);
		Recorder bytes = new Recorder(ChangedCallBack.TYPE_BYTES);
		Recorder folder = new Recorder(ChangedCallBack.TYPE_FOLDER);
		client.addConfListener("db.properties", normal);
		client.addConfListener("db.properties", bytes);
		client.addConfListener("folder_groups", folder);

		// late.properties did not exist when the client started, and it must appear after the
		// reload.
		ZkTestSupport.putAll(FILES, "/db.properties", "v=2\n", "/folder_groups/g2", "c", "/late.properties", "l=1");
		ZkTestSupport.put(TRIGGER, "1");

		assertTrue(folder.called.await(10, TimeUnit.SECONDS));
		// The folder callback gets two parallel arrays: the file names g1 and g2, and their
		// contents.
		assertArrayEquals(new Object[] { new String[] { "g1", "g2" }, new String[] { "a\nb", "c" } }, folder.ids);
		assertEquals("v=2\n", normal.text);
		assertArrayEquals("v=2\n".getBytes("UTF-8"), bytes.bytes);
		assertEquals(Integer.valueOf(2), client.getConfInt("db.properties", "v"));
		assertEquals("v=2\n", client.getConfFileAll("db.properties"));
		assertArrayEquals("v=2\n".getBytes("UTF-8"), client.getConfBytes("db.properties"));
		assertEquals("2", client.getConfProperty("db.properties").getProperty("v"));
		// A file created after start becomes readable once the reload has run.
		assertEquals("l=1", client.getConfFileAll("live#late.properties"));
	}

	@Test
	public void afterAServerOutageTheOldZooKeeperClientIsClosedAndTriggersStillReload() throws Exception {
		// The second server keeps its data in this directory, and the restart below reuses it, so
		// the nodes written now survive the outage.
		File dir = Files.createTempDirectory("zk").toFile();
		ServerCnxnFactory server = ZkTestSupport.start(dir, 2193);
		ZooKeeper admin = ZkTestSupport.connect(2193);
		ZkTestSupport.put(admin, "/outage/profile/solo/1.0.0/base/cat1/db.properties", "v=0\n");
		ZkTestSupport.put(admin, "/outage/control/solo/default/trigger_update", "0");
		// The admin client is closed so that its SendThread is not counted at the end.
		admin.close();
		IConfCenterClient client = ConfCenterClientFactory.getConfCenterClient("ether-outage.properties");
		// down for longer than the refresher waits (5 to 6 s) before it replaces its lost ZooKeeper client
		server.shutdown();
		Thread.sleep(7000);
		ZkTestSupport.start(dir, 2193);
		admin = ZkTestSupport.connect(2193);
		Integer v = 0;
		// Each round bumps both the value and the trigger, then waits a second. The loop ends once
		// the client reads the latest value, or after 30 rounds.
		do {
			v++;
			ZkTestSupport.put(admin, "/outage/profile/solo/1.0.0/base/cat1/db.properties", "v=" + v + "\n");
			ZkTestSupport.put(admin, "/outage/control/solo/default/trigger_update", "" + v);
			Thread.sleep(1000);
		} while (v < 30 && !v.equals(client.getConfInt("db.properties", "v")));
		admin.close();
		assertEquals(v, client.getConfInt("db.properties", "v"));
		// the refresher's new ZooKeeper client is the only one left
		long clients = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().endsWith("SendThread(127.0.0.1:2193)")).count();
		// The thread count shows that the ZooKeeper client from before the outage was closed.
		assertEquals(1, clients);
	}

	/**
	 * Any of the three callbacks records its argument and releases the latch. getType reports the
	 * kind passed to the constructor.
	 */
	static class Recorder implements ChangedCallBack {
		final String type;

		final CountDownLatch called = new CountDownLatch(1);

		String text;

		byte[] bytes;

		Object[] ids;

		Recorder(String type) {
			this.type = type;
		}

		public void fileChanged(String calledfilename) {
			text = calledfilename;
			called.countDown();
		}

		public void fileChanged(byte[] content) {
			bytes = content;
			called.countDown();
		}

		public void folderChanged(Object[] ids) {
			this.ids = ids;
			called.countDown();
		}

		public String getType() {
			return type;
		}
	}
}
