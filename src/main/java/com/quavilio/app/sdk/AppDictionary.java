/*
 * Stores string values under synchronized access, plus a name mapping and string lists that
 * addValues fills from JSON. addMetadata layers metadata onto the same values and tracks each key,
 * so removeMetadata can drop exactly those keys before the next metadata arrives. Templates are
 * filled by one regex pass that replaces each {{name}} with a value from here or from a source
 * object.
 */
package com.quavilio.app.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The nol_* values of a processor or of the config, the mapping of nol_* names to the app's
 * metadata names ("metadataMap"), the rule lists ("onLoadMetadata", ...: "name=template" each) and
 * the filling of templates such as a ping URL, where {{name}} stands for a value.
 */
class AppDictionary {
    /**
     * Names are letters, digits and underscores; "{{a-b}}" is not a reference and stays in the
     * text.
     */
    private static final Pattern REFERENCE = Pattern.compile("\\{\\{([A-Za-z0-9_]+)\\}\\}");

    private final Map<String, String> values = new HashMap<>();
    private final Map<String, String> mapping = new HashMap<>();
    private final Map<String, List<String>> lists = new HashMap<>();
    private final Set<String> metadataKeys = new HashSet<>();

    synchronized String get(String key) {
        return values.get(key);
    }

    String getString(String key, String defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : value;
    }

    long getLong(String key, long defaultValue) {
        try {
            // A missing value becomes "" and fails to parse, giving the default; " 60 " gives 60,
            // and "60s" gives the default.
            return Long.parseLong(getString(key, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    boolean getBoolean(String key) {
        return AppSession.toBoolean(get(key), false);
    }

    /** The app's metadata name for a nol_* name; an unmapped name stands for itself. */
    String getMappedKey(String key) {
        String mapped = mapping.get(key);
        return mapped == null ? key : mapped;
    }

    synchronized void put(String key, String value) {
        values.put(key, value);
    }

    void putInt(String key, int value) {
        put(key, String.valueOf(value));
    }

    /** Strings become values, arrays rule lists, and "metadataMap" adds to the mapping. */
    void addValues(JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            // Array elements are kept in string form, so a nested object becomes its JSON text.
            if (value instanceof JSONArray) {
                List<String> list = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    list.add(((JSONArray) value).optString(i));
                }
                lists.put(key, list);
            } else if (key.equals("metadataMap") && value instanceof JSONObject) {
                JSONObject map = (JSONObject) value;
                for (Iterator<String> names = map.keys(); names.hasNext(); ) {
                    String name = names.next();
                    mapping.put(name, map.optString(name));
                }
            } else if (!(value instanceof JSONObject)) {
                put(key, String.valueOf(value));
            }
        }
    }

    void addValues(Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    /** Takes an app's metadata: each value under its own name and under the nol_* name mapped to it. */
    synchronized void addMetadata(JSONObject metadata) {
        for (Iterator<String> keys = metadata.keys(); keys.hasNext(); ) {
            String key = keys.next();
            metadataKeys.add(key);
            values.put(key, metadata.optString(key));
        }
        // E.g. with metadataMap {"nol_assetid":"assetid"} and metadata {"assetid":"x"}, both
        // assetid and nol_assetid become "x", and both are recorded for removal.
        for (Map.Entry<String, String> entry : mapping.entrySet()) {
            if (metadata.has(entry.getValue())) {
                metadataKeys.add(entry.getKey());
                values.put(entry.getKey(), metadata.optString(entry.getValue()));
            }
        }
    }

    /** Drops the values that addMetadata took. */
    synchronized void removeMetadata() {
        // A config value with the same name as a metadata key was overwritten by it, and is
        // removed here rather than restored.
        values.keySet().removeAll(metadataKeys);
        metadataKeys.clear();
    }

    List<String> getEventKeys(String name) {
        return lists.get(name);
    }

    /**
     * Applies rules "name=template": each name takes its filled template, read against the source's
     * values first where one is given; without overwrite a name that has a value keeps it.
     */
    void processKeys(List<String> rules, JSONObject source, boolean overwrite) {
        for (String rule : rules) {
            int eq = rule.indexOf('=');
            // A rule with no '=' or with nothing before it is skipped.
            if (eq <= 0) {
                continue;
            }
            String name = rule.substring(0, eq).trim();
            if (overwrite || get(name) == null) {
                // Not URL-encoded, and the template part is kept untrimmed; e.g.
                // "nol_title={{title}}" with source {"title":"A B"} sets nol_title to "A B".
                put(name, fill(rule.substring(eq + 1), source, false));
            }
        }
    }

    /**
     * Fills a URL template from the values, URL-encoded but for values that are URLs themselves; a
     * name without a value gives "".
     */
    String parse(String template) {
        return template == null ? "" : fill(template, null, true);
    }

    private String fill(String template, JSONObject source, boolean encode) {
        Matcher matcher = REFERENCE.matcher(template);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            // A source key is used even when its value is empty; otherwise an unknown name yields
            // "".
            String value = source != null && source.has(name) ? source.optString(name) : getString(name, "");
            // URLEncoder turns "a b" into "a+b"; values starting with "http" pass unchanged.
            if (encode && !value.startsWith("http")) {
                value = AppSession.encode(value);
            }
            // quoteReplacement keeps $ and \ in values literal instead of letting them be read as
            // group references.
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
