/*
 * Holds the fixed strings the app shares: the update folder and APK file names, the version-info
 * JSON address and the service base address.
 */
package com.obdelin.istory;

/**
 * 常量
 */

public class Constant {
    /**
     * 更新路径
     */
    public static final String UPDATE_PATH = "istory";
    /**
     * 更新APK
     */
    public static final String UPDATE_APK = "istory.apk";
    /**
     * 版本信息
     */
    public static final String UPDATE_URL = "http://www.api-host.example/apk/istory.json";


    public static final String SERVICEURL = "http://www.api-host.example";

}
