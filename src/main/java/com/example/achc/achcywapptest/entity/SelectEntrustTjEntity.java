/*
 * Two groups of types share this file: a read-only reply (status code, message, and a list of
 * EntrustdecBean records with an int id and eleven strings) and a mutable three-level model whose
 * leaves hold those records. FixedQueryDataModel holds bzkhname, yddd and ydddName over a list of
 * FixedQueryOrdersDataModel, each an orderNo and orderSpecification over a list of
 * FixedQueryPacksDataModel. Each pack wraps one EntrustdecBean as its query plus five free
 * strings. Nothing here fills the model from the reply, so the caller must create each level, set
 * its list and keep the levels consistent.
 */
package com.example.achc.achcywapptest.entity;

import java.util.List;

public class SelectEntrustTjEntity {
    private int code;
    private String msg;
    private List<EntrustdecBean> entrustdec;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<EntrustdecBean> getEntrustdec() {
        return entrustdec;
    }

    public static class EntrustdecBean {
        /**
         * Primitive, so a record with no id reads as 0.
         */
        private int id;
        private String bzkhname;
        private String yddd;
        private String frmno;
        private String scdate;
        private String fzyd;
        private String fwtzl;
        private String state;
        private String ddno;
        private String cpname;
        private String applydate;
        private String ytnum;

        public int getId() {
            return id;
        }

        public String getBzkhname() {
            return bzkhname;
        }

        public String getYddd() {
            return yddd;
        }

        public String getFrmno() {
            return frmno;
        }

        public String getScdate() {
            return scdate;
        }

        public String getFzyd() {
            return fzyd;
        }

        public String getFwtzl() {
            return fwtzl;
        }

        public String getState() {
            return state;
        }

        public String getDdno() {
            return ddno;
        }

        public String getCpname() {
            return cpname;
        }

        public String getApplydate() {
            return applydate;
        }

        public String getYtnum() {
            return ytnum;
        }
    }

    /**
     * Unlike the reply types it has setters, so its fields start null and stay null until set;
     * orders in particular must be set before getOrders is walked.
     */
    public static class FixedQueryDataModel {
        private String bzkhname;
        private String yddd;
        private String ydddName;
        private List<FixedQueryOrdersDataModel> orders;

        public String getBzkhname() {
            return bzkhname;
        }

        public void setBzkhname(String bzkhname) {
            this.bzkhname = bzkhname;
        }

        public String getYddd() {
            return yddd;
        }

        public void setYddd(String yddd) {
            this.yddd = yddd;
        }

        public String getYdddName() {
            return ydddName;
        }

        public void setYdddName(String ydddName) {
            this.ydddName = ydddName;
        }

        public List<FixedQueryOrdersDataModel> getOrders() {
            return orders;
        }

        public void setOrders(List<FixedQueryOrdersDataModel> orders) {
            this.orders = orders;
        }
    }

    /**
     * One order inside a FixedQueryDataModel. packs is null until setPacks, and the list is stored
     * by reference, so later changes to it show here.
     */
    public static class FixedQueryOrdersDataModel {
        private String orderNo;
        private String orderSpecification;
        private List<FixedQueryPacksDataModel> packs;

        public String getOrderNo() {
            return orderNo;
        }

        public void setOrderNo(String orderNo) {
            this.orderNo = orderNo;
        }

        public String getOrderSpecification() {
            return orderSpecification;
        }

        public void setOrderSpecification(String orderSpecification) {
            this.orderSpecification = orderSpecification;
        }

        public List<FixedQueryPacksDataModel> getPacks() {
            return packs;
        }

        public void setPacks(List<FixedQueryPacksDataModel> packs) {
            this.packs = packs;
        }
    }

    public static class FixedQueryPacksDataModel {
        /**
         * The record a pack stands for, held by reference, so changes to that EntrustdecBean are
         * seen here too.
         */
        private EntrustdecBean query;
        private String str1;
        private String str2;
        private String str3;
        private String str4;
        private String str5;

        public EntrustdecBean getQuery() {
            return query;
        }

        public void setQuery(EntrustdecBean query) {
            this.query = query;
        }

        /**
         * Plain assignment with no check; null is kept as given.
         */
        public void setStr1(String str1) {
            this.str1 = str1;
        }

        public void setStr2(String str2) {
            this.str2 = str2;
        }

        public void setStr3(String str3) {
            this.str3 = str3;
        }

        public void setStr4(String str4) {
            this.str4 = str4;
        }

        public void setStr5(String str5) {
            this.str5 = str5;
        }
    }
}
