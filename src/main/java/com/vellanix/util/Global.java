package com.vellanix.util;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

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
     * Date and time formats used for $Date and $Time in file names. They format in the default
     * time zone of the moment, which DefaultManager sets from TimeZone.Offset after this class
     * is loaded.
     */
    public static SimpleDateFormat FORMAT_DATE = new DefaultZoneFormat("yyyyMMdd");
    public static SimpleDateFormat FORMAT_DATE_TIME = new DefaultZoneFormat("HHmmss");

    private static class DefaultZoneFormat extends SimpleDateFormat {
        DefaultZoneFormat(String strPattern) {
            super(strPattern);
        }

        public StringBuffer format(Date dt, StringBuffer sb, FieldPosition pos) {
            setTimeZone(TimeZone.getDefault());
            return super.format(dt, sb, pos);
        }
    }
}
