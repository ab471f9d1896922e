package com.minerix.a51paimaifang;

/**
 * One search hit; txt is HTML with the keyword coloured, shown through Html.fromHtml.
 */
public class search_result_item {
    private String fzID;
    private String txt;
    /**
     * Building type, sent to Detail123Activity as the int extra "buildingType".
     */
    private int bType;
    /**
     * 1 is on sale, 2 is prepare, anything else is over.
     */
    private int statusCode;

    /**
     * Every field is fixed here with no setters, so a new search builds new items.
     */
    public search_result_item(String fzID, String txt, int bType, int statusCode) {
        this.fzID = fzID;
        this.txt = txt;
        this.bType = bType;
        this.statusCode = statusCode;
    }

    public String getFzID() {
        return fzID;
    }

    public String getTxt() {
        return txt;
    }

    public int getbType() {
        return bType;
    }

    /**
     * No check limits the value to 1 or 2.
     */
    public int getStatusCode() {
        return statusCode;
    }
}
