/*
 * Supplies a location JSON object with latitude, longitude, mmcPlmn, mncPlmn, lac and cellId,
 * starting from fixed default values. The public getLocation first checks that the agent package
 * is recent enough. It then starts a thread that asks the DataCollect library for location data
 * and blocks the caller on the class monitor for up to ten seconds. The library callback converts
 * the result with the private getLocation(JSONObject), stores it in the shared static sLocationObj
 * and notifies. Writes to sLocationObj happen under the class lock, and callers get whatever value
 * it holds when the wait ends.
 */
package com.ralneza.custmanager.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import com.ralneza.DataCollect.DataCollect;
import com.ralneza.DataCollect.DataCollect.ILocationCallBack;
import com.ralneza.DataCollect.location.LocationData;
import com.ralneza.custmanager.CustManagerApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataCollectionUtils
{

  private static JSONObject sLocationObj; 
  static {
    sLocationObj = getInitLocationObj();
  }
  /**
   * Captured when the class loads, so the application context must already exist at that point.
   */
  private static Context sContext = CustManagerApp.getAppContext();

  /**
   * Builds a new object on each call, so callers can overwrite fields without touching another
   * copy of the defaults.
   */
  private static JSONObject getInitLocationObj()
  {
    JSONObject locationObj;
    locationObj = new JSONObject();

    try
    {
      locationObj.put("latitude", 22.604624);
      locationObj.put("longitude", 120.301157);
      locationObj.put("mmcPlmn", "466");
      locationObj.put("mncPlmn", "01");
      locationObj.put("lac", "10264");
      locationObj.put("cellId", "16555");
    } catch (Exception localException)
    {

    }
    return locationObj;
  }

  /**
   * The two try blocks are independent, so a missing section keeps only its own defaults. Example:
   * with LastKnownLocationData present but no GeoLocationAPI, latitude and longitude come from the
   * data (as strings), while the cell fields keep their default values.
   */
  private static JSONObject getLocation(JSONObject jsonObject)
  {
    JSONObject locationObj = getInitLocationObj();
    try
    {
      JSONObject lastKnownLocationDataObj = jsonObject.getJSONObject("LastKnownLocationData");
      locationObj.put("latitude", lastKnownLocationDataObj.getString("lat"));
      locationObj.put("longitude", lastKnownLocationDataObj.getString("lng"));
    } catch (JSONException e)
    {

    }
    try
    {
      JSONObject GeoLocationAPIObj = jsonObject.getJSONObject("GeoLocationAPI");
      JSONArray cellTowersArray = GeoLocationAPIObj.getJSONArray("cellTowers");
      // Only the first entry of cellTowers is read; an empty array falls through to the catch and
      // keeps the defaults.
      JSONObject cellTowersObj = cellTowersArray.getJSONObject(0);
      locationObj.put("mmcPlmn", cellTowersObj.getString("mobileCountryCode"));
      locationObj.put("mncPlmn", cellTowersObj.getString("mobileNetworkCode"));
      locationObj.put("lac", cellTowersObj.getString("locationAreaCode"));
      locationObj.put("cellId", cellTowersObj.getString("cellId"));
    } catch (JSONException e)
    {
    }
    return locationObj;
  }

  /**
   * Queries only when com.ralneza.dataagent has versionCode 202 or higher. Otherwise, or if the
   * package is absent, it returns the cached object, which starts as the defaults.
   */
  public static JSONObject getLocation() throws JSONException
  {
    PackageManager pkManager = sContext.getPackageManager();
    try
    {
      PackageInfo packageInfo = pkManager.getPackageInfo("com.ralneza.dataagent", 0);
      Log.i("CustManager", "com.ralneza.dataagent  versionCode=" + packageInfo.versionCode);
      // Below versionCode 202 no query is made and the cached object is returned.
      if (packageInfo.versionCode >= 202)
      {
        synchronized (DataCollectionUtils.class)
        {
          // The thread needs the class lock to notify, so its notify comes only once wait() below
          // has released it. Both Exception and Error send notify, so a failure does not leave the
          // wait below to run its full timeout.
          new Thread()
          {
            @Override
            public void run()
            {
              try
              {
                DataCollect.getLocation(sContext, new ILocationCallBack()
                {

                  @Override
                  public void response(LocationData locationData)
                  {
                    synchronized (DataCollectionUtils.class)
                    {
                      // A callback that arrives after the wait below has timed out still updates
                      // the cache, so a later call returns the newer value.
                      sLocationObj = getLocation(locationData.toJson());
                      CMLog.i("CustManager", "get locationData");
                      DataCollectionUtils.class.notify();
                    }
                  }
                });
              } catch (Exception e)
              {
                e.printStackTrace();
                synchronized (DataCollectionUtils.class)
                {
                  DataCollectionUtils.class.notify();
                }
              } catch (Error e) {
                e.printStackTrace();
                synchronized (DataCollectionUtils.class)
                {
                  DataCollectionUtils.class.notify();
                }
            }
            }

          }.start();
          // wait releases the lock so the callback can enter its synchronized block; it returns on
          // notify or after 10000 ms, whichever comes first.
          DataCollectionUtils.class.wait(10000);
          CMLog.i("CustManager", "wait for data collection completed");
        }

      }

    } catch (NameNotFoundException e)
    {
      e.printStackTrace();
    } catch (Exception e)
    {
      e.printStackTrace();
    }
    return sLocationObj;
  }
  
  
}
