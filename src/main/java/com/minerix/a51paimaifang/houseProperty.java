package com.minerix.a51paimaifang;

import java.util.ArrayList;
import java.util.List;

/**
 * Data model of the detail page: related images and files, the banner urls, the house and
 * house-card images, the two third-party links and the taxesBy code.
 */
public class houseProperty {
    /**
     * Related image rows shown in the image list and stepped through by the preview; a target
     * table, when present, is the last entry and has beTable true.
     */
    private List<imgsinfo> reImgs;
    /**
     * Plain image urls for the banner; unlike reImgs it never holds the target table.
     */
    private ArrayList<String> reImgArr;
    private List<filesinfo> reFiles;
    private String houseImg;
    /**
     * Only set when the reply has "hqrimg"; it stays null otherwise, and the card row is hidden.
     */
    private String hvCard;
    private String thirdLink;
    private String ajklink;
    /**
     * Passed to fzUtils.speciallyNotice to choose the tax notice text.
     */
    private int taxexBy;

    /**
     * All references stay null and taxexBy 0 until the setters run, so a getter can return null.
     */
    public houseProperty() {
    }

    /**
     * The setter keeps the list object it is given, so an adapter built on an earlier list does
     * not see a later one.
     */
    public List<imgsinfo> getReImgs() {
        return reImgs;
    }

    public void setReImgs(List<imgsinfo> reImgs) {
        this.reImgs = reImgs;
    }

    /**
     * Returns the stored list itself, so a caller's changes show here.
     */
    public ArrayList<String> getReImgArr() {
        return reImgArr;
    }

    public void setReImgArr(ArrayList<String> reImgArr) {
        this.reImgArr = reImgArr;
    }

    public List<filesinfo> getReFiles() {
        return reFiles;
    }

    public void setReFiles(List<filesinfo> reFiles) {
        this.reFiles = reFiles;
    }

    public String getHouseImg() {
        return houseImg;
    }

    public void setHouseImg(String houseImg) {
        this.houseImg = houseImg;
    }

    public String getHvCard() {
        return hvCard;
    }

    public void setHvCard(String hvCard) {
        this.hvCard = hvCard;
    }

    public String getThirdLink() {
        return thirdLink;
    }

    public void setThirdLink(String thirdLink) {
        this.thirdLink = thirdLink;
    }

    public String getAjklink() {
        return ajklink;
    }

    public void setAjklink(String ajklink) {
        this.ajklink = ajklink;
    }

    /**
     * The favourite flag is shown by Detail123Activity itself; nothing reads it here.
     */
    public void setFavorite(int favorite) {
    }

    /**
     * 0 when setTaxexBy was never called.
     */
    public int getTaxexBy() {
        return taxexBy;
    }

    public void setTaxexBy(int taxexBy) {
        this.taxexBy = taxexBy;
    }

    /**
     * One related image; static so Detail123Activity can build it without a houseProperty.
     */
    public static class imgsinfo {
        private String url;
        /**
         * True for the target table entry, whose url is the "targetTable" value itself.
         */
        private boolean beTable;

        /**
         * Both fields are fixed here, and there are no setters.
         */
        public imgsinfo(String url, boolean beTable) {
            this.url = url;
            this.beTable = beTable;
        }

        public String getUrl() {
            return url;
        }

        public boolean isBetable() {
            return beTable;
        }
    }

    /**
     * One related file; only its name is shown. The file list click reads the link from the reply
     * JSON, so link and type are not kept.
     */
    public static class filesinfo {
        private String name;

        /**
         * link and type are accepted but not stored; only getName exists.
         */
        public filesinfo(String name, String link, String type) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
