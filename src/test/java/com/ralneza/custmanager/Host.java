/*
 * Drives an Android device under Robolectric for the tests. device() records which device folders
 * are missing, picks a free port and writes the files that point the app at it. Each Host instance
 * resets the per-test state: TLS defaults, pack folders, SIM, free storage and a launcher. The CM
 * server and the optional log server are static and shared by a class's tests until cleanup. run()
 * is the scheduler loop that every entry point ends in: it starts pending services, then runs jobs
 * whose network and latency allow it, then fires the earliest alarm or looper task within the
 * horizon, and it stops when nothing is due.
 */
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
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ralneza.custmanager.utils.DeviceInfos;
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
import org.json.JSONObject;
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
    /** Device paths a run creates; each is removed again by {@link #cleanup()}. */
    static final String[] DEVICE_PATHS = {"/system/etc/RalnezaCloud.config", "/system/vendor/cust",
            "/data/misc/cust", "/data/app-overlay", "/data/misc/fih_atl", "/data/misc/fih_mcfg",
            "/data/vendor/cust", "/data/vendor/radio/modem_config"};

    public final Application app = RuntimeEnvironment.getApplication();
    /** Shared by the tests of a class, which run in a JVM of their own. */
    public static CmServer cm;
    /**
     * Created only by startLogServer, on its fixed port.
     */
    public static LogServer log;
    /**
     * Built with the first Host and reused by later instances.
     */
    private static SSLContext sSsl;
    /**
     * Chosen in device() and used both in the config file and by the CM server.
     */
    private static int sPort;
    /**
     * Holds the topmost missing ancestor of each device path, recorded before anything is created,
     * so cleanup deletes only what this run made.
     */
    private static final List<String> sMade = new ArrayList<>();
    /**
     * One controller per service class. It is kept across starts so a plain Service receives
     * repeated startCommand calls as a running one would, while IntentServices are dropped after
     * each start.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<>();
    /**
     * Start ids increase across all services and are never reused within a Host.
     */
    private int mStartId;

    /**
     * The device's files as they are before the app starts, and the CM stand-in they point at.
     */
    public static void device() throws Exception {
        for (String path : DEVICE_PATHS) {
            File top = null;
            // The walk goes up while each path is missing. For example, with /data/misc present
            // and /data/misc/cust absent, top ends as /data/misc/cust. A path that already exists
            // leaves top null and records nothing.
            for (File f = new File(path); f != null && !f.exists(); f = f.getParentFile()) {
                top = f;
            }
            if (top != null && !sMade.contains(top.getPath())) {
                sMade.add(top.getPath());
            }
        }
        // Binding port 0 yields a free port, which is released at once so the CM server can bind
        // it later.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            sPort = socket.getLocalPort();
        }
        write("/system/etc/RalnezaCloud.config", "{\"CMServer\":\"https://127.0.0.1:" + sPort + "\"}");
        // The default BTL is 0001, and tests may overwrite it.
        write("/system/vendor/cust/custVersion", "0001");
    }

    /** A ready SIM of the sample pack's carrier, free storage, a launcher, empty pack folders. */
    public Host() throws Exception {
        // The server is created once per JVM and cleared by each Host, so every test starts with
        // empty checks and reports.
        if (cm == null) {
            // made once the app runs, so that TLS comes from the provider Android has
            sSsl = ssl();
            cm = new CmServer(new File(Host.class.getResource("/packs").toURI()), sSsl, sPort);
        }
        // as Android does when it binds the app: the runtime takes the app's target SDK
        dalvik.system.VMRuntime.getRuntime().setTargetSdkVersion(app.getApplicationInfo().targetSdkVersion);
        // Both defaults are set so that HTTPS through either API trusts the key store the server
        // uses.
        SSLContext.setDefault(sSsl);
        HttpsURLConnection.setDefaultSSLSocketFactory(sSsl.getSocketFactory());
        // The pack and overlay folders are emptied and recreated for every test.
        for (String dir : new String[] {"/data/misc/cust", "/data/app-overlay"}) {
            FileUtils.deleteQuietly(new File(dir));
            new File(dir).mkdirs();
        }
        cm.clear();
        setSim("46692");
        setFreeMb(1024);
        // A launcher activity with a HOME filter lets queries for the home screen resolve.
        ComponentName home = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
    }

    public static void write(String path, String text) throws Exception {
        File file = new File(path);
        // Parent folders are created, and an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The operator numeric of phone 0, or none (null). */
    public void setSim(String numeric) {
        // null gives an empty property, an absent SIM and no subscriptions. Otherwise slot 0 holds
        // a ready SIM with subscription id 1.
        ShadowSystemProperties.override("gsm.sim.operator.numeric", numeric == null ? "" : numeric);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState(0, numeric == null ? TelephonyManager.SIM_STATE_ABSENT
                : TelephonyManager.SIM_STATE_READY);
        shadowOf(app.getSystemService(android.telephony.SubscriptionManager.class)).setActiveSubscriptionInfos(
                numeric == null ? new android.telephony.SubscriptionInfo[0]
                        : new android.telephony.SubscriptionInfo[] {
                                org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                                        .setId(1).setSimSlotIndex(0).buildSubscriptionInfo()});
    }

    public void setFreeMb(int mb) {
        for (String path : new String[] {Environment.getExternalStorageDirectory().getPath(),
                app.getCacheDir().getAbsolutePath()}) {
            // ShadowStatFs counts 4096-byte blocks, so mb times 256 blocks is mb MiB. For example,
            // 1024 gives 262144 blocks, which is 1 GiB, both total and free.
            ShadowStatFs.registerStats(path, mb * 256, mb * 256, mb * 256);
        }
    }

    /** The log stand-in on port 8788, as AduFile names it. */
    public static LogServer startLogServer() throws Exception {
        // The server is created once and shared until cleanup.
        if (log == null) {
            log = new LogServer(8788, sSsl);
        }
        return log;
    }

    /** BOOT_COMPLETED, and what follows within a minute. */
    public void boot() {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        run(60_000);
    }

    /** A push message as the push system delivers it. */
    public void push(String title, String content) {
        // The extras are the ones the push receiver base class hands to newPushMessage.
        startService(new Intent(app, com.ralneza.custmanager.services.PushReceiverService.class)
                .putExtra("pType", "command").putExtra("title", title).putExtra("content", content));
    }

    /** A CheckNow push of the sample push pack (carrier 1) for this device, with this checksum. */
    public JSONObject checkNow(String checksum) throws Exception {
        // Project, skuid and model come from DeviceInfos so the push matches this device. The
        // download points at the CM server.
        DeviceInfos device = DeviceInfos.GetInstance(app);
        return new JSONObject().put("taskId", "T1").put("reason", "test")
                .put("project", device.getInternalModel()).put("skuid", device.getSKUID())
                .put("model", device.getImageID()).put("carrierId", "1")
                .put("downloadUrl", cm.url() + "/push/46692-push").put("checksum", checksum);
    }

    /** A device not provisioned yet, with a PAI install session open. */
    public void provisioningWithPai() throws Exception {
        // DEVICE_PROVISIONED 0 marks setup as unfinished, and the open session stands for PAI
        // installing.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0);
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName("com.example.pai");
        app.getPackageManager().getPackageInstaller().createSession(params);
    }

    public void setNetwork(boolean connected) {
        // A null active network makes runJob hold every job that needs a network.
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(
                connected ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                        android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
    }

    /** When the alarm whose intent has this action, or targets this class, falls due, or null. */
    public Long alarmTime(String actionOrClass) {
        // The first matching alarm in the scheduled list is returned, which need not be the
        // earliest.
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (actionOrClass.equals(intent.getAction()) || (intent.getComponent() != null
                    && actionOrClass.equals(intent.getComponent().getClassName()))) {
                return alarm.getTriggerAtMs();
            }
        }
        return null;
    }

    /** The last broadcast the app sent with this action, or null. */
    public Intent lastBroadcast(String action) {
        Intent last = null;
        // The whole list is scanned so that the last match wins.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    public void broadcast(Intent intent) {
        if (intent.getData() == null) {
            app.sendBroadcast(intent);
        } else {
            // Robolectric matches manifest receivers by action alone: the receivers whose
            // filters match the data get it here, as Android delivers it
            for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                try {
                    ((android.content.BroadcastReceiver) Class.forName(receiver.activityInfo.name)
                            .getConstructor().newInstance()).onReceive(app, intent);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // Horizon 0 processes only what is already due, without moving the clock.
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
        // end is a wall-clock bound. Nothing scheduled after it runs.
        long end = System.currentTimeMillis() + horizonMs;
        // The loop is capped at 500 rounds so that a loop of self-rescheduling work fails instead
        // of hanging.
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            // Started services come first, then jobs, then timed work. Each action restarts the
            // round because it can queue more work.
            if (started != null) {
                runService(started);
                continue;
            }
            if (runJob(end)) {
                continue;
            }
            ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
            ShadowAlarmManager.ScheduledAlarm alarm = null;
            // The earliest alarm is chosen, whatever the order of the list.
            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
                if (alarm == null || a.getTriggerAtMs() < alarm.getTriggerAtMs()) {
                    alarm = a;
                }
            }
            long next = alarm == null ? Long.MAX_VALUE : alarm.getTriggerAtMs();
            Duration task = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
            // Looper task times are on the uptime clock and are converted to wall time. For
            // example, a task at uptime 15000 with uptime now 10000 and wall time T gives T +
            // 5000. Zero means there is no task.
            long taskAt = task.toMillis() == 0 ? Long.MAX_VALUE
                    : System.currentTimeMillis() + task.toMillis() - SystemClock.uptimeMillis();
            // Nothing due within the horizon means the app is at rest.
            if (Math.min(next, taskAt) > end) {
                return;
            }
            // A looper task due before the next alarm runs first, with the clock advanced to it.
            if (taskAt < next) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                        Math.max(0, taskAt - System.currentTimeMillis())));
                continue;
            }
            advanceTo(next);
            // The alarm is cancelled before it is sent, so an alarm its receiver schedules again
            // survives.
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
        // The clock only moves forward. A time already passed leaves it as it is.
        if (delta > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delta));
        }
    }

    private void runService(Intent intent) {
        try {
            // The class comes from the intent's component, so only explicit intents can be run.
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            ServiceController<? extends Service> controller = mServices.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                mServices.put(cls, controller);
            }
            controller.withIntent(intent).startCommand(0, ++mStartId);
            // An IntentService does its work on its own looper. That looper is drained and the
            // service destroyed, as it would stop itself, and the next start builds a fresh one.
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
        // null means the service was never started or was an IntentService that already finished.
        ServiceController<? extends Service> controller = mServices.get(cls);
        return controller == null ? null : controller.get();
    }

    /** Runs one pending job whose latency ends within the horizon and whose network is up. */
    private boolean runJob(long end) {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        android.net.NetworkInfo network =
                app.getSystemService(android.net.ConnectivityManager.class).getActiveNetworkInfo();
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            // A job needing any network waits while none is connected.
            if (job.getNetworkType() != JobInfo.NETWORK_TYPE_NONE && (network == null || !network.isConnected())) {
                continue;
            }
            // A job whose minimum latency ends after the horizon stays pending.
            if (job.getMinLatencyMillis() > 0 && System.currentTimeMillis() + job.getMinLatencyMillis() > end) {
                continue;
            }
            // The clock is moved past the latency before the job runs, as the scheduler would
            // wait.
            advanceTo(System.currentTimeMillis() + job.getMinLatencyMillis());
            // The job is cancelled before it runs, so one that schedules itself again stays
            // pending.
            scheduler.cancel(job.getId());
            try {
                JobService service = (JobService) Robolectric.buildService(
                        Class.forName(job.getService().getClassName()).asSubclass(JobService.class))
                        .create().get();
                // Only the job id and extras are filled in, and the other parameters are null or
                // false.
                service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
                        null, null, 0, false, false, false, null, null, null));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // One job per call, so run() looks for newly started services before the next job.
            return true;
        }
        return false;
    }

    /** The app's log, files/log, once its writer thread has caught up. */
    public String appLog() throws Exception {
        File file = new File(app.getFilesDir(), "log");
        long size = -1;
        // The loop polls until the file length is the same on two reads 100 ms apart, at most 30
        // times, which is 3 s, flushing the logger on each pass.
        for (int i = 0; i < 30 && file.length() != size; i++) {
            size = file.length();
            Thread.sleep(100);
            com.ralneza.custmanager.utils.CMLog.sync();
        }
        // An empty string stands for no log file yet.
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static SSLContext ssl() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] pass = "changeit".toCharArray();
        // The key store path comes from a system property. The same store provides the keys and
        // the trusted certificates.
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

    /** Stops the stand-ins and removes the device files that were made. */
    public static void cleanup() throws Exception {
        // The servers are stopped and set to null so the next Host creates new ones.
        if (cm != null) {
            cm.stop();
            cm = null;
        }
        if (log != null) {
            log.stop();
            log = null;
        }
        // Only the recorded top folders are deleted, so paths that existed before the run stay.
        for (String path : sMade) {
            FileUtils.deleteQuietly(new File(path));
        }
    }
}
