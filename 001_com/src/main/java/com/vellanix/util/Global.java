package com.vellanix.util;

import java.text.SimpleDateFormat;

public class Global {
    /**
     * Application name, set from AppName when the manager starts.
     */
    public static String APP_NAME = "";
    /**
     * Folder searched first by FileUtil.copyResource, set from ResourceDir by DefaultManager.
     */
    public static String RESOURCE_DIR = "";
    /**
     * Date and time formats used for $Date and $Time in file names.
     */
    public static SimpleDateFormat FORMAT_DATE = new SimpleDateFormat("yyyyMMdd");
    public static SimpleDateFormat FORMAT_DATE_TIME = new SimpleDateFormat("HHmmss");
}
