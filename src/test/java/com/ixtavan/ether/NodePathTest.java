/*
 * Checks the client that ether-nodepath.properties starts, where each file is addressed by its
 * path under the version's base node, including nested folders. It reads keyed values, whole
 * files, joined shards, files of the second chain app and per-app placeholder arrays. Then it
 * changes a file and sets trigger_update, and expects a listener to receive the new content.
 */
package com.ixtavan.ether;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtavan.ether.api.ChangedCallBack;
import com.ixtavan.ether.api.IConfCenterClient;
import com.ixtavan.ether.impl.ConfCenterClientFactory;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * ether-nodepath.properties sets keytype=nodepath: files are named by their path under the version.
 */
public class NodePathTest {
	private static final String TREE = "/nodepath/profile/tree/1.0.0/base";

	@Test
	public void loadsEveryLeafNamedByItsPath() throws Exception {
		// These files lie at different depths, and each one is named by its full path below base.
		ZkTestSupport.putAll(TREE, "/cat1/db.properties", "url=deep\n", "/cat1/sub/app.yaml", "k: 1\n");
		ZkTestSupport.put("/nodepath/profile/shared/1.0.0/base/cat2/shared.properties", "region=eu\n");
		// Eleven shards, numbered 0 to 10, check numeric shard order under path names too.
		for (int i = 0; i <= 10; i++)
			ZkTestSupport.put(TREE + "/cat1/seq.txt.shard" + i, i + ",");
		// The trigger node exists with "0" before the client starts; the later write of "1" fires
		// the reload.
		ZkTestSupport.put("/nodepath/control/tree/default/trigger_update", "0");
		IConfCenterClient client = ConfCenterClientFactory.getConfCenterClient("ether-nodepath.properties");
		assertEquals("deep", client.getConfString("/cat1/db.properties", "url"));
		assertEquals(Integer.valueOf(1), client.getConfInt("/cat1/sub/app.yaml", "k"));
		assertEquals("url=deep\n", client.getConfFileAll("/cat1/db.properties"));
		assertEquals("0,1,2,3,4,5,6,7,8,9,10,", client.getConfFileAll("/cat1/seq.txt"));
		// whole files by app#/path, of the second chain app by its path, and for Spring placeholders
		assertEquals("url=deep\n", client.getConfFileAll("tree#/cat1/db.properties"));
		assertEquals("region=eu\n", client.getConfFileAll("/cat2/shared.properties"));
		// The second entry is null because the shared app has no /cat1/db.properties.
		assertArrayEquals(new String[] { "url=deep\n", null }, client.getConfFileAllForPlaceHolder("/cat1/db.properties"));

		RefreshTest.Recorder listener = new RefreshTest.Recorder(ChangedCallBack.TYPE_NORMARL);
		client.addConfListener("tree#/cat1/db.properties", listener);
		ZkTestSupport.put(TREE + "/cat1/db.properties", "url=new\n");
		ZkTestSupport.put("/nodepath/control/tree/default/trigger_update", "1");
		assertTrue(listener.called.await(10, TimeUnit.SECONDS));
		// The listener of this type receives the file's new text, not its name.
		assertEquals("url=new\n", listener.text);
	}
}
