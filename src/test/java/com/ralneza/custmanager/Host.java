package com.ralneza.custmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.ralneza.standin.CmServer;
import com.ralneza.standin.LogServer;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Plays Android for a run or a test: writes the device's files, brings the stand-in servers up,
 * and runs what the app starts (services, due alarms, scheduled jobs) until nothing is left.
 * No logic of the app is here.
 */
public class Host {
    /** Device paths a run creates; each is removed again by {@link #close()}. */
    static final String[] DEVICE_PATHS = {"/system/etc/RalnezaCloud.config", "/system/vendor/cust",
            "/data/misc/cust", "/data/app-overlay", "/data/misc/fih_atl"};

    public final Application app = RuntimeEnvironment.getApplication();
    public final CmServer cm;
    public LogServer log;
    private final SSLContext mSsl;
    private final List<String> mMade = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<>();
    private int mStartId;

    /** A device with a ready SIM of the sample pack's carrier, free storage and a launcher. */
    public Host() throws Exception {
        for (String path : DEVICE_PATHS) {
            File top = null;
            for (File f = new File(path); f != null && !f.exists(); f = f.getParentFile()) {
                top = f;
            }
            if (top != null && !mMade.contains(top.getPath())) {
                mMade.add(top.getPath());
            }
        }
        mSsl = ssl();
        SSLContext.setDefault(mSsl);
        HttpsURLConnection.setDefaultSSLSocketFactory(mSsl.getSocketFactory());
        File packs = new File(getClass().getResource("/packs").toURI());
        cm = new CmServer(packs, mSsl);
        write("/system/etc/RalnezaCloud.config", "{\"CMServer\":\"" + cm.url() + "\"}");
        write("/system/vendor/cust/custVersion", "0001");
        new File("/data/misc/cust").mkdirs();
        new File("/data/app-overlay").mkdirs();

        setSim("46692");
        setFreeMb(1024);
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.android.launcher3";
        home.activityInfo.name = "com.android.launcher3.Launcher";
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName(home.activityInfo.packageName, home.activityInfo.name));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(
                new ComponentName(home.activityInfo.packageName, home.activityInfo.name), filter);
    }

    public static void write(String path, String text) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The operator numeric of phone 0, or none (null). */
    public void setSim(String numeric) {
        ShadowSystemProperties.override("gsm.sim.operator.numeric", numeric == null ? "" : numeric);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState(0, numeric == null ? TelephonyManager.SIM_STATE_ABSENT
                : TelephonyManager.SIM_STATE_READY);
    }

    public void setFreeMb(int mb) {
        for (String path : new String[] {Environment.getExternalStorageDirectory().getPath(),
                app.getCacheDir().getAbsolutePath()}) {
            ShadowStatFs.registerStats(path, mb * 256, mb * 256, mb * 256);
        }
    }

    /** The log stand-in on port 8788, as AduFile names it. */
    public LogServer startLogServer() throws Exception {
        log = new LogServer(8788, mSsl);
        return log;
    }

    public void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        run(0);
    }

    public void startService(Intent intent) {
        app.startService(intent);
        run(0);
    }

    /**
     * Does what Android would until nothing is left: starts the services the app started, runs
     * its scheduled jobs, and sends the alarms and delayed messages that fall due within
     * {@code horizonMs} from now, moving the clock to each.
     */
    public void run(long horizonMs) {
        long end = System.currentTimeMillis() + horizonMs;
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                runService(started);
                continue;
            }
            if (runJob(end)) {
                continue;
            }
            ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
            ShadowAlarmManager.ScheduledAlarm alarm = null;
            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
                if (alarm == null || a.getTriggerAtMs() < alarm.getTriggerAtMs()) {
                    alarm = a;
                }
            }
            long next = alarm == null ? Long.MAX_VALUE : alarm.getTriggerAtMs();
            Duration task = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
            long taskAt = task.toMillis() == 0 ? Long.MAX_VALUE
                    : System.currentTimeMillis() + task.toMillis() - SystemClock.uptimeMillis();
            if (Math.min(next, taskAt) > end) {
                return;
            }
            if (taskAt < next) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                        Math.max(0, taskAt - System.currentTimeMillis())));
                continue;
            }
            advanceTo(next);
            app.getSystemService(AlarmManager.class).cancel(alarm.operation);
            try {
                alarm.operation.send();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("the app did not come to rest");
    }

    private void advanceTo(long time) {
        long delta = time - System.currentTimeMillis();
        if (delta > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delta));
        }
    }

    private void runService(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            ServiceController<? extends Service> controller = mServices.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                mServices.put(cls, controller);
            }
            controller.withIntent(intent).startCommand(0, ++mStartId);
            if (controller.get() instanceof IntentService) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(controller.get())).idle();
                controller.destroy();
                mServices.remove(cls);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Service service(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = mServices.get(cls);
        return controller == null ? null : controller.get();
    }

    /** Runs one pending job whose latency ends within the horizon and whose network is up. */
    private boolean runJob(long end) {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getRequiredNetwork() != null && !com.ralneza.custmanager.utils.NetworkUtils.isNetworkConnected()) {
                continue;
            }
            if (System.currentTimeMillis() + job.getMinLatencyMillis() > end) {
                continue;
            }
            advanceTo(System.currentTimeMillis() + job.getMinLatencyMillis());
            scheduler.cancel(job.getId());
            try {
                JobService service = (JobService) Robolectric.buildService(
                        Class.forName(job.getService().getClassName()).asSubclass(JobService.class))
                        .create().get();
                service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
                        null, null, 0, false, false, false, null, null, null));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            return true;
        }
        return false;
    }

    /** The app's log, files/log, as it is now. */
    public String appLog() throws Exception {
        com.ralneza.custmanager.utils.CMLog.sync();
        File file = new File(app.getFilesDir(), "log");
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static SSLContext ssl() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] pass = "changeit".toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ssl;
    }

    /** Stops the stand-ins and removes the device files this host made. */
    public void close() throws Exception {
        cm.stop();
        if (log != null) {
            log.stop();
        }
        for (String path : mMade) {
            FileUtils.deleteQuietly(new File(path));
        }
    }
}
