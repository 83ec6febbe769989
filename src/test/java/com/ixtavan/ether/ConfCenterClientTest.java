/*
 * Tests the client that ether.properties starts against the tree that ZkTestSupport.shopTree
 * writes. That tree has three apps: shop at version 2.0.0, common at 1.0.0, and blocked, which is
 * white-listed for another host. Each test reads through the one shared client, so no test changes
 * data.
 */
package com.ixtavan.ether;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixtavan.ether.api.IConfCenterClient;
import com.ixtavan.ether.exception.ErrorConfNameException;
import com.ixtavan.ether.impl.ConfCenterClientFactory;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reads through the client that ether.properties starts; ZkTestSupport.shopTree holds the data.
 */
public class ConfCenterClientTest {
	private static IConfCenterClient client;

	@BeforeClass
	public static void start() throws Exception {
		// The tree is written before the client starts, so the client's first load finds it.
		ZkTestSupport.shopTree();
		client = ConfCenterClientFactory.getConfCenterClient("ether.properties");
	}

	@Test
	public void startsOneClientPerResourceAndReadsPropertiesAndYaml() {
		assertSame(client, ConfCenterClientFactory.getConfCenterClient("ether.properties"));
		// shop's files lie under its current_version 2.0.0
		assertEquals("jdbc:base", client.getConfString("db.properties", "url"));
		// app.yaml holds "timeout: 30", so typed getters read YAML files as well as properties
		// files.
		assertEquals(Integer.valueOf(30), client.getConfInt("app.yaml", "timeout"));
		// common has no current_version node, so 1.0.0 is read
		assertEquals("yes", client.getConfString("shared.properties", "shared"));
	}

	@Test
	public void readsTypedValuesFromProperties() {
		assertEquals(Integer.valueOf(3306), client.getConfInt("db.properties", "port"));
		assertEquals(Long.valueOf(3306), client.getConfLong("db.properties", "port"));
		// BigDecimal.equals also compares scale, so the stored text "1.25" must come back with two
		// decimals.
		assertEquals(new BigDecimal("1.25"), client.getConfBigDecimal("db.properties", "rate"));
		// This number is larger than Long.MAX_VALUE, so only the BigInteger getter can return it.
		assertEquals(new BigInteger("123456789012345678901"), client.getConfBigInteger("db.properties", "big"));
		// The stored line is home=${user.home}, and the value comes back with the system property
		// substituted.
		assertEquals(System.getProperty("user.home"), client.getConfString("db.properties", "home"));
		// The value is stored as UTF-8 bytes and must come back as the same non-ASCII text.
		assertEquals("Zürich", client.getConfString("db.properties", "city"));
	}

	@Test
	public void readsListsAndMapsFromYaml() {
		assertEquals(Arrays.asList(80, 443), client.getConfIntList("app.yaml", "ports"));
		assertEquals(Arrays.asList(1L, 2L), client.getConfLongList("app.yaml", "ids"));
		assertEquals(Arrays.asList("a", "b"), client.getConfStringList("app.yaml", "hosts"));
		// In YAML, "limits: {max: 10}" gives a number, and the string map returns it as the text
		// "10".
		assertEquals(Collections.singletonMap("max", "10"), client.getConfStringMap("app.yaml", "limits"));
	}

	@Test
	public void defaultsComeBackOnlyWhenTheLookupThrows() {
		// url holds jdbc:base, which is not an int, so the lookup throws and the default 7 is
		// returned.
		assertEquals(Integer.valueOf(7), client.getConfInt("db.properties", "url", 7));
		assertEquals("d", client.getConfString("nosuchapp#db.properties", "url", "d"));
		List<Integer> def = Arrays.asList(1);
		// hosts holds [a, b], which fails as an int list, so the same default list instance comes
		// back.
		assertSame(def, client.getConfIntList("app.yaml", "hosts", def));
		// a key that no app holds is not an error: null comes back
		assertNull(client.getConfString("db.properties", "nokey", "d"));
	}

	@Test
	public void addressesAppsAlongTheChainAndPrefersTheClientsType() {
		// The common# prefix reads common's db.properties directly and skips shop's file of the
		// same name.
		assertEquals("jdbc:common", client.getConfString("common#db.properties", "url"));
		// a key that shop's db.properties lacks is found in the next app of the chain
		assertEquals("common", client.getConfString("db.properties", "owner"));
		// test/cat1/mode.properties overrides base/cat1/mode.properties
		assertEquals("test", client.getConfString("mode.properties", "mode"));
	}

