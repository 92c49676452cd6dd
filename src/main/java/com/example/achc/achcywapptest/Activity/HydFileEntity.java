package com.example.achc.achcywapptest.Activity;

/** The reply of /hydapi/file/query/{id}: code 200 with the file's id and name. */
public class HydFileEntity {
    /**
     * Success is code 200 here, unlike the 1 that HuayandanActivity checks on its reply.
     */
    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String id;
        private String fileName;

        public String getId() {
            return id;
        }

        public String getFileName() {
            return fileName;
        }
    }
}
