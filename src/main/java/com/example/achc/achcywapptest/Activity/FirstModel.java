package com.example.achc.achcywapptest.Activity;

import java.util.List;

/** A first-level (group) row of the expandable lists. */
public class FirstModel extends ThirdModel {
    /**
     * May be null; the group then shows with no rows under it.
     */
    private List<SecondModel> listSecondModel;

    public List<SecondModel> getListSecondModel() {
        return listSecondModel;
    }

    public void setListSecondModel(List<SecondModel> listSecondModel) {
        this.listSecondModel = listSecondModel;
    }
}
