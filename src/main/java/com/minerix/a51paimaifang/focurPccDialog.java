package com.minerix.a51paimaifang;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择省市区的对话框: province, city and county lists side by side, filled from res/raw/pcc.json.
 * Picking a province lists its cities and the counties of its first city; picking a county,
 * or "全部" (id 0, the whole city) offered first, reports the choice through pccInterface.
 * The dialog never dismisses itself; the activity does that in its callbacks.
 */
public class focurPccDialog extends Dialog {
    /**
     * Used for the raw resource and for the three adapters.
     */
    Context mContext;
    /**
     * Must be set through setPcci before the dialog is shown; the buttons and the county list
     * call it without a null check.
     */
    private pccInterface pcci = null;

    /**
     * [{id, name, cities:[{id, name, counties:[{id, name}]}]}], read once in onCreate.
     */
    private JSONArray pccData = new JSONArray();
    /**
     * Index into pccData. It changes only when showProvince gets an index in range, so pickCounty
     * always reads the province last shown.
     */
    private int curProvince = 0;
    /**
     * Index into the current province's cities. It changes only when showCity gets an index in
     * range.
     */
    private int curCity = 0;

    /**
     * These lists back the adapters. They are cleared and refilled in place and never replaced, so
     * notifyDataSetChanged is enough to show new content.
     */
    private final ArrayList<String> provinceNames = new ArrayList<String>();
    private final ArrayList<String> cityNames = new ArrayList<String>();
    private final ArrayList<String> countyNames = new ArrayList<String>();
    private pccAdapter provinceAdapter;
    private pccAdapter cityAdapter;
    private pccAdapter countyAdapter;

    public focurPccDialog(Context context) {
        super(context, R.style.poppretimedialog);
        this.mContext = context;
    }

