/*
 * Holds a mutable list of DzdBean queries, each identified by its khno, hutou, yearmonth and bukrs
 * strings, and gives a reversed copy for display. Beans compare by value over those four fields,
 * with nulls allowed, so list operations such as contains or remove match an equal bean rather
 * than only the same object.
 */
package com.example.achc.achcywapptest.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** The statement queries kept per account, oldest first. */
public class QueryDzdEntity {
    /**
     * Null until setDzds is called; getReverseDzds would then throw a NullPointerException.
     */
    private List<DzdBean> dzds;

    public List<DzdBean> getDzds() {
        return dzds;
    }

    public void setDzds(List<DzdBean> dzds) {
        this.dzds = dzds;
    }

    /** The same queries, newest first. */
    public List<DzdBean> getReverseDzds() {
        // Copies first so reversing leaves the stored list alone: [A, B, C] yields [C, B, A] while
        // dzds stays [A, B, C].
        List<DzdBean> list = new ArrayList<>(dzds);
        Collections.reverse(list);
        return list;
    }

    public static class DzdBean {
        private String khno;
        private String hutou;
        private String yearmonth;
        private String bukrs;

        public DzdBean(String khno, String hutou, String yearmonth, String bukrs) {
            this.khno = khno;
            this.hutou = hutou;
            this.yearmonth = yearmonth;
            this.bukrs = bukrs;
        }

        public String getKhno() {
            return khno;
        }

        public String getHutou() {
            return hutou;
        }

        public String getYearmonth() {
            return yearmonth;
        }

        /** The customer's company code, which the statement query needs besides its number. */
        public String getBukrs() {
            return bukrs;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DzdBean)) {
                return false;
            }
            DzdBean b = (DzdBean) o;
            return Objects.equals(khno, b.khno) && Objects.equals(hutou, b.hutou) && Objects.equals(yearmonth, b.yearmonth)
                    && Objects.equals(bukrs, b.bukrs);
        }

        @Override
        public int hashCode() {
            // Hashes the same four fields that equals compares, so equal beans give equal hashes
            // in sets and maps.
            return Objects.hash(khno, hutou, yearmonth, bukrs);
        }
    }
}
