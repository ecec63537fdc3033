package com.landatro.mobilemrb.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.alibaba.fastjson.JSONObject;
import com.zhuxing.frame.utils.SPUtils;

import java.util.List;
import java.util.Locale;

/**
 * The user's location, kept in SP "GaoDe_Location" as JSON {province, city, longitude, latitude}
 * for the login, register and push-alias requests. No location SDK is here: it takes the last
 * location that Android's LocationManager knows, if any, and writes nothing otherwise.
 */
public class GaodeUtils {

    public static final String SP_LOCATION = "GaoDe_Location";

    private GaodeUtils() {
    }

    public static void initLocation(Context context) {
        Location best = null;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                return;
            }
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            return;
        }
        if (best == null) {
            return;
        }
        JSONObject json = new JSONObject();
        json.put("province", "");
        json.put("city", "");
        try {
            List<Address> addresses = new Geocoder(context, Locale.CHINA).getFromLocation(best.getLatitude(), best.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                json.put("province", addresses.get(0).getAdminArea());
                json.put("city", addresses.get(0).getLocality());
            }
        } catch (Exception e) {
            // no geocoder on this device: province and city stay empty
        }
        json.put("longitude", String.valueOf(best.getLongitude()));
        json.put("latitude", String.valueOf(best.getLatitude()));
        SPUtils.put(context, SP_LOCATION, json.toJSONString());
    }

    /** Nothing keeps listening, so there is nothing to stop. */
    public static void destroyLocation() {
    }
}
