package com.example.achc.achcywapptest.Activity;

import java.util.List;

/** A second-level row of the expandable lists; a shipment row also keeps its truck's number. */
public class SecondModel extends ThirdModel {
    /**
     * Null unless set; ExpandListViewTwoAdapter reads it when a row is clicked.
     */
    private String carnumber;
    /**
     * May be null; the row then has nothing under it.
     */
    private List<ThirdModel> listThirdModel;

    public String getCarnumber() {
        return carnumber;
    }

    public void setCarnumber(String carnumber) {
        this.carnumber = carnumber;
    }

    public List<ThirdModel> getListThirdModel() {
        return listThirdModel;
    }

    public void setListThirdModel(List<ThirdModel> listThirdModel) {
        this.listThirdModel = listThirdModel;
    }
}
