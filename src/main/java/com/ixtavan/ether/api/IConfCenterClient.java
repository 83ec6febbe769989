/*
 * Declares a read interface over named configuration entries. It covers whole-file text, bytes and
 * Properties, typed scalar and list values looked up by key, and folder-level maps and sets.
 * Listeners register through ChangedCallBack. Most getters come in pairs, where the second form
 * takes an extra defV argument of the same type as the result.
 */
package com.ixtavan.ether.api;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public interface IConfCenterClient {

	/**
	 * Folder getters take only a folder name, with no key, and return collections keyed or filled
	 * by String.
	 */
	Map<String, List<Long>> getFolderIdList(String folderName);

	Map<String, List<String>> getFolderStringList(String folderName);

	Set<String> getFolderFileNames(String folderName);

	Map<String, String> getFolderMap(String folderName);

	Map<String, String> getFolderMap(String folderName, Map<String, String> defV);
	Map<String, List<String>> getFolderMapList(String folderName);

	Map<String, List<String>> getFolderMapList(String folderName, Map<String, List<String>> defV);
	/**
	 * Returns the entry as a single String with no key lookup, unlike the keyed getters below.
	 */
	String getConfFileAll(String name);

	String getConfString(String name, String key);

	String getConfString(String name, String key, String defV);

	Integer getConfInt(String name, String key);

	Integer getConfInt(String name, String key, Integer defV);

	BigDecimal getConfBigDecimal(String name, String key);

	BigDecimal getConfBigDecimal(String name, String key, BigDecimal defV);

	BigInteger getConfBigInteger(String name, String key);

	BigInteger getConfBigInteger(String name, String key, BigInteger defV);

	Long getConfLong(String name, String key);

	Long getConfLong(String name, String key, Long defV);
	
	/**
	 * This keyless form and the keyless getConfStringSet take the whole named entry as the
	 * collection, with no key to select a part.
	 */
	List<Long> getConfLongList(String name);

	List<Long> getConfLongList(String name, List<Long> defV);

	List<Long> getConfLongList(String name, String key);

	List<Long> getConfLongList(String name, String key, List<Long> defV);

	List<String> getConfStringList(String name, String key);

	List<String> getConfStringList(String name, String key, List<String> defV);
	
	Set<String> getConfStringSet(String name);
	
	Set<String> getConfStringSet(String name, Set<String> defV);

	List<Integer> getConfIntList(String name, String key);

	List<Integer> getConfIntList(String name, String key, List<Integer> defV);

	Map<String, String> getConfStringMap(String name, String key);

	Map<String, String> getConfStringMap(String name, String key, Map<String, String> defV);

	/**
	 * ChangedCallBack is the only listener type this registration accepts.
	 */
	void addConfListener(String name, ChangedCallBack callback);

	/**
	 * getConfBytes and getConfProperty return the entry as raw bytes or as a Properties object
	 * instead of a typed value.
	 */
	byte[] getConfBytes(String name);
	
	Properties getConfProperty(String name);
	
	String[] getConfFileAllForPlaceHolder(String filename);

}
