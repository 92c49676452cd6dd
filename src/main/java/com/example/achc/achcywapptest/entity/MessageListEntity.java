/*
 * Read-only holder for a status code, a message and a list of EdithistoryBean records, each with
 * an int id and sixteen string fields. Nothing in the class assigns the fields, so any left unset
 * read as 0 or null. Only getMeno turns null into an empty string, so that getter alone can be
 * used without a null check.
 */
package com.example.achc.achcywapptest.entity;

import java.util.List;

public class MessageListEntity {
    private int code;
    private String msg;
    /**
     * Null when absent from the source, and then getEdithistory returns null too.
     */
    private List<EdithistoryBean> edithistory;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<EdithistoryBean> getEdithistory() {
        return edithistory;
    }

    public static class EdithistoryBean {
        /**
         * A primitive, so a missing id reads as 0 rather than null.
         */
        private int id;
        private String frmno;
        private String state;
        private String date;
        private String yddd;
        private String cpname;
        private String fwtzl;
        private String ytnum;
        private String stnum;
        private String synum;
        private String stdate;
        private String thname;
        private String thtel;
        private String khno;
        private String khname;
        /**
         * Stored as it arrives, null included; the substitution happens only on read.
         */
        private String meno;
        /**
         * Returned as stored, so null stays null, unlike the memo getter.
         */
        private String flag;

        public int getId() {
            return id;
        }

        public String getFrmno() {
            return frmno;
        }

        public String getState() {
            return state;
        }

        public String getDate() {
            return date;
        }

        public String getYddd() {
            return yddd;
        }

        public String getCpname() {
            return cpname;
        }

        public String getFwtzl() {
            return fwtzl;
        }

        public String getYtnum() {
            return ytnum;
        }

        public String getStnum() {
            return stnum;
        }

        public String getSynum() {
            return synum;
        }

        public String getStdate() {
            return stdate;
        }

        public String getThname() {
            return thname;
        }

        public String getThtel() {
            return thtel;
        }

        public String getKhno() {
            return khno;
        }

        public String getKhname() {
            return khname;
        }

        /** The list and its click call isEmpty() on it: a missing memo is "". */
        public String getMeno() {
            return meno == null ? "" : meno;
        }

        public String getFlag() {
            return flag;
        }
    }
}
