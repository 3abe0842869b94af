/*
 * Stand-in for the location-collection library: answers from LocationManager's last known
 * location and TelephonyManager's cell data.
 */
package com.ralneza.DataCollect;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;

import com.ralneza.DataCollect.location.LocationData;

import java.util.List;

import org.json.JSONException;

public class DataCollect {

    public interface ILocationCallBack {
        void response(LocationData locationData);
    }

    public static void getLocation(Context context, ILocationCallBack callBack) throws JSONException {
        LocationData data = new LocationData();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : lm.getProviders(true)) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null) {
                data.setLastKnownLocation(location.getLatitude(), location.getLongitude());
                break;
            }
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        List<CellInfo> cells = tm.getAllCellInfo();
        if (cells != null) {
            for (CellInfo cell : cells) {
                if (cell instanceof CellInfoLte) {
                    CellIdentityLte id = ((CellInfoLte) cell).getCellIdentity();
                    data.setCellTower(id.getMccString(), id.getMncString(), id.getTac(), id.getCi());
                    break;
                } else if (cell instanceof CellInfoGsm) {
                    CellIdentityGsm id = ((CellInfoGsm) cell).getCellIdentity();
                    data.setCellTower(id.getMccString(), id.getMncString(), id.getLac(), id.getCid());
                    break;
                }
            }
        }
        callBack.response(data);
    }
}
