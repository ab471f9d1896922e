package com.minerix.a51paimaifang;

/**
 * One row of the filter list: an area name ("选择区域" first) or a price sort option.
 */
public class fmFilterItem {
    /**
     * Shared by every list: when true, fmFilterAdapter draws row 0 blue. Whoever sets it last
     * decides, as with fmFilterDialog's constructor.
     */
    public static boolean beTitle = false;

    /**
     * Fixed at construction with no setter, so a row's text never changes.
     */
    private String strName;

    public fmFilterItem(String name) {
        this.strName = name;
    }

    public String getStrName() {
        return strName;
    }
}
