/*
 * Read-only holder for a status code, a message and a list of YdddBean entries, each wrapping one
 * yddd string; the list may be null.
 */
package com.example.achc.achcywapptest.entity;

import java.util.List;

public class YdddListEntity {
    private int code;
    private String msg;
    private List<YdddBean> ydddlist;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<YdddBean> getYdddlist() {
        return ydddlist;
    }

    public static class YdddBean {
        private String yddd;

        public String getYddd() {
            return yddd;
        }
    }
}
