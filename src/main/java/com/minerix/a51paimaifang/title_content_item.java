package com.minerix.a51paimaifang;

/**
 * One document entry of OnlineQAActivity: a title and its content text.
 */
public class title_content_item {
    /**
     * Both fields are fixed at construction; there are no setters.
     */
    private String title;
    private String txt;

    /**
     * The content is stored as txt and read back through getTxt.
     */
    public title_content_item(String title, String content) {
        this.title = title;
        this.txt = content;
    }

    public String getTitle() {
        return title;
    }

    public String getTxt() {
        return txt;
    }
}
