/*
 * Holds one calendar day: the house ids for that day joined by "|", the text shown for the day and
 * the day's number. concatFzID grows the id list in place.
 */
package com.minerix.a51paimaifang;

public class calendar_day {
    // 当前天包含的房子id，以"|"分隔
    private String fzIDs;
    // 此天的显示文字
    private String remark;
    // 天的编号
    private int dayNum;


    public calendar_day(String fzIDs, String remark, int dayNum) {
        this.fzIDs = fzIDs;
        this.remark = remark;
        this.dayNum = dayNum;
    }

    public String getFzIDs() {
        return fzIDs;
    }

    public void setFzIDs(String fzIDs) {
        this.fzIDs = fzIDs;
    }

    /**
     * The separator goes before the new id, so a list holding "a" becomes "a|b". The first id has
     * to be set through the constructor or setFzIDs.
     */
    public void concatFzID(String fzID) {
        this.fzIDs += "|" + fzID;
    }

    public int getDayNum() {
        return dayNum;
    }

    public void setDayNum(int dayNum) {
        this.dayNum = dayNum;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
