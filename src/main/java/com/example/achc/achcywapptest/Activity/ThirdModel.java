package com.example.achc.achcywapptest.Activity;

/** A third-level row of the expandable lists: a title, a right-hand figure and a check. */
public class ThirdModel {
    /**
     * False until a click flips it; shown as ☐ or ☑ on third-level rows.
     */
    private boolean check;
    /**
     * A null title shows as the text null after the mark.
     */
    private String title;
    private String rightdata;

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRightdata() {
        return rightdata;
    }

    public void setRightdata(String rightdata) {
        this.rightdata = rightdata;
    }
}
