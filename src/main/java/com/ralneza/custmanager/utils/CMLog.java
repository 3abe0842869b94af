/*
 * Duplicates logging to logcat and to a rotating file in the app's files directory. Each level
 * method prefixes the user handle and calls logging(), which formats a timestamped line and queues
 * it. A "logger" thread drains the queue into the file, flushing after every third line and
 * fsyncing at most every 15 s or when idle. When that fsync finds the file over 4 MiB, it rotates
 * to "log.1"–"log.3". initFromApp or initFromReceiver must run first, and until then lines go only
 * to logcat. DBG_LEVEL filters only logcat output, not the file. uploadLog zips the current files
 * and hands them to an upload agent.
 */
package com.ralneza.custmanager.utils;

import android.content.Context;
import android.util.Log;

import com.ralneza.custmanager.services.LogUploadService;
import com.ralneza.info.log.DLog;
import com.melrolia.UploadAgentService.IUploadAgent;
import com.melrolia.UploadAgentService.UploadAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CMLog
{
    public static final String TAG = "[" + CMLog.class.getSimpleName() + "] ";

    /**
     * saveToFile flushes the writer after this many written lines.
     */
    private static final int FLUSH_COUNTDOWN = 3;
    private static final boolean DIRECT_SAVE = false;
    /**
     * 4 × 1024 × 1024 = 4,194,304 bytes, checked only during a periodic sync, so the file can grow
     * past it before it rotates.
     */
    private static final long FILE_MAX_SIZE = 4 * 1024 * 1024;
    private static final int FILE_MAX_INDEX = 3; // log.1 ~ log.3
    /**
     * The minimum gap between fsyncs in saveToFile.
     */
    private static final long SYNC_PERIOD_MS = 15_000; // 15 seconds

    /**
     * Stays null until init, so logging() can tell that the logger thread has not started.
     */
    private static LinkedBlockingQueue<String> sQueue = null;
    /**
     * Ends with "." so that logging() can append milliseconds.
     */
    private static final SimpleDateFormat sDateFormat =
        new SimpleDateFormat("MM-dd HH:mm:ss.", Locale.US);
    /**
     * Indexed by android.util.Log levels, VERBOSE (2) to ASSERT (7); indices 0 and 1 are unused.
     */
    private static final String[] sDebugLevelString = {
        "", "", " V ", " D ", " I ", " W ", " E ", " E "};
    /**
     * sWriter writes through this stream's descriptor, which is what getFD().sync() forces to
     * storage.
     */
    private static FileOutputStream sOutputStream = null;
    private static FileWriter sWriter = null;
    /**
     * With sFormattedTime, this caches the formatted second so that the formatter runs at most
     * once per second.
     */
    private static long sConvertTime;
    private static String sFormattedTime;
    private static int sFlushCountdown = FLUSH_COUNTDOWN;
    /**
     * Starts at 0, so the first line saved always triggers an fsync and a size check.
     */
    private static long sSyncTime;
    private static Context sContext = null;
    /**
     * Guards against opening the file twice or starting a second logger thread.
     */
    private static boolean initialized = false;

    /**
     * Copied from DLog once, when the class loads. Messages below this level still reach the file,
     * but they skip logcat and return 0.
     */
    public static int DBG_LEVEL = DLog.DBG_LEVEL;

    public static int d(String tag, String msg)
    {
        // This pattern repeats for every level: the file copy is queued first, and logcat then
        // gets the same prefixed text when the level passes DBG_LEVEL.
        String log = android.os.Process.myUserHandle() + msg;
        logging(tag, log, Log.DEBUG);
        if (Log.DEBUG < DBG_LEVEL)
            return 0;
        return Log.d(tag, log);
    }

    public static int d(String tag, String msg, Throwable tr)
    {
        String log = android.os.Process.myUserHandle() + msg;
        logging(tag, log, Log.DEBUG, tr);
        if (Log.DEBUG < DBG_LEVEL)
            return 0;
        return Log.d(tag, log, tr);
    }

    public static int e(String tag, String msg)
    {
        String log = android.os.Process.myUserHandle() + msg;
        logging(tag, log, Log.ERROR);
        if (Log.ERROR < DBG_LEVEL)
            return 0;
        return Log.e(tag, log);
    }

    public static int e(String tag, String msg, Throwable tr)
    {
        String log = android.os.Process.myUserHandle() + msg;
        logging(tag, log, Log.ERROR, tr);
        if (Log.ERROR < DBG_LEVEL)
            return 0;
        return Log.e(tag, log, tr);
    }

    public static int i(String tag, String msg)
    {
        String log = android.os.Process.myUserHandle() + msg;
        logging(tag, log, Log.INFO);
        if (Log.INFO < DBG_LEVEL)
            return 0;
        return Log.i(tag, log);
    }

    public static int i(String tag, String msg, Throwable tr)
    {
        String log = android.os.Process.myUserHandle() + msg;
        logging(tag, log, Log.INFO, tr);
        if (Log.INFO < DBG_LEVEL)
            return 0;
        return Log.i(tag, log, tr);
    }

    public static void initFromApp(Context context)
    {
        synchronized (CMLog.class)
        {
            // Always replaces the context with the application context, even when a receiver set
            // one earlier.
            sContext = context.getApplicationContext();

            if (!initialized)
            {
                initialized = true;

                openLogFile();
                initLoggerThread();
            }
        }
    }

    public static void initFromReceiver(Context context)
    {
        synchronized (CMLog.class)
        {
            // Does nothing once any context is set, so a later call from the app still wins, but
            // this one never overrides.
            if (sContext == null)
            {
                sContext = context;

                if (!initialized)
                {
                    initialized = true;

                    openLogFile();
                    initLoggerThread();
                }
            }
        }
    }

    private static void initLoggerThread()
    {
        // Created before the thread starts and while the CMLog lock is held, so logging() sees
        // either null or a ready queue.
        sQueue = new LinkedBlockingQueue<>();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // set once something was written, cleared after the next idle sync
                boolean needSync = false;
                while (true)
                {
                    try
                    {
                        // The 5 s timeout lets the loop notice an idle period and fsync what was
                        // written.
                        String line = sQueue.poll(5000, TimeUnit.MILLISECONDS);
                        if (line != null)
                        {
                            needSync = true;
                            saveToFile(line);
                        } else if (needSync)
                        {
                            // Runs only after at least one line and then a 5 s gap, so an idle
                            // logger does not fsync again and again.
                            sync();
                            needSync = false;
                        }
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }, "logger").start();
    }

    private static boolean isLogFileTooLarge()
    {
        File checkFile = new File(sContext.getFilesDir() + "/log");
        if (!checkFile.exists())
            return false;

        return checkFile.length() > FILE_MAX_SIZE;
    }

    public static int lines(String tag, String msg, int level)
    {
        String log = android.os.Process.myUserHandle() + msg;

        // Each line is queued on its own and gets its own timestamp prefix in the file, while
        // logcat receives the whole message once.
        String[] lines = log.split("\\r?\\n");
        for (String line : lines)
        {
            logging(tag, line, level);
        }
        if (level < DBG_LEVEL)
            return 0;
        switch (level)
        {
            case Log.DEBUG:
                return Log.d(tag, log);
            case Log.ERROR:
                return Log.e(tag, log);
            case Log.INFO:
                return Log.i(tag, log);
            case Log.VERBOSE:
                return Log.v(tag, log);
            case Log.WARN:
                return Log.w(tag, log);
            case Log.ASSERT:
                return Log.wtf(tag, log);
            default:
                break;
        }
        // Levels not listed above are sent to logcat as verbose.
        return Log.v(tag, log);
    }

    private static void logging(String tag, String msg, int level)
    {
        logging(tag, msg, level, null);
    }

    private static void logging(String tag, String msg, int level, Throwable tr)
    {
        synchronized (CMLog.class)
        {
            long time = System.currentTimeMillis();
            long ms = time % 1000;

            // A new string is formatted only when the whole-second part changes. For 1,000,250 and
            // then 1,000,900, both give 1,000,000, so the cached string is reused and only 250 or
            // 900 differs.
            if (time - ms != sConvertTime - sConvertTime % 1000)
            {
                sFormattedTime = sDateFormat.format(time);
                sConvertTime = time;
            }

            StringBuilder sb = new StringBuilder(sFormattedTime);
            sb.append(ms);
            sb.append(" ");
            sb.append(android.os.Process.myPid());
            sb.append(" ");
            sb.append(android.os.Process.myTid());
            sb.append(sDebugLevelString[level]);
            sb.append(tag);
            sb.append(": ");
            sb.append(msg);
            sb.append("\n");
            if (tr != null)
            {
                sb.append(Log.getStackTraceString(tr));
                sb.append("\n");
            }

            String line = sb.toString();

            // Lines are dropped once 2000 are pending, and only the queue size is reported to
            // logcat. The zero-timeout offer never blocks the caller.
            if (sQueue != null && sQueue.size() < 2000)
            {
                try
                {
                    sQueue.offer(line, 0, TimeUnit.NANOSECONDS);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            } else if (sQueue == null)
            {
                Log.d("CustManager", "CMLog not ready: " + line);
            } else if (sQueue.size() >= 2000)
            {
                Log.d("CustManager", "CMLog size: " + sQueue.size());
            }
        }
    }

    private static void openLogFile()
    {
        if (sContext == null)
        {
            return;
        }
        try
        {
            // Opens in append mode, so restarts continue the same "log" file.
            sOutputStream = new FileOutputStream(sContext.getFilesDir() + "/log", true);
            // The writer shares the stream's descriptor, so flush() followed by getFD().sync()
            // reaches the same file.
            sWriter = new FileWriter(sOutputStream.getFD());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void printStackTraceLog(Throwable e)
    {
        StringWriter log = new StringWriter();
        PrintWriter pw = new PrintWriter(log);
        e.printStackTrace(pw);
        logging("CustManager", log.toString(), Log.ERROR, e);
        if (Log.ERROR < DBG_LEVEL)
            return;
        Log.e("CustManager", log.toString());
    }

    private static void saveToFile(String line)
    {
        long time = System.currentTimeMillis();

        // Retries the open on each line if an earlier open failed or found no context.
        if (sWriter == null)
            openLogFile();

        if (sWriter != null)
        {
            try
            {
                sWriter.write(line);

                sFlushCountdown--;
                if (sFlushCountdown == 0)
                {
                    sFlushCountdown = FLUSH_COUNTDOWN;
                    sWriter.flush();
                }
                // At most once every 15 s: flush and fsync, then rotate if the file has grown past
                // FILE_MAX_SIZE.
                if (time > sSyncTime + SYNC_PERIOD_MS)
                {
                    sWriter.flush();
                    sOutputStream.getFD().sync();
                    if (isLogFileTooLarge())
                    {
                        shiftLogFile();
                    }
                    sSyncTime = time;
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    private static void shiftLogFile()
    {
        // The oldest file, "log.3", is deleted first to free its name.
        File toDelete = new File(sContext.getFilesDir() + "/log." + Integer.toString(FILE_MAX_INDEX));
        if (toDelete.exists())
        {
            toDelete.delete();
        }
        // Renames run from the highest index down (2→3, then 1→2), so no file is overwritten
        // before it has moved.
        for (int index = FILE_MAX_INDEX - 1; index > 0; index--)
        {
            File shift = new File(sContext.getFilesDir() + "/log." + Integer.toString(index));
            File newFile =
                new File(sContext.getFilesDir() + "/log." + Integer.toString(index + 1));
            shift.renameTo(newFile);
        }
        try
        {
            sWriter.flush();
            sOutputStream.getFD().sync();
            sWriter.close();
            sOutputStream.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        // The current file becomes "log.1" only after its writer is closed, and a fresh "log" is
        // then opened.
        File currentLog = new File(sContext.getFilesDir() + "/log");
        File logOne = new File(sContext.getFilesDir() + "/log.1");
        currentLog.renameTo(logOne);
        openLogFile();
    }

    /**
     * Holds the CMLog lock, so a sync() call cannot overlap logging() or initialization.
     */
    public static void sync()
    {
        synchronized (CMLog.class)
        {
            if (sWriter != null)
            {
                try
                {
                    sWriter.flush();
                    sOutputStream.getFD().sync();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public static int v(String tag, String msg)
    {
        String log = android.os.Process.myUserHandle() + msg;
        logging(tag, log, Log.VERBOSE);
        if (Log.VERBOSE < DBG_LEVEL)
            return 0;
        return Log.v(tag, log);
    }

    public static int v(String tag, String msg, Throwable tr)
    {
        String log = android.os.Process.myUserHandle() + msg;
        logging(tag, log, Log.VERBOSE, tr);
        if (Log.VERBOSE < DBG_LEVEL)
            return 0;
        return Log.v(tag, log, tr);
    }

    public static int w(String tag, String msg)
    {
        String log = android.os.Process.myUserHandle() + msg;
        logging(tag, log, Log.WARN);
        if (Log.WARN < DBG_LEVEL)
            return 0;
        return Log.w(tag, log);
    }

    public static int w(String tag, Throwable tr)
    {
        // The fixed text has no user-handle prefix, and the stack trace is appended by logging().
        logging(tag, "WARN-THROW", Log.WARN, tr);
        if (Log.WARN < DBG_LEVEL)
            return 0;
        return Log.w(tag, tr);
    }

    public static int w(String tag, String msg, Throwable tr)
    {
        String log = android.os.Process.myUserHandle() + msg;
        logging(tag, log, Log.WARN, tr);
        if (Log.WARN < DBG_LEVEL)
            return 0;
        return Log.w(tag, log, tr);
    }

    public static int wtf(String tag, String msg)
    {
        String log = android.os.Process.myUserHandle() + msg;
        logging(tag, log, Log.ASSERT);
        if (Log.ASSERT < DBG_LEVEL)
            return 0;
        return Log.wtf(tag, log);
    }

    public static int wtf(String tag, Throwable tr)
    {
        logging(tag, "WTF-THROW", Log.ASSERT, tr);
        if (Log.ASSERT < DBG_LEVEL)
            return 0;
        return Log.wtf(tag, tr);
    }

    public static int wtf(String tag, String msg, Throwable tr)
    {
        String log = android.os.Process.myUserHandle() + msg;
        logging(tag, log, Log.ASSERT, tr);
        if (Log.ASSERT < DBG_LEVEL)
            return 0;
        return Log.wtf(tag, log, tr);
    }

    public static void uploadLog()
    {
        // Needs a context set by one of the init methods.
        IUploadAgent agent = UploadAgent.getUploadAgent(sContext);
        List<File> fileList = new ArrayList<>();

        File theFile = new File(sContext.getFilesDir().getAbsolutePath() + "/log");
        if(theFile.exists())
            fileList.add(theFile);

        // Collects "log.1" to "log.3" after "log", skipping missing files, so the upload is empty
        // only when no file exists.
        for (int i = 1; i <= FILE_MAX_INDEX; i++)
        {
            theFile = new File(sContext.getFilesDir().getAbsolutePath() + "/log." + i);
            if(theFile.exists())
                fileList.add(theFile);
        }

        if (fileList.size() > 0)
        {
            File[] files = new File[fileList.size()];
            for (int i = 0; i < fileList.size(); i++)
                files[i] = fileList.get(i);

            // All found files are zipped into "tmp.zip" in the files directory, and that single
            // archive is uploaded.
            File tmpFile = agent.filesToZip(files, sContext.getFilesDir().getAbsolutePath(), "tmp.zip");
            Log.i(TAG, "checkConnectedStatus: " + agent.checkConnectedStatus(sContext));
            Log.i(TAG, "checkWifiStatus: " + agent.checkWifiStatus(sContext));
            Log.i(TAG, "check3GStatus: " + agent.check3GStatus(sContext));

            agent.startAgentUpload(sContext, LogUploadService.class, new File[] {tmpFile}, "CUS", true);
        }
    }
}
