/*
 * Orders JSONObject values by one named field, read as a string, int or double depending on vType,
 * so lists of objects can be sorted with it as a Comparator.
 */
package com.minerix.a51paimaifang;

import java.util.Comparator;

import org.json.JSONObject;

public class JsonComparator implements Comparator<JSONObject> {
    String keyName="";
    int vType=0;
    //vType=0字符,1整数,2小数
    JsonComparator(String keyName,int vType){
        this.keyName=keyName;
        this.vType=vType;
    }
    /**
     * Reduces compareTo to -1, 0 or 1; for example "apple" against "banana" gives -1.
     */
    public int strCompare(String strA,String strB){
        int comp=strA.compareTo(strB);
        if(comp<0)return -1;
        else if(comp>0)return 1;
        else return 0;
    }

    /**
     * Any read failure, such as a missing key or a value that cannot convert, is swallowed and
     * leaves c at 0, as does a vType outside 0 to 2, so such pairs count as equal.
     */
    public int compare(JSONObject a,JSONObject b){
        int c=0;
        try{
            switch(vType){
                case 0:
                    c=strCompare(a.getString(keyName),b.getString(keyName));
                    break;
                case 1:
                    c=intCompare(a.getInt(keyName),b.getInt(keyName));
                    break;
                case 2:
                    c=doubleCompare(a.getDouble(keyName),b.getDouble(keyName));
                    break;
            }
        }catch (Exception ex){}
        return c;
    }
    /**
     * NaN on either side fails both tests and returns 0.
     */
    public int doubleCompare(double a,double b){
        if(a<b)return -1;
        else if(a>b)return 1;
        else return 0;
    }
    public int intCompare(int a,int b){
        if(a<b)return -1;
        else if(a>b)return 1;
        else return 0;
    }
}