	@Test
	public void readsWholeFilesWithShardsJoined() throws Exception {
		// shard0 holds "k1=v1\n" and shard1 holds "k2=v2\n"; they are joined in shard order as one
		// file.
		assertEquals("k1=v1\nk2=v2\n", client.getConfFileAll("big.properties"));
		assertArrayEquals("1\n2\n3".getBytes("UTF-8"), client.getConfBytes("users.ids"));
		// shards go by their number: seq.txt.shard10 comes last
		assertEquals("0,1,2,3,4,5,6,7,8,9,10,", client.getConfFileAll("seq.txt"));
		assertEquals("0,1,2,3,4,5,6,7,8,9,10,", client.getConfFileAll("shop#seq.txt"));
		assertEquals("Zürich", client.getConfProperty("db.properties").getProperty("city"));
		String[] perApp = client.getConfFileAllForPlaceHolder("db.properties");
		// one entry per chain app: shop, common, and blocked, which is not loaded on this host
		assertTrue(perApp[0].startsWith("url=jdbc:base\n"));
		// Entry 1 is common's whole file and entry 2 is null for blocked. Entry 0 is only checked
		// at its start.
		assertEquals(Arrays.asList("url=jdbc:common\nowner=common\n", null), Arrays.asList(perApp[1], perApp[2]));
	}

	@Test
	public void readsIdListFiles() {
		assertEquals(Arrays.asList(1L, 2L, 3L), client.getConfLongList("users.ids"));
		// names.ids lists ann twice, and the set keeps one copy.
		assertEquals(new HashSet<String>(Arrays.asList("ann", "bob")), client.getConfStringSet("names.ids"));
		List<Long> def = Arrays.asList(9L);
		// A missing id file gives back the caller's default instance.
		assertSame(def, client.getConfLongList("nosuch.ids", def));
		assertSame(Collections.emptySet(), client.getConfStringSet("nosuch.ids", Collections.<String> emptySet()));
	}

	@Test
	public void readsFoldersWhicheverMapGetterComesFirst() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("a", "g1");
		map.put("b", "g2");
		map.put("c", "g2");
		// g1 holds a and b, and g2 holds b and c. In the single-value map, b ends up with g2, and
		// getFolderMapList below keeps both groups for b.
		assertEquals(map, client.getFolderMap("folder_groups"));
		map.put("a", Arrays.asList("g1"));
		map.put("b", Arrays.asList("g1", "g2"));
		map.put("c", Arrays.asList("g2"));
		assertEquals(map, client.getFolderMapList("folder_groups"));

		// Here the list getter runs before the single-value getter, the reverse of folder_groups,
		// and both results still match.
		assertEquals(Collections.singletonMap("7", Arrays.asList("v1")), client.getFolderMapList("folder_vip"));
		assertEquals(Collections.singletonMap("7", "v1"), client.getFolderMap("folder_vip"));
		// The file v1 holds "7", so the file name maps to the ids it holds, parsed as longs.
		assertEquals(Collections.singletonMap("v1", Arrays.asList(7L)), client.getFolderIdList("folder_vip"));
		assertEquals(Arrays.asList("b", "c"), client.getFolderStringList("folder_groups").get("g2"));
		assertEquals(Arrays.asList("g1", "g2"), Arrays.asList(client.getFolderFileNames("folder_groups").toArray()));
	}

	@Test
	public void refusesNamesWithoutAFittingParser() {
		// db.properties is not a folder, so the folder getter refuses it.
		assertThrows(ErrorConfNameException.class, () -> client.getFolderIdList("db.properties"));
		// readme.txt is refused as an id list, while ids.txt further down is accepted, so the .txt
		// extension alone does not choose the parser.
		assertThrows(ErrorConfNameException.class, () -> client.getConfLongList("readme.txt"));
	}

	@Test
	public void skipsAppsWhoseWhiteListNamesOtherHosts() {
		assertThrows(RuntimeException.class, () -> client.getConfString("blocked#blocked.properties", "k"));
		// Without an app prefix, the chain skips blocked and the lookup gives null.
		assertNull(client.getConfString("blocked.properties", "k"));
	}

	@Test
	public void choosesTheParserByTheNameLists() {
		// app.conf is read as properties, list.cfg as YAML and ids.txt as an id list, even though
		// none of these extensions names those formats.
		assertEquals("conf", client.getConfString("app.conf", "k"));
		assertEquals(Arrays.asList("x", "y"), client.getConfStringList("list.cfg", "items"));
		assertEquals(Arrays.asList(5L, 6L), client.getConfLongList("ids.txt"));
	}
}