    public void setPcci(pccInterface pcci) {
        this.pcci = pcci;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.focur_pcc_dialog);
        // The floating theme wraps the content; the three lists share the full screen width.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        findViewById(R.id.fpcc_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pcci.hideDlg();
            }
        });
        findViewById(R.id.fpcc_auto_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pcci.autoLocation();
            }
        });

        ListView lvProvince = findViewById(R.id.fpcc_province_list);
        ListView lvCity = findViewById(R.id.fpcc_city_list);
        ListView lvCounty = findViewById(R.id.fpcc_county_list);
        // The adapters must exist before showProvince runs, since it writes their selPos and
        // refreshes them.
        provinceAdapter = new pccAdapter(mContext, provinceNames);
        cityAdapter = new pccAdapter(mContext, cityNames);
        countyAdapter = new pccAdapter(mContext, countyNames);
        lvProvince.setAdapter(provinceAdapter);
        lvCity.setAdapter(cityAdapter);
        lvCounty.setAdapter(countyAdapter);

        lvProvince.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showProvince(position);
            }
        });
        lvCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showCity(position);
            }
        });
        lvCounty.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pickCounty(position);
            }
        });

        loadPcc();
        // Opens on the first province and its first city, both drawn red.
        showProvince(0);
    }

    /**
     * Reads pcc.json as UTF-8; a read or parse error leaves all three lists empty. showProvince
     * then shows the names.
     */
    private void loadPcc() {
        try (InputStream in = mContext.getResources().openRawResource(R.raw.pcc)) {
            pccData = new JSONArray(new String(fzUtils.inputStreamToByte(in), "UTF-8"));
            for (int i = 0; i < pccData.length(); i++) {
                // A province without "name" throws here, and the catch then empties the whole
                // list.
                provinceNames.add(pccData.getJSONObject(i).getString("name"));
            }
        } catch (IOException | JSONException e) {
            // Resetting the data makes every index in showProvince out of range, so the city and
            // county lists stay empty.
            pccData = new JSONArray();
            provinceNames.clear();
        }
    }

    /**
     * Lists the cities of province p and the counties of its first city.
     */
    private void showProvince(int p) {
        cityNames.clear();
        // An index out of range, including any index when the data is empty, keeps curProvince but
        // still empties the cities and, through showCity, the counties.
        if (p < pccData.length()) {
            curProvince = p;
            provinceAdapter.selPos = p;
            try {
                JSONArray cities = pccData.getJSONObject(p).getJSONArray("cities");
                for (int i = 0; i < cities.length(); i++) {
                    cityNames.add(cities.getJSONObject(i).getString("name"));
                }
            } catch (JSONException e) {
                // One bad city entry empties the whole city list rather than skipping that entry.
                cityNames.clear();
            }
        }
        provinceAdapter.notifyDataSetChanged();
        // showCity refreshes the city list.
        showCity(0);
    }

    /**
     * Lists "全部" and then the counties of city c of the current province.
     */
    private void showCity(int c) {
        countyNames.clear();
        // The bound is the list just built for the current province. An empty list leaves the
        // counties empty, without "全部".
        if (c < cityNames.size()) {
            curCity = c;
            cityAdapter.selPos = c;
            // Added first so that county positions are the data index plus one, as pickCounty
            // expects.
            countyNames.add("全部");
            try {
                JSONArray counties = curCityObject().getJSONArray("counties");
                for (int i = 0; i < counties.length(); i++) {
                    countyNames.add(counties.getJSONObject(i).getString("name"));
                }
            } catch (JSONException e) {
                // On a bad entry even "全部" is removed, so nothing can be picked for this city.
                countyNames.clear();
            }
        }
        cityAdapter.notifyDataSetChanged();
        countyAdapter.notifyDataSetChanged();
    }

    /**
     * Position 0 is "全部" with county id 0; position n is the county at n-1 in the data.
     */
    private void pickCounty(int position) {
        try {
            JSONObject province = pccData.getJSONObject(curProvince);
            JSONObject city = curCityObject();
            String countyName = "全部";
            int countyId = 0;
            if (position > 0) {
                // Subtract one for the "全部" row at position 0.
                JSONObject county = city.getJSONArray("counties").getJSONObject(position - 1);
                countyName = county.getString("name");
                countyId = county.getInt("id");
            }
            // A missing "name" or "id" throws before this call, so nothing is reported and the
            // dialog stays open.
            pcci.addFocurInfo(province.getString("name"), city.getString("name"), countyName,
                    province.getInt("id"), city.getInt("id"), countyId);
        } catch (JSONException e) {
            // A malformed entry is only logged; no callback runs.
            e.printStackTrace();
        }
    }

    private JSONObject curCityObject() throws JSONException {
        return pccData.getJSONObject(curProvince).getJSONArray("cities").getJSONObject(curCity);
    }

    /**
     * Plain text rows with their own colours, since the dialog theme's text colour may not suit
     * the white background; the row at selPos is drawn red.
     */
    static class pccAdapter extends ArrayAdapter<String> {
        /**
         * -1 draws no row red until a province or city is picked.
         */
        int selPos = -1;

        pccAdapter(Context context, List<String> names) {
            super(context, android.R.layout.simple_list_item_1, names);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv = (TextView) super.getView(position, convertView, parent);
            // Both colours are set on every call because recycled rows keep the colour of their
            // previous position.
            tv.setTextColor(getContext().getResources().getColor(position == selPos ? R.color.red : R.color.c4a));
            // The one-argument setTextSize takes sp.
            tv.setTextSize(15);
            return tv;
        }
    }

    /**
     * Callbacks of the picker: a picked area (names and ids; county id 0 is the whole city),
     * the close button and the auto-locate button.
     */
    public interface pccInterface {
        /**
         * pcode, ccode and cocode are the province, city and county ids. cocode is 0 for "全部".
         */
        void addFocurInfo(String province, String city, String county, int pcode, int ccode, int cocode);
        void hideDlg();
        void autoLocation();
    }
}
