/*
 * Runs the two refresh steps by hand. FileCacheRefreshOperation writes the ZooKeeper files of the
 * base, prefer and parent trees into a local directory. ChunkMemoryCacheRefreshOperation then
 * loads that directory into memory. The second step is given no ZooKeeper handle, so it depends on
 * the files the first step wrote.
 */
package com.ixtavan.ether;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ixtavan.ether.dto.Level2CacheHolder;
import com.ixtavan.ether.operations.ChunkMemoryCacheRefreshOperation;
import com.ixtavan.ether.operations.FileCacheRefreshOperation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RefreshOperationsTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void writesBasePreferAndUnshadowedParentFilesThenLoadsThem() throws Throwable {
		// Each tree sits under its own root, and every file lives inside a category node such as
		// cat1 or cat9.
		ZkTestSupport.putAll("/ops", "/parent/cat9/db.properties", "from=parent", "/parent/cat9/p.properties", "p=1",
				"/base/cat1/db.properties", "from=base", "/base/cat1/over.properties", "v=base",
				"/base/cat1/folder_f/x", "9", "/gray/cat1/over.properties", "v=gray", "/gray/cat2/extra.properties", "e=1");
		FileCacheRefreshOperation files = new FileCacheRefreshOperation();
		files.setZk(ZkTestSupport.zk());
		files.setAppName("ops");
		files.setLocalCacheDir(dir.getRoot().getPath());
		files.setBaseZKPathForVersion("/ops/base");
		files.setPreferZKPathForVersion("/ops/gray");
		files.setParentZKPathForVersion("/ops/parent");
		// Base gives db, over and folder_f/x. Gray replaces over and adds extra. Parent adds only
		// p, since base shadows its db. That makes five.
		assertEquals(5, files.operate().size());

		ChunkMemoryCacheRefreshOperation memory = new ChunkMemoryCacheRefreshOperation();
		memory.setAppName("ops");
		memory.setLocalCacheDir(dir.getRoot().getPath());
		Level2CacheHolder holder = memory.operate();
		Map<String, byte[]> l2 = holder.getLevel2Cache();
		// folder_f is missing from these keys because folders go to their own map.
		assertEquals(new HashSet<String>(Arrays.asList("db.properties", "over.properties", "extra.properties", "p.properties")), l2.keySet());
		// base shadows the parent file of the same name; the prefer tree overrides base
		assertEquals("from=base", new String(l2.get("db.properties"), "UTF-8"));
		assertEquals("v=gray", new String(l2.get("over.properties"), "UTF-8"));
		assertEquals("p=1", new String(l2.get("p.properties"), "UTF-8"));
		// The folder maps to two parallel arrays: its file names, here x, and their contents, here
		// 9.
		assertArrayEquals(new Object[] { new String[] { "x" }, new String[] { "9" } }, holder.getLevel2CacheForIdFolder().get("folder_f"));
	}
}
