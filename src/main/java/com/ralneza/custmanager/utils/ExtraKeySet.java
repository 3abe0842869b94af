/*
 * Holds the string keys for extras passed between components. Each constant's value is identical
 * to its own name, so when an extras bundle is dumped to the log, the keys shown there match the
 * constants used in code.
 */
package com.ralneza.custmanager.utils;

public class ExtraKeySet {

    public static final String QUERY_URI = "QUERY_URI";
    public static final String CARRIERS = "CARRIERS";
    public static final String NOTIFY_UPDATE = "NOTIFY_UPDATE";
    public static final String WORK_ID = "WORK_ID";

    public static final String TEST_URL = "TEST_URL";

    public static final String PUSH_ID = "PUSH_ID";
    public static final String PUSH_DOWNLOAD_URL = "PUSH_DOWNLOAD_URL";
    public static final String PUSH_DOWNLOAD_CHECKSUM = "PUSH_DOWNLOAD_CHECKSUM";
    public static final String PUSH_DOWNLOAD_CARRIER = "PUSH_DOWNLOAD_CARRIER";
}
