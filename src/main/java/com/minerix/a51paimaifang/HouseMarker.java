/*
 * Holds the data for one map marker: house ids, names, map site, title, status, a count, a piece
 * number, a saved flag and an icon resource id. Several houses can share one marker: addFzID joins
 * their ids with "|" and addCnts raises the count.
 */
package com.minerix.a51paimaifang;

//临时标注体
public class HouseMarker {
    private String fzID;
    private String buildingName;
    private String communityName;
    private String mapSite;
    private String title;
    private int statusCode;
    private int cnts;
    private int piece;
    private boolean saved;      //是否收藏标记
    private int resId;
    /**
     * resId comes before saved among the parameters, unlike the field order.
     */
    public HouseMarker(String fzID, String buildingName, String communityName, String mapSite, String title,int statusCode, int cnts, int piece, int resId, boolean saved) {
        this.fzID = fzID;
        this.buildingName = buildingName;
        this.communityName = communityName;
        this.mapSite = mapSite;
        this.title = title;
        this.statusCode = statusCode;
        this.cnts = cnts;
        this.piece = piece;
        this.resId = resId;
        this.saved = saved;
    }
    public String getTitle() { return title; }
    public int getResId() { return resId; }
    public boolean isSaved() { return saved; }

    public String getFzID() {
        return fzID;
    }

    public void setFzID(String fzID) { this.fzID = fzID; }

    /**
     * For example, "12" followed by addFzID("34") gives "12|34". If fzID is null, string
     * concatenation gives "null|34".
     */
    public void addFzID(String ids) { this.fzID += "|" + ids; }

    public String getBuildingName() { return buildingName; }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    public String getCommunityName() {
        return communityName;
    }

    public void setCommunityName(String communityName) {
        this.communityName = communityName;
    }

    public String getMapSite() {
        return mapSite;
    }

    public void setMapSite(String mapSite) {
        this.mapSite = mapSite;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getCnts() {
        return cnts;
    }

    public void setCnts(int cnts) {
        this.cnts = cnts;
    }

    /**
     * Returns the new total; cnts of 3 with addCnts(2) gives 5.
     */
    public int addCnts(int add) { return this.cnts += add; }

    public int getPiece() {
        return piece;
    }

    public void setPiece(int piece) {
        this.piece = piece;
    }
}
