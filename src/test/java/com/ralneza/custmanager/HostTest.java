/*
 * Sets the order every host test runs in: the device is prepared once per class before any test, a
 * new Host is built before each test, and Host.cleanup runs once after the class.
 */
package com.ralneza.custmanager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test class on the host: the device is prepared before the app starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected Host host;

    /** A failed test shows the app's log. */
    @Rule
    public final TestWatcher appLog = new TestWatcher() {
        @Override
        protected void failed(Throwable e, Description description) {
            try {
                // If setUpHost threw, host is still null here, so any exception is swallowed and
                // the test's own failure is the one reported.
                System.out.println(host.appLog());
            } catch (Exception ignored) {
                // no log to show
            }
        }
    };

    @BeforeClass
    public static void device() throws Exception {
        Host.device();
    }

    @Before
    public void setUpHost() throws Exception {
        host = new Host();
    }

    @AfterClass
    public static void cleanup() throws Exception {
        Host.cleanup();
    }
}
