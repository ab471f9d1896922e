package com.minerix.a51paimaifang;

/**
 * One followed area with its province, city and county names and ids. County id 0 means the
 * whole city ("全部").
 */
public class focur_existed_item {
    private String sProvince;
    private String sCity;
    private String sCounty;

    /**
     * The ids are primitive int, since callers compare two items' ids with == and !=.
     */
    private int iProvince;
    /**
     * City ids are the province id times 100 plus a number, e.g. 1410 for 上海 in province 14;
     * some callers derive the province id as cityId / 100.
     */
    private int iCity;
    /**
     * 0 for the whole city.
     */
    private int iCounty;

    /**
     * Every field is set once here. With no setters, an item never changes after it is built.
     */
    public focur_existed_item(String province, String city, String county, int provinceId, int cityId, int countyId) {
        this.sProvince = province;
        this.sCity = city;
        this.sCounty = county;
        this.iProvince = provinceId;
        this.iCity = cityId;
        this.iCounty = countyId;
    }

    public String getsProvince() {
        return sProvince;
    }

    public String getsCity() {
        return sCity;
    }

    public String getsCounty() {
        return sCounty;
    }

    public int getiProvince() {
        return iProvince;
    }

    public int getiCity() {
        return iCity;
    }

    public int getiCounty() {
        return iCounty;
    }
}
