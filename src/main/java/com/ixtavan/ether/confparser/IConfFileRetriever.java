/*
 * Parses configuration text that a caller has already read. Each method takes a file name, which
 * the shown implementations use only in error messages, plus the raw data string. Single-value and
 * list lookups also take a key. Folder methods take parallel arrays of file names and contents.
 */
package com.ixtavan.ether.confparser;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IConfFileRetriever {

    Map<String, Object> retrieveAll(String name, String data);

    String retrieveString(String name, String data, String key);

    Long retrieveLong(String name, String data, String key);

    Integer retrieveInteger(String name, String data, String key);
    
    BigDecimal retrieveBigDecimal(String name, String data, String key);
    
    BigInteger retrieveBigInteger(String name, String data, String key);

    List<Long> retrieveLongList(String name, String data, String key);

    Set<String> retrieveStringSet(String name, String data);
    
    List<String> retrieveStringList(String name, String data, String key);

    List<Integer> retrieveIntegerList(String name, String data, String key);

    Map<String, String> retrieveStringMap(String name, String data, String key);

    /**
     * names[i] must be the file whose text is data[i]; implementations iterate over names.length
     * and index data with the same i.
     */
    Map<String, String> retrieveFolderMap(String folderName, String[] names, String[] data);
    
    Map<String, List<String>> retrieveFolderMapList(String folderName, String[] names, String[] data);
}
