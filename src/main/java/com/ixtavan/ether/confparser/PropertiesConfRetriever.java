/*
 * Reads java.util.Properties text for single keyed values and for a full dump of all keys. Each
 * call parses data afresh. retrieveString is the base of the numeric getters, which parse its
 * result, and every returned value passes through SystemPropertiesUtils.replaceProperty. List,
 * set, map and folder operations throw UnsupportedOperationException.
 */
package com.ixtavan.ether.confparser;

import com.ixtavan.ether.exception.NonExistsKeyException;
import com.ixtavan.ether.util.SystemPropertiesUtils;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class PropertiesConfRetriever implements IConfFileRetriever {

    Logger log = Logger.getLogger(PropertiesConfRetriever.class);

    @Override
    public String retrieveString(String name, String data, String key) {
        Properties p = new Properties();
        // A load failure is only logged, so lookup goes on against whatever entries load stored
        // before failing, which may be none.
        try {
            p.load(new StringReader(data));
        } catch (Exception e) {
            log.error("load properties failed, file=" + name + ",e=" + e, e);
        }
        String raw = p.getProperty(key);

        // Only an absent key throws; a line "key=" yields an empty string, which the numeric
        // getters then reject with NumberFormatException.
        if (raw == null) {
            throw new NonExistsKeyException("file=" + name + ",key=" + key);
        }
        return SystemPropertiesUtils.replaceProperty(raw);

    }

    @Override
    public Long retrieveLong(String name, String data, String key) {
        // The value after substitution must be a plain long literal; Properties strips leading but
        // not trailing spaces, so "n= 42" parses while "n=42 " throws NumberFormatException.
        return Long.parseLong(retrieveString(name, data, key));
    }

    @Override
    public Integer retrieveInteger(String name, String data, String key) {
        return Integer.parseInt(retrieveString(name, data, key));
    }

    @Override
    public BigDecimal retrieveBigDecimal(String name, String data, String key) {
        // BigDecimal keeps the written scale: "1.50" becomes 1.50 with scale 2, not 1.5.
        return new BigDecimal(retrieveString(name, data, key));
    }

    @Override
    public BigInteger retrieveBigInteger(String name, String data, String key) {
        // Decimal text such as "1.0" throws NumberFormatException here.
        return new BigInteger(retrieveString(name, data, key));
    }

    @Override
    public List<Long> retrieveLongList(String name, String data, String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<String> retrieveStringList(String name, String data, String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Integer> retrieveIntegerList(String name, String data, String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, String> retrieveStringMap(String name, String data, String key) {

        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, String> retrieveFolderMap(String folderName, String[] names, String[] data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, List<String>> retrieveFolderMapList(String folderName, String[] names, String[] data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> retrieveStringSet(String name, String data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Object> retrieveAll(String name, String data) {
        // Results go into a HashMap, so key order is not preserved.
        Map<String, Object> result = new HashMap<String, Object>();
        Properties prop = new Properties();

        // Unlike retrieveString, a load failure here is logged and then rethrown wrapped in
        // RuntimeException.
        try {
            prop.load(new StringReader(data));
            for (Map.Entry<Object, Object> entry : prop.entrySet()) {
                // The String casts hold for entries that Properties.load stores.
                String res = SystemPropertiesUtils.replaceProperty((String)entry.getValue());
                result.put((String)entry.getKey(), res);
            }
            return result;
        } catch (Exception e) {
            log.error("load properties failed, file=" + name + ",e=" + e, e);
            throw new RuntimeException(e);
        }
    }
}
