package com.ixtavan.ether;

import static org.junit.Assert.assertEquals;

import com.ixtavan.ether.api.IConfCenterClient;
import com.ixtavan.ether.impl.ConfCenterClientFactory;

import org.junit.Test;

/**
 * ether-nodepath.properties sets keytype=nodepath: files are named by their path under the version.
 */
public class NodePathTest {

	@Test
	public void loadsEveryLeafNamedByItsPath() throws Exception {
		ZkTestSupport.putAll("/nodepath/profile/tree/1.0.0/base", "/cat1/db.properties", "url=deep\n",
				"/cat1/sub/app.yaml", "k: 1\n");
		IConfCenterClient client = ConfCenterClientFactory.getConfCenterClient("ether-nodepath.properties");
		assertEquals("deep", client.getConfString("/cat1/db.properties", "url"));
		assertEquals(Integer.valueOf(1), client.getConfInt("/cat1/sub/app.yaml", "k"));
		assertEquals("url=deep\n", client.getConfFileAll("/cat1/db.properties"));
	}
}
