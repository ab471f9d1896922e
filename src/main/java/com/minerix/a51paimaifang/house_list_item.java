/*
 * Holds the fields of one house listing row as passed to the constructor, and house_list_Adapter
 * reads them when binding a row. Display fields arrive as ready-made strings, while statusCode and
 * loantype are ints that the adapter branches on. An fzID equal to GlobalVariable.hGroupTitleFlag
 * turns the item into a group header that shows only its title. Only fzID, thumb, title,
 * statusCode and buildingType have setters, and the other fields are fixed after construction.
 */
package com.minerix.a51paimaifang;

public class house_list_item {
    private String fzID;
    private String thumb;
    private String discountRate;
    private String puchaseLimit;
    private String taxesBy;
    private String buildingTypeName;
    private String canLoan;
    private String countyName;
    private boolean ishschool;
    private boolean ishmetro;

    private String title;
    private String price_flag;
    private String price_value;
    private String yjl_status;
    private String pp_left;
    private String pp_right;
    private String timeInfo;

    /**
     * statusCode selects the status icon and price color in the adapter, and values of 3 or more
     * also show yjl_status.
     */
    private int statusCode;
    private int buildingType;
    /**
     * A loantype of 1 makes the adapter show canLoan, and any other value hides it.
     */
    private int loantype;

    /**
     * The imgurl parameter is stored as thumb, which the adapter hands to Glide as the image to
     * load. Every other parameter goes to the field of the same name.
     */
    public house_list_item(String fzID, String imgurl, String discountRate, String puchaseLimit, String taxesBy, String buildingTypeName,
                           String canLoan, String countyName, boolean ishschool, boolean ishmetro,
                           String title, String price_flag, String price_value, String yjl_status, String pp_left, String pp_right, String timeInfo,
                           int statusCode, int buildingType, int loantype) {
        this.fzID = fzID;
        this.thumb = imgurl;
        this.discountRate = discountRate;
        this.puchaseLimit = puchaseLimit;
        this.taxesBy = taxesBy;
        this.buildingTypeName = buildingTypeName;
        this.canLoan = canLoan;
        this.countyName = countyName;
        this.ishschool = ishschool;
        this.ishmetro = ishmetro;

        this.title = title;
        this.price_flag = price_flag;
        this.price_value = price_value;
        this.yjl_status = yjl_status;
        this.pp_left = pp_left;
        this.pp_right = pp_right;
        this.timeInfo = timeInfo;

        this.statusCode = statusCode;
        this.buildingType = buildingType;
        this.loantype = loantype;
    }

    public String getFzID() {
        return fzID;
    }

    /**
     * Setting fzID to or away from the group title flag switches how the adapter draws this item
     * on its next bind.
     */
    public void setFzID(String id) {
        this.fzID = id;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getDiscountRate() {
        return discountRate;
    }

    public String getPuchaseLimit() {
        return puchaseLimit;
    }

    public String getTaxesBy() {
        return taxesBy;
    }

    public String getBuildingTypeName() {
        return buildingTypeName;
    }

    public String getCanLoan() {
        return canLoan;
    }

    public String getCountyName() {
        return countyName;
    }

    public boolean isIshschool() {
        return ishschool;
    }

    public boolean isIshmetro() {
        return ishmetro;
    }




    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPrice_flag() {
        return price_flag;
    }

    public String getPrice_value() {
        return price_value;
    }

    public String getYjl_status() {
        return yjl_status;
    }

    public String getPp_left() {
        return pp_left;
    }

    public String getPp_right() {
        return pp_right;
    }

    public String getTimeInfo() {
        return timeInfo;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int code) {
        this.statusCode = code;
    }

    public int getBuildingType() {
        return buildingType;
    }
    public void setBuildingType(int type) {this.buildingType = type;}

    public int getLoantype() {
        return loantype;
    }
}
