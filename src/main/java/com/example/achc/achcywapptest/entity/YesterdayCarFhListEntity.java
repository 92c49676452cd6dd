package com.example.achc.achcywapptest.entity;

/** One truck's shipments of yesterday: the materials as in YesterdayFhListEntity, with the truck and its tons. */
public class YesterdayCarFhListEntity extends YesterdayFhListEntity {
    /**
     * This fkimg belongs to the truck; each material's own fkimg is in the inherited details.
     */
    private String chehao;
    private String fkimg;

    public String getChehao() {
        return chehao;
    }

    public String getFkimg() {
        return fkimg;
    }
}
