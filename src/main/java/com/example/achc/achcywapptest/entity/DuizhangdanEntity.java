/*
 * Holds a reply's code, msg and beizhu string plus a three-level tree. Each detail has a title,
 * data and subprojects; each subproject has a subtitle, subdata and nextsubprojects; and each of
 * those has a nexttitle and nextsubdata.
 */
package com.example.achc.achcywapptest.entity;

import java.util.List;

public class DuizhangdanEntity {
    private int code;
    private String msg;
    private String beizhu;
    /**
     * No level's list has an initializer, so any of the three list getters can return null where
     * no list was filled.
     */
    private List<DetailsBean> details;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getBeizhu() {
        return beizhu;
    }

    public List<DetailsBean> getDetails() {
        return details;
    }

    public static class DetailsBean {
        private String title;
        private String data;
        private List<SubprojectBean> subproject;

        public String getTitle() {
            return title;
        }

        public String getData() {
            return data;
        }

        public List<SubprojectBean> getSubproject() {
            return subproject;
        }
    }

    /**
     * The three bean classes are siblings in this class, linked only through their list fields.
     */
    public static class SubprojectBean {
        private String subtitle;
        private String subdata;
        private List<NextsubprojectBean> nextsubproject;

        public String getSubtitle() {
            return subtitle;
        }

        public String getSubdata() {
            return subdata;
        }

        public List<NextsubprojectBean> getNextsubproject() {
            return nextsubproject;
        }
    }

    public static class NextsubprojectBean {
        private String nexttitle;
        private String nextsubdata;

        public String getNexttitle() {
            return nexttitle;
        }

        public String getNextsubdata() {
            return nextsubdata;
        }
    }
}
