package com.example.achc.achcywapptest.entity;

import java.util.List;

/** The reply of querylatesthyd: the latest test reports (化验单). */
public class HydHistoryEntity {
    private int code;
    private String msg;
    private List<HydBean> huayandan;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<HydBean> getHuayandan() {
        return huayandan;
    }

    /**
     * One report. filelist may be null, so check it before splitting on commas.
     */
    public static class HydBean {
        private String memo;
        /** The report's file ids, comma-separated. */
        private String filelist;

        public String getMemo() {
            return memo;
        }

        public String getFilelist() {
            return filelist;
        }
    }
}
