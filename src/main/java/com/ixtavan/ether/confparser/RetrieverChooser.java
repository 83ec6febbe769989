/*
 * Picks a parser for a configuration file name. Comma-separated name lists under yaml.names,
 * properties.names and idlist.names are read once from the given Properties and take precedence.
 * Otherwise the file extension or the folder_ prefix decides, and unmatched names yield null. A
 * new retriever instance is created on every call.
 */
package com.ixtavan.ether.confparser;

import com.ixtavan.ether.util.MyStringUtils;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class RetrieverChooser {
    public static final String IDS_FOLDER = "folder_";
    public static final String IDLIST_EXT = ".ids";
    public static final String YAML_EXT = ".yaml";
    public static final String PROPERTIES_EXT = ".properties";

    private Properties prop;

    private Set<String> yamlNameSet = new HashSet<String>();
    private Set<String> idListNameSet = new HashSet<String>();
    private Set<String> propertiesNameSet = new HashSet<String>();

    /**
     * The three sets are built here from p once, so later changes to p are not seen.
     */
    public RetrieverChooser(Properties p) {
        prop = p;
        yamlNameSet = getYAMLNameSet();
        idListNameSet = getIdListNameSet();
        propertiesNameSet = getPropertiesNameSet();
    }

    // ////////////////////////////////////private//////////////////////////////////
    private Set<String> getYAMLNameSet() {
        Set<String> ret = new HashSet<String>();
        fillSetWithKey(ret, "yaml.names");
        return ret;
    }

    private Set<String> getPropertiesNameSet() {
        Set<String> ret = new HashSet<String>();
        fillSetWithKey(ret, "properties.names");
        return ret;
    }

    private Set<String> getIdListNameSet() {
        Set<String> ret = new HashSet<String>();
        fillSetWithKey(ret, "idlist.names");
        return ret;
    }

    private void fillSetWithKey(Set<String> ret, String key) {
        // A missing key defaults to "": "a.yaml, b.txt ,," yields {a.yaml, b.txt}, since each
        // piece is trimmed and empty pieces are skipped.
        String raw = prop.getProperty(key, "").trim();
        if (MyStringUtils.hasText(raw)) {
            String[] tokens = raw.split(",");
            for (String t : tokens) {
                t = t.trim();
                if (MyStringUtils.hasText(t)) {
                    ret.add(t);
                }
            }
        }
    }

    // ////////////////////////////////////public//////////////////////////////////
    public IConfFileRetriever getRetriever(String fName) {
        // Explicit lists are checked before extensions and properties.names first, so "x.yaml"
        // listed in idlist.names gets IdListConfRetriever, and a name in both properties.names and
        // yaml.names gets PropertiesConfRetriever.
        if (propertiesNameSet.contains(fName)) {
            return new PropertiesConfRetriever();
        } else if (yamlNameSet.contains(fName)) {
            return new YAMLConfRetriever();
        } else if (idListNameSet.contains(fName)) {
            return new IdListConfRetriever();
            // by extensions
        } else if (fName.endsWith(".properties")) {
            return new PropertiesConfRetriever();
        } else if (fName.endsWith(".yaml")) {
            return new YAMLConfRetriever();
        } else if (fName.endsWith(".ids") || fName.startsWith("folder_")) {
            return new IdListConfRetriever();
        } else {
            // Callers must handle null for names matched by no list, extension or prefix.
            return null;
        }
    }
}
