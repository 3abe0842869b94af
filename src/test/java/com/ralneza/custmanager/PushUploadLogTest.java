/*
 * An UploadLog push must upload the zipped logs only when its payload equals the device's IMEI;
 * any other id must upload nothing.
 */
package com.ralneza.custmanager;

import static org.junit.Assert.assertTrue;

import android.telephony.TelephonyManager;

import com.ralneza.custmanager.utils.DeviceInfos;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

public class PushUploadLogTest extends HostTest {
    @Test
    public void uploadsTheZippedLogsOnlyForThisDevice() throws Exception {
        Shadows.shadowOf(host.app.getSystemService(TelephonyManager.class)).setImei(0, "356938035643809");
        // Clearing the cached DeviceInfos instance makes it read the IMEI set on the line above
        // rather than a value cached earlier.
        ReflectionHelpers.setStaticField(DeviceInfos.class, "mDeviceInfos", null);
        Host.startLogServer();

        host.push("UploadLog", "000000000000000");
        assertTrue(Host.log.files.isEmpty());

        host.push("UploadLog", "356938035643809");
        assertTrue(Host.log.files.get("tmp.zip").size() > 0);
    }
}
