/*
 * Opens the map screen from the home screen and checks its house markers, price bands, marker
 * house lists and city and type choices. `openMap` waits until the tips show seven houses.
 * `markers` first forces zoom level 9, so the whole city is on screen, then counts only titled
 * markers as houses. Tests compare the tips text with expected counts and price ranges after each
 * button, spinner or typed-city change.
 */
package com.minerix.a51paimaifang;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapTest extends AppHost {

    private static MaphouseActivity openMap() {
        MaphouseActivity map = SearchTest.openFromHome(launchHome(), R.id.fm_maphouse, MaphouseActivity.class);
        waitTips(map, "共7套");
        return map;
    }

    /**
     * The tips text is the count and price band the map shows, so waiting on it waits for a load
     * to finish.
     */
    private static void waitTips(MaphouseActivity map, String tips) {
        TextView tv = map.findViewById(R.id.ap_tips);
        waitFor("the tips " + tips, () -> tv.getText().toString().equals(tips));
    }

    /** The house markers on the map, seen zoomed out over the whole city. */
    private static List<Marker> markers(MaphouseActivity map) {
        AMap aMap = ((MapView) map.findViewById(R.id.house_map)).getMap();
        waitFor("the zoomed-out map", () -> {
            // moveCamera is retried inside the wait until the camera reports zoom 9, since reading
            // markers at another zoom would count a different set.
            if (aMap.getCameraPosition().zoom != 9) aMap.moveCamera(CameraUpdateFactory.zoomTo(9));
            return aMap.getCameraPosition().zoom == 9;
        });
        List<Marker> out = new ArrayList<>();
        // Only markers with a non-empty title count as houses.
        for (Marker m : aMap.getMapScreenMarkers()) if (!m.getTitle().isEmpty()) out.add(m);
        return out;
    }

    private static List<String> titles(List<Marker> markers) {
        List<String> out = new ArrayList<>();
        for (Marker m : markers) out.add(m.getTitle());
        // Sorted so that comparing titles does not depend on the order the map returns its
        // markers.
        Collections.sort(out);
        return out;
    }

    @Test
    public void cityHousesShowInPriceBandsAndAMarkerListsItsHouses() {
        MaphouseActivity map = openMap();
        // Seven houses but six markers, so one marker stands for more than one house.
        assertEquals(6, markers(map).size());

        map.findViewById(R.id.btn_ap_2).performClick();
        assertEquals("共2套，起拍价：大于420万，小于450万", ((TextView) map.findViewById(R.id.ap_tips)).getText().toString());
        List<Marker> band = markers(map);
        assertEquals(1, band.size());
        // Calls the screen's marker listener directly, as a tap on that marker would.
        map.markerClickListener.onMarkerClick(band.get(0));
        ListView houses = map.findViewById(R.id.mh_list);
        waitFor("the marker's houses", () -> houses.getAdapter() != null && houses.getCount() == 2);
        assertEquals(View.VISIBLE, map.findViewById(R.id.mh_ll_pad).getVisibility());
        // getView builds row 1 to pass to the click, which opens the second house of the marker,
        // sh07.
        houses.performItemClick(houses.getAdapter().getView(1, null, houses), 1, 1);
        HomeTest.assertOpensDetail("sh07", 1);
    }

    @Test
    public void aTypedCityWithoutHousesSaysSoWhileOtherCitiesAndTypesLoad() {
        MaphouseActivity map = openMap();
        Spinner cities = map.findViewById(R.id.mh_spinner);
        EditText city = map.findViewById(R.id.mh_city);
        city.setText("武汉市");
        // Sending the done action submits the typed city without a key event.
        city.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the refusal", () -> "未找到房源！\n请确保输入有效的市级名称，如：武汉".equals(ShadowToast.getTextOfLatestToast()));
        waitTips(map, "共0套");
        assertEquals(0, markers(map).size());
        // The failed search leaves the spinner's five cities in place, with Shanghai first.
        assertEquals(5, cities.getCount());
        assertEquals("上海", cities.getItemAtPosition(0));

        // Passing false selects without animation, and the selection alone reloads the map for
        // that city.
        cities.setSelection(1, false);
        waitTips(map, "共5套");
        map.findViewById(R.id.btn_ap_5).performClick();
        assertEquals("共1套，起拍价：大于1200万", ((TextView) map.findViewById(R.id.ap_tips)).getText().toString());
        assertEquals(1, markers(map).size());

        // Switching the property type reloads with the same city, giving two houses.
        map.findViewById(R.id.mh_property_two).performClick();
        waitTips(map, "共2套");
    }
}
