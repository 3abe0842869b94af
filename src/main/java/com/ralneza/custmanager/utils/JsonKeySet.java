/*
 * Holds JSON field names such as skuid, taskId, downloadUrl and checksum. Several share values
 * with JsonUtils constants, for example MODEL, SKUID, PROJECT and DOWNLOAD_URL.
 */
package com.ralneza.custmanager.utils;

public class JsonKeySet {
    public static final String SKUID = "skuid";
    public static final String TASK_ID = "taskId";
    public static final String PROJECT = "project";
    public static final String MODEL = "model";
    public static final String CARRIER_ID = "carrierId";
    public static final String BRANCH = "branch";

    public static final String PROCESS = "process";

    public static final String DOWNLOAD_URL = "downloadUrl";
    public static final String CHECKSUM = "checksum";
    public static final String LATEST_CUST_VERSION = "latestCustVersion";
    public static final String REASON = "reason";
}
