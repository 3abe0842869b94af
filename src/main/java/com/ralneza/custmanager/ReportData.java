package com.ralneza.custmanager;

import java.util.ArrayList;
import java.util.HashSet;

public class ReportData {

    /**
     * Stays null until the first createCpStatus, so getCpStatusList and the lookups can see null.
     * Duplicate carrier ids are not checked, so getCpStatus returns the earliest match.
     */
    private ArrayList<CpStatus> mCpStatusList = null;

    public ReportData() {
    }

    public CpStatus createCpStatus(String packageId, String servCarrierId) {
        CpStatus cpStatusItem = new CpStatus(packageId, servCarrierId);
        if (mCpStatusList == null) {
            mCpStatusList = new ArrayList<>();
        }
        mCpStatusList.add(cpStatusItem);
        return cpStatusItem;

    }

    public CpStatus getCpStatus(String cpName) {
        if (mCpStatusList == null) {
            return null;
        }
        for (CpStatus item : mCpStatusList) {
            // Matches on servCarrierId, not packageId.
            if (item.getServCarrierId().equals(cpName)) {
                return item;
            }
        }
        return null;
    }

    public ArrayList<CpStatus> getCpStatusList() {
        return mCpStatusList;
    }

    public void setFinalTodoSet(HashSet<Integer> set) {
        if (mCpStatusList == null) {
            return;
        }
        for (CpStatus item : mCpStatusList) {
            // The loop stops at the first null entry and leaves later records unchanged;
            // createCpStatus never adds a null entry.
            if (item == null) {
                return;
            }
            item.setFinalTodoSet(set);
        }
    }

    public void setTodoSet(HashSet<Integer> set) {
        if (mCpStatusList == null) {
            return;
        }
        for (CpStatus item : mCpStatusList) {
            if (item == null) {
                return;
            }
            item.setTodoSet(set);
        }
    }

    public static class CpStatus {

        private HashSet<Integer> mFinalSet = null;

        private String mPackageId = null;

        private String mServCarrierId = null;

        public long downloadTransferAmount = 0;

        public long downloadTransferTime = 0;

        public long downloadLatencyTotal = 0;

        public long queryTime = 0;

        public long downloadLatencyMax = 0;

        /**
         * Starts at Long.MAX_VALUE so that any recorded latency is smaller; a record with no
         * samples still holds this value, just as the maximum stays 0.
         */
        public long downloadLatencyMin = Long.MAX_VALUE;

        private HashSet<Integer> mTodoSet = null;

        /**
         * Repeats the same starting values as the field initialisers.
         */
        public CpStatus(String packageId, String servCarrierId) {
            mPackageId = packageId;
            mServCarrierId = servCarrierId;
            downloadTransferAmount = 0;
            downloadTransferTime = 0;
            downloadLatencyTotal = 0;
            queryTime = 0;
            downloadLatencyMax = 0;
            downloadLatencyMin = Long.MAX_VALUE;
        }

        public HashSet<Integer> getFinalSet() {
            return mFinalSet;
        }

        public String getPackageId() {
            return mPackageId;
        }

        public String getServCarrierId() {
            return mServCarrierId;
        }

        public HashSet<Integer> getTodoSet() {
            return mTodoSet;
        }

        /**
         * Stores a copy, so later changes to the caller's set do not reach this record; a null
         * argument throws NullPointerException from the HashSet constructor.
         */
        public void setFinalTodoSet(HashSet<Integer> set) {
            mFinalSet = new HashSet<>(set);
        }

        public void setTodoSet(HashSet<Integer> set) {
            mTodoSet = new HashSet<>(set);
        }
    }
}
