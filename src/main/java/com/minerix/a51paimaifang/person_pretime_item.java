package com.minerix.a51paimaifang;

/**
 * One viewing appointment; beTarget marks the house the list was opened for.
 */
public class person_pretime_item {
    private String fzID;
    private String img;
    private String title;
    /**
     * Kept as display text; it is not parsed.
     */
    private String time;
    /**
     * "已处理.", "处理中..." or ""; the adapter greys any text containing "处理中".
     */
    private String status;
    private boolean beTarget;

    /**
     * All fields are fixed here with no setters, so a changed status needs a new item.
     */
    public person_pretime_item(String fzID, String img, String title, String time, String status, boolean beTarget) {
        this.fzID = fzID;
        this.img = img;
        this.title = title;
        this.time = time;
        this.status = status;
        this.beTarget = beTarget;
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

    public String getTime() {
        return time;
    }

    public String getStatus() {
        return status;
    }

    public boolean isBeTarget() {
        return beTarget;
    }
}
