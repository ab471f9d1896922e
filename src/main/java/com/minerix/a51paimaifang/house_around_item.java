package com.minerix.a51paimaifang;

/**
 * One nearby place (school or hospital) listed by HouseAroundActivity.
 */
public class house_around_item {
    /**
     * Position of the selected row, drawn red by house_around_Adapter. It starts at -1 so no row
     * is red before a selection, and nothing resets it afterwards.
     */
    public static int curSelIndex = -1;

    /**
     * Set once in the constructor; there is no setter.
     */
    private String name;

    public house_around_item(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
