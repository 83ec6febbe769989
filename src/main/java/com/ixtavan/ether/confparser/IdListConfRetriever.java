/*
 * Parses line-per-entry text, where each line is one id or string, and ignores the name and key
 * arguments. Single-value, key/value and whole-file lookups throw UnsupportedOperationException.
 * The folder methods invert several files into maps from each trimmed line to the file name, or
 * names, containing it.
 */
package com.ixtavan.ether.confparser;

import com.ixtavan.ether.util.MyStringUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class IdListConfRetriever implements IConfFileRetriever {

    Logger log = Logger.getLogger(IdListConfRetriever.class);

    @Override
    public String retrieveString(String name, String data, String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Long retrieveLong(String name, String data, String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Integer retrieveInteger(String name, String data, String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Long> retrieveLongList(String name, String data, String key) {
        List<Long> ret = new ArrayList<Long>();
        // A StringTokenizer delimiter string is a set of characters, so "\r\n" splits on either CR
        // or LF and skips empty runs; "12\r\n\r\n34" gives tokens "12" and "34", and blank lines
        // produce nothing.
        String delimiter = "\n";
        if (data.contains("\r\n")) {
            delimiter = "\r\n";
        }

        StringTokenizer tokeninzer = new StringTokenizer(data, delimiter);
        while (tokeninzer.hasMoreTokens()) {
            // Tokens are not trimmed, so "12 " or any non-numeric or out-of-range line throws
            // NumberFormatException and the whole call fails.
            ret.add(Long.parseLong(tokeninzer.nextToken()));
        }
        return ret;
    }

    @Override
    public List<String> retrieveStringList(String name, String data, String key) {
        List<String> ret = new ArrayList<String>();
        String delimiter = "\n";
        if (data.contains("\r\n")) {
            delimiter = "\r\n";
        }

        StringTokenizer tokeninzer = new StringTokenizer(data, delimiter);
        while (tokeninzer.hasMoreTokens()) {
            // Lines are kept untrimmed, in file order, with duplicates.
            ret.add(tokeninzer.nextToken());
        }
        return ret;
    }

    @Override
    public List<Integer> retrieveIntegerList(String name, String data, String key) {
        List<Integer> ret = new ArrayList<Integer>();
        String delimiter = "\n";
        if (data.contains("\r\n")) {
            delimiter = "\r\n";
        }

        StringTokenizer tokeninzer = new StringTokenizer(data, delimiter);
        while (tokeninzer.hasMoreTokens()) {
            // Values beyond int range, such as 3000000000, throw NumberFormatException here.
            ret.add(Integer.parseInt(tokeninzer.nextToken()));
        }
        return ret;
    }

    @Override
    public Map<String, String> retrieveFolderMap(String folderName, String[] names, String[] data) {
        Map<String, String> ret = new LinkedHashMap<String, String>();
        // data must have at least names.length entries, and a null entry throws
        // NullPointerException at contains.
        for (int i = 0; i < names.length; i++) {
            String currentData = data[i];
            String delimiter = "\n";
            if (currentData.contains("\r\n")) {
                delimiter = "\r\n";
            }
            StringTokenizer tokeninzer = new StringTokenizer(currentData, delimiter);
            while (tokeninzer.hasMoreTokens()) {
                // Unlike the list methods, lines are trimmed here and only those passing
                // MyStringUtils.hasText become keys.
                String l = tokeninzer.nextToken().trim();
                if (MyStringUtils.hasText(l))
                    ret.put(l, names[i]);
            }
        }
        return ret;
    }

    @Override
    public Map<String, List<String>> retrieveFolderMapList(String folderName, String[] names, String[] data) {
        Map<String, List<String>> ret = new LinkedHashMap<String, List<String>>();
        for (int i = 0; i < names.length; i++) {
            String currentData = data[i];
            String delimiter = "\n";
            if (currentData.contains("\r\n")) {
                delimiter = "\r\n";
            }
            StringTokenizer tokeninzer = new StringTokenizer(currentData, delimiter);
            while (tokeninzer.hasMoreTokens()) {
                String l = tokeninzer.nextToken().trim();
                if (MyStringUtils.hasText(l)) {
                    if (!ret.containsKey(l)) {
                        ret.put(l, new ArrayList<String>());
                    }
                    ret.get(l).add(names[i]);
                }
            }

        }
        return ret;
    }

    @Override
    public Map<String, String> retrieveStringMap(String name, String data, String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BigDecimal retrieveBigDecimal(String name, String data, String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BigInteger retrieveBigInteger(String name, String data, String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> retrieveStringSet(String name, String data) {
        // A HashSet drops duplicate lines and keeps no order; tokens are untrimmed, so "a" and "a
        // " stay distinct.
        Set<String> ret = new HashSet<String>();
        String delimiter = "\n";
        if (data.contains("\r\n")) {
            delimiter = "\r\n";
        }
        StringTokenizer tokeninzer = new StringTokenizer(data, delimiter);
        while (tokeninzer.hasMoreTokens()) {
            ret.add(tokeninzer.nextToken());
        }
        return ret;
    }

    @Override
    public Map<String, Object> retrieveAll(String name, String data) {
        throw new UnsupportedOperationException();
    }
}
