/*
 * Carries the two in-memory maps that a cache refresh builds from local files.
 */
package com.ixtavan.ether.dto;

import java.util.Map;

public class Level2CacheHolder {
	Map<String,byte[]> level2Cache;
	
	/**
	 * Each value is a two-element array: the folder's merged file names as String[] and their
	 * UTF-8 contents as String[], in the same order.
	 */
	Map<String, Object[]> level2CacheForIdFolder;

	public Map<String, byte[]> getLevel2Cache() {
		return level2Cache;
	}

	public void setLevel2Cache(Map<String, byte[]> level2Cache) {
		this.level2Cache = level2Cache;
	}

	public Map<String, Object[]> getLevel2CacheForIdFolder() {
		return level2CacheForIdFolder;
	}

	public void setLevel2CacheForIdFolder(
			Map<String, Object[]> level2CacheForIdFolder) {
		this.level2CacheForIdFolder = level2CacheForIdFolder;
	}
	
	
}
