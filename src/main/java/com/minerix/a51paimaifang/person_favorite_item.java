package com.minerix.a51paimaifang;

/**
 * One favourite house with its user remark; beRShow tracks whether the remark block is open.
 */
public class person_favorite_item {
    private String fzID;
    private String img;
    /**
     * The building name, prefixed with "[community]" when the community name is known.
     */
    private String title;
    private String remark;
    /**
     * person_favorite_Adapter shows 1 as on sale, 2 as prepare and anything else as over.
     */
    private int status;
    /**
     * Sent to Detail123Activity as the int extra "buildingType".
     */
    private int buildingType;
    /**
     * The remark block starts closed.
     */
    private boolean beRShow = false;

    /**
     * title is stored as given; the "[community]" prefix must already be part of it.
     */
    public person_favorite_item(String fzID, String img, String title, String remark, int status, int buildingType) {
        this.fzID = fzID;
        this.img = img;
        this.title = title;
        this.remark = remark;
        this.status = status;
        this.buildingType = buildingType;
    }

    public String getFzID() {
        return fzID;
    }

    public String getImg() {
        return img;
    }

    public String getTitle() {
        return title;
    }

    public String getRemark() {
        return remark;
    }

    /**
     * The remark and beRShow are the only fields that change after construction.
     */
    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getStatus() {
        return status;
    }

    public int getBuildingType() {
        return buildingType;
    }

    public boolean isBeRShow() {
        return beRShow;
    }

    /**
     * The open state is kept on the item rather than on the row view, so it belongs to the house
     * and not to a recycled row.
     */
    public void setBeRShow(boolean beRShow) {
        this.beRShow = beRShow;
    }
}
