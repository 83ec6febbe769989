/*
 * Parses YAML with SnakeYAML's SafeConstructor and reads values from the document's top-level
 * mapping. Each call reloads data. Scalar getters convert the loaded value through its text. List
 * getters return the loaded list as-is when its first element already has the target type, and
 * otherwise convert each element. A missing key, or a key with a null value, throws
 * NonExistsKeyException. Folder and set operations throw UnsupportedOperationException, and
 * retrieveAll returns the whole parsed document.
 */
package com.ixtavan.ether.confparser;

import com.ixtavan.ether.exception.NonExistsKeyException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YAMLConfRetriever implements IConfFileRetriever {

    @Override
    public String retrieveString(String name, String data, String key) {
        Yaml yaml = new Yaml(new SafeConstructor());
        // A document whose root is not a mapping fails this assignment with ClassCastException,
        // and an empty document loads as null, so map.get throws NullPointerException.
        Map<String, Object> map = yaml.load(data);
        Object v = map.get(key);
        // "k:" and "k: ~" load as null and are treated the same as an absent key.
        if (v == null)
            throw new NonExistsKeyException("file=" + name + ",key=" + key);
        // YAML 1.1 typing applies before stringifying: "port: 8080" gives "8080", and "flag: yes"
        // loads as Boolean true and gives "true".
        return "" + v;
    }

    @Override
    public Long retrieveLong(String name, String data, String key) {
        Yaml yaml = new Yaml(new SafeConstructor());
        Map<String, Object> map = yaml.load(data);
        Object v = map.get(key);
        if (v == null)
            throw new NonExistsKeyException("file=" + name + ",key=" + key);
        // "n: 1.5" loads as a Double and its text "1.5" throws NumberFormatException.
        return new Long(v.toString());
    }

    @Override
    public Integer retrieveInteger(String name, String data, String key) {
        Yaml yaml = new Yaml(new SafeConstructor());
        Map<String, Object> map = yaml.load(data);
        Object v = map.get(key);
        if (v == null)
            throw new NonExistsKeyException("file=" + name + ",key=" + key);
        // SnakeYAML loads integers beyond int range as Long, so "n: 3000000000" reaches here as
        // text that Integer rejects with NumberFormatException.
        return new Integer(v.toString());
    }

    @Override
    public BigDecimal retrieveBigDecimal(String name, String data, String key) {
        Yaml yaml = new Yaml(new SafeConstructor());
        Map<String, Object> map = yaml.load(data);
        Object v = map.get(key);
        if (v == null)
            throw new NonExistsKeyException("file=" + name + ",key=" + key);
        return new BigDecimal(v.toString());
    }

    @Override
    public BigInteger retrieveBigInteger(String name, String data, String key) {
        Yaml yaml = new Yaml(new SafeConstructor());
        Map<String, Object> map = yaml.load(data);
        Object v = map.get(key);
        if (v == null)
            throw new NonExistsKeyException("file=" + name + ",key=" + key);
        // Any fractional value, including "1.0", throws NumberFormatException here.
        return new BigInteger(v.toString());
    }

    @Override
    public List<Long> retrieveLongList(String name, String data, String key) {
        Yaml yaml = new Yaml(new SafeConstructor());
        Map<String, Object> map = yaml.load(data);
        Object v = map.get(key);
        if (v == null)
            throw new NonExistsKeyException("file=" + name + ",key=" + key);

        List<Long> ret = new ArrayList<Long>();
        // A value that is not a list, such as "ids: 5", returns an empty list without error.
        if (v instanceof List<?>) {
            if (((List<?>)v).size() > 0) {
                // Small numbers load as Integer, so "[1, 2]" takes the conversion loop; only when
                // the first item already loaded as a Long is the parsed list returned unconverted,
                // and the other items are not inspected.
                if (((List<?>)v).get(0) instanceof Long) {
                    ret = (List<Long>)v;
                } else {
                    ret = new ArrayList<Long>();
                    for (Object e : ((List<?>)v)) {
                        // "[1, "2"]" becomes [1L, 2L]; a null element throws NullPointerException
                        // at toString.
                        ret.add(new Long(e.toString()));
                    }
                }
            } else {
                ret = new ArrayList<Long>();
            }
        }
        return ret;
    }

    @Override
    public List<String> retrieveStringList(String name, String data, String key) {
        Yaml yaml = new Yaml(new SafeConstructor());
        Map<String, Object> map = yaml.load(data);
        Object v = map.get(key);
        if (v == null)
            throw new NonExistsKeyException("file=" + name + ",key=" + key);

        List<String> ret = new ArrayList<String>();
        if (v instanceof List<?>) {
            if (((List<?>)v).size() > 0) {
                if (((List<?>)v).get(0) instanceof String) {
                    ret = (List<String>)v;
                } else {
                    ret = new ArrayList<String>();
                    for (Object e : ((List<?>)v)) {
                        // Concatenation stringifies each element: "[1, true, ~]" becomes ["1",
                        // "true", "null"].
                        ret.add("" + e);
                    }
                }
            } else {
                ret = new ArrayList<String>();
            }
        }
        return ret;
    }

    @Override
    public List<Integer> retrieveIntegerList(String name, String data, String key) {
        Yaml yaml = new Yaml(new SafeConstructor());
        Map<String, Object> map = yaml.load(data);
        Object v = map.get(key);
        if (v == null)
            throw new NonExistsKeyException("file=" + name + ",key=" + key);

        List<Integer> ret = new ArrayList<Integer>();
        if (v instanceof List<?>) {
            if (((List<?>)v).size() > 0) {
                // "[1, 2]" loads as Integers and is returned as the parsed list itself; other
                // element types go through Integer parsing.
                if (((List<?>)v).get(0) instanceof Integer) {
                    ret = (List<Integer>)v;
                } else {
                    ret = new ArrayList<Integer>();
                    for (Object e : ((List<?>)v)) {
                        ret.add(new Integer(e.toString()));
                    }
                }
            } else {
                ret = new ArrayList<Integer>();
            }
        }
        return ret;
    }

    @Override
    public Map<String, String> retrieveStringMap(String name, String data, String key) {
        Yaml yaml = new Yaml(new SafeConstructor());
        Map<String, Object> map = yaml.load(data);
        Object v = map.get(key);
        if (v == null)
            throw new NonExistsKeyException("file=" + name + ",key=" + key);

        Map<String, String> ret = new LinkedHashMap<String, String>();
        // A non-map value returns an empty map, and nested values are stringified, so "{a: {b:
        // 1}}" gives {a="{b=1}"}.
        if (v instanceof Map<?, ?>) {
            Map<String, Object> src = (Map<String, Object>)v;

            for (Map.Entry<String, Object> kv : src.entrySet()) {
                ret.put(kv.getKey(), "" + kv.getValue());
            }
        }
        return ret;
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
        Yaml yaml = new Yaml(new SafeConstructor());
        // Returns the loaded root without checking its type; an empty document gives null.
        return yaml.load(data);
    }
}
