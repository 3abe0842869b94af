package com.ralneza.custmanager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralneza.custmanager.utils.DeviceInfos;

import org.json.JSONObject;
import org.junit.Test;

public class PushChecksumTest extends HostTest {
    @Test
    public void aPushedZipWithAnotherChecksumIsRetriedNotReported() throws Exception {
        host.boot();
        Host.cm.clear();
        DeviceInfos device = DeviceInfos.GetInstance(host.app);
        JSONObject push = new JSONObject().put("taskId", "T1").put("reason", "test")
                .put("project", device.getInternalModel()).put("skuid", device.getSKUID())
                .put("model", device.getImageID()).put("carrierId", "1")
                .put("downloadUrl", Host.cm.url() + "/push/46692-push")
                .put("checksum", "00000000000000000000000000000000");

        host.push("CheckNow", push.toString());
        host.run(60_000);

        assertTrue(Host.cm.reports.isEmpty());
        assertNotNull(host.alarmTime("cmservice.RETRY"));
    }
}
