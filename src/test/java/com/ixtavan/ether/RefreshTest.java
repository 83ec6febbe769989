package com.ixtavan.ether;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtavan.ether.api.ChangedCallBack;
import com.ixtavan.ether.api.IConfCenterClient;
import com.ixtavan.ether.impl.ConfCenterClientFactory;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
		ZkTestSupport.put(TRIGGER, "0");
		IConfCenterClient client = ConfCenterClientFactory.getConfCenterClient("ether-refresh.properties");
		assertEquals("v=1\n", client.getConfFileAll("db.properties"));
		Recorder normal = new Recorder(ChangedCallBack.TYPE_NORMARL);
		Recorder bytes = new Recorder(ChangedCallBack.TYPE_BYTES);
		Recorder folder = new Recorder(ChangedCallBack.TYPE_FOLDER);
		client.addConfListener("db.properties", normal);
		client.addConfListener("db.properties", bytes);
		client.addConfListener("folder_groups", folder);

		ZkTestSupport.putAll(FILES, "/db.properties", "v=2\n", "/folder_groups/g2", "c", "/late.properties", "l=1");
		ZkTestSupport.put(TRIGGER, "1");

		assertTrue(folder.called.await(10, TimeUnit.SECONDS));
		assertArrayEquals(new Object[] { new String[] { "g1", "g2" }, new String[] { "a\nb", "c" } }, folder.ids);
		assertEquals("v=2\n", normal.text);
		assertArrayEquals("v=2\n".getBytes("UTF-8"), bytes.bytes);
		assertEquals(Integer.valueOf(2), client.getConfInt("db.properties", "v"));
		assertEquals("v=2\n", client.getConfFileAll("db.properties"));
		assertArrayEquals("v=2\n".getBytes("UTF-8"), client.getConfBytes("db.properties"));
		assertEquals("2", client.getConfProperty("db.properties").getProperty("v"));
		assertEquals("l=1", client.getConfFileAll("live#late.properties"));
	}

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
