package com.dorbefen.locationmanager.settings;

/**
 * One setting's key, type code and default value, with per-entry flags.
 */
public class SettingEntry {
    public int type;                    // 0 string, 1 integer, 2 float, 3 boolean, 4 long, 5 JSON object, 6 JSON array
    public String key;
    public Object defaultValue;
    public String methodName;
    public Object minValue;
    public boolean ignoreInJson;
    public boolean keepExisting;
}
