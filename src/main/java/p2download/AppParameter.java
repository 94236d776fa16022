/*
 * Holds one run's key=value arguments as a string map, with typed readers for integers and
 * booleans and a put that fills a value only when it is missing.
 */
package p2download;

import cn.hutool.core.util.StrUtil;

import java.util.HashMap;

/**
 * 一次运行的参数，命令行参数格式：key=value
 */
public class AppParameter extends HashMap<String, String> {

    public AppParameter() {
    }

    /**
     * Splits each argument at its first '=', so "scanDir=a=b" stores "a=b". Arguments with no '='
     * or starting with '=' are skipped, and a repeated key keeps its last value.
     */
    public AppParameter(String[] args) {
        for (String arg : args) {
            int index = arg.indexOf('=');
            if (index > 0) {
                put(arg.substring(0, index), arg.substring(index + 1));
            }
        }
    }

    public String getAppName() {
        return get("AppName");
    }

    /**
     * 参数没有值（不存在、null或空）时才放入
     */
    public void putOfNULL(String name, String value) {
        if (StrUtil.isEmpty(get(name))) {
            put(name, value);
        }
    }

    public Integer getInteger(String name) {
        // Integer.valueOf throws NumberFormatException for missing or non-numeric text such as
        // "abc".
        return Integer.valueOf(get(name));
    }

    public Boolean getBoolean(String name) {
        // Boolean.valueOf gives true only for "true" in any letter case; missing or other text
        // gives false.
        return Boolean.valueOf(get(name));
    }

    public int getIntegerOrDefault(String name, int defaultValue) {
        // A missing or empty value gives the default; any other value must parse, or getInteger
        // throws.
        return StrUtil.isEmpty(get(name)) ? defaultValue : getInteger(name);
    }

    public boolean getBooleanOrDefault(String name, boolean defaultValue) {
        return StrUtil.isEmpty(get(name)) ? defaultValue : getBoolean(name);
    }
}
