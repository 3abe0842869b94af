/*
 * A CheckNow push naming another project is refused, so no PUSH alarm is set. One naming this
 * device's project runs a minute later as a check with reason PUSH and the push's taskId.
 */
package com.ralneza.custmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralneza.custmanager.utils.DeviceInfos;

import org.json.JSONObject;
import org.junit.Test;

public class PushProjectTest extends HostTest {
    @Test
    public void refusesAnotherProjectAndChecksForAPackageOfThisOne() throws Exception {
        host.boot();
        Host.cm.clear();
        // The project a push must match is the device's internal model, as DeviceInfos reports it.
        String project = DeviceInfos.GetInstance(host.app).getInternalModel();

        host.push("CheckNow", new JSONObject().put("taskId", "T1").put("reason", "r")
                .put("package", new JSONObject().put("project", "OTHER")).toString());
        assertNull(host.alarmTime("cmservice.PUSH"));

        host.push("CheckNow", new JSONObject().put("taskId", "T2").put("reason", "r")
                .put("package", new JSONObject().put("project", project)).toString());
        host.run(60_000);
        assertEquals("T2", Host.cm.checks.get(0).getString("pushTaskId"));
        assertEquals("PUSH", Host.cm.checks.get(0).getString("reason"));
    }
}
