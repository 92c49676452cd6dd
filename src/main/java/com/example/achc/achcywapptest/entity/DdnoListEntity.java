/*
 * Holds a reply's code, msg and ddnolist, a list of entries that each have a ddno and a cpname
 * string.
 */
package com.example.achc.achcywapptest.entity;

import java.util.List;

public class DdnoListEntity {
    private int code;
    private String msg;
    /**
     * This stays null until filled, and no default list is created here.
     */
    private List<DdnoBean> ddnolist;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<DdnoBean> getDdnolist() {
        return ddnolist;
    }

    public static class DdnoBean {
        private String ddno;
        private String cpname;

        public String getDdno() {
            return ddno;
        }

        public String getCpname() {
            return cpname;
        }
    }
}
