/*
 * A screen for simulating SIM values in two slots, running customization actions chosen from a
 * spinner, starting a self factory reset and viewing log text. onCreate binds the views and button
 * listeners, and every onResume runs init. init reloads the saved SIM simulation and attaches the
 * checkbox listeners, which write values through SimUtils and start CMService. After init,
 * onResume starts the self-rescheduling SystemLogHandler refresh when in engineering mode, then
 * dumps the modem config debug file. The engineering flag comes from the launching intent and
 * controls the spinner list, the visibility of the engineering view and which code writes into the
 * log text view.
 */
package com.ralneza.custmanager.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralneza.custmanager.PaiReceiver;
import com.ralneza.custmanager.R;
import com.ralneza.custmanager.services.CMService;
import com.ralneza.custmanager.table.SimTable;
import com.ralneza.custmanager.utils.AlarmUtils;
import com.ralneza.custmanager.utils.CMLog;
import com.ralneza.custmanager.utils.DeviceInfos;
import com.ralneza.custmanager.utils.FileUtil;
import com.ralneza.custmanager.utils.IntentUtils;
import com.ralneza.custmanager.utils.PackageUtil;
import com.ralneza.custmanager.utils.PhoneState;
import com.ralneza.custmanager.utils.SharedPrefHelper;
import com.ralneza.custmanager.utils.SimUtils;
import com.ralneza.custmanager.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

public class MainActivity extends Activity{
	/**
	 * Prefix for every CMLog message from this class, giving "[MainActivity] ".
	 */
	private static final String SUB_TAG = "[" + MainActivity.class.getSimpleName() + "] ";
	/**
	 * One checkbox per slot: checking it applies that slot's fields below it, and unchecking it
	 * clears that slot's simulation.
	 */
	CheckBox mCbSim;
	CheckBox mCbSim2;
	EditText mEditMccmnc;
	EditText mEditSpn;
	EditText mEditPnn;
	EditText mEditIMSI;
	EditText mEditGid1;
	EditText mEditMccmnc2;
	EditText mEditSpn2;
	EditText mEditPnn2;
	EditText mEditIMSI2;
	EditText mEditGid12;
	Spinner mCustSpinner;
	Button mCustButton;
	Button mAppResetBtn;
    Button mMcfgButton;
	View mEngView;
    TextView mSystemLog;
	/**
	 * Boolean intent extra read in onCreate and again in onNewIntent; when it is absent the value
	 * is false.
	 */
	public static String EXTRA_KEY_ENG_MODE = "eng_mode";
    private boolean mEngMode = false;
    /**
     * Created during field initialization with the no-argument Handler constructor, so it binds to
     * the looper of the thread that builds the activity, and its messages run on that thread.
     */
    private SystemLogHandler mHandler = new SystemLogHandler();
    /**
     * Resolved against FileUtil.MODEM_FILE_PATH in dumpMcfgInfo.
     */
    private static final String MCFG_DEBUG_FILE_RELATIVE_PATH = "fih_mcfg/mcfg_debug.log";

    private ExecutorService executor;

    /**
     * Reads the modem config debug file line by line and logs every line to CMLog behind the
     * "[SystemLog]" marker, the same marker SystemLogHandler uses as its default filter. If the
     * file does not exist, nothing is read, logged or shown. A read error is printed and logged,
     * and the text view is left unchanged.
     */
    private void dumpMcfgInfo() {
        StringBuilder sb = new StringBuilder();
        StringBuilder sbAbsDebugFilePath = new StringBuilder();
        sbAbsDebugFilePath.append(FileUtil.MODEM_FILE_PATH).append("/").append(MCFG_DEBUG_FILE_RELATIVE_PATH);
        File debug = new File( sbAbsDebugFilePath.toString());
        if( debug.isFile() ) {
            try (BufferedReader br = new BufferedReader(new FileReader(debug))) {
                String sTmp = "";
                while (( sTmp = br.readLine()) != null) {
                    // Only outside engineering mode is the file text collected for the view; in
                    // engineering mode mSystemLog is filled by SystemLogHandler instead.
                    if ( !mEngMode) {
                        sb.append(sTmp + "\n");
                    }
                    CMLog.i("CustManager", "[SystemLog]" + sTmp);
                }

                if ( !mEngMode) {
                    mSystemLog.setText(sb.toString());
                }
            } catch( IOException e ) {
                e.printStackTrace();
                CMLog.printStackTraceLog(e);
            }
        }
    }

	/**
	 * Renders the full stack trace of e into a String by printing it into a PrintWriter backed by
	 * a StringWriter.
	 */
	private static String exceptionToString(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.getBuffer().toString();
	}

	/**
	 * Runs on the caller's thread and blocks, because it waits for a call to end and sleeps, so
	 * the button path calls it from a worker thread. The modem phase comes first, and any
	 * exception in it is printed and swallowed, so the app-level reset below still runs. The
	 * method ends by rebooting the device or killing this process, so callers should not expect it
	 * to return.
	 */
	public static void selfFactoryReset(final Context context, boolean bReboot)
    {
        try {
            // The old backup folder is removed before anything is restored.
            if (FileUtil.MODEM_CONFIG_ROOT_FOLDER_BACKUP.isDirectory()) {
                FileUtils.deleteDirectory(FileUtil.MODEM_CONFIG_ROOT_FOLDER_BACKUP);
            }

			if (FileUtil.MODEM_CONFIG_ROOT_FOLDER_BTL_BACKUP.isDirectory()) {
                if( FileUtil.restoreModemConfig(FileUtil.MODEM_CONFIG_ROOT_FOLDER_BTL_BACKUP, 2)) { // MODEM FACTORY RESET
					// Waits for any ongoing phone call to finish before the restored modem config
					// is marked complete.
					PhoneState.waitPhoneCallEnd(context, "self factory reset");
					FileUtil.writeModemCompleted(FileUtil.MODEM_CONFIG_ATL_COMPLETE_FILE.getAbsolutePath());
					Utils.runProgram( 4000, "selfFactoryReset()", 2500);
					// A fixed five-second pause before the app-level steps continue.
					Thread.sleep(5000);
				}
			}

		} catch (Exception e){
			e.printStackTrace();
		}
        // The app-level reset: it uninstalls packages, updates permissions on the modem config
        // root, clears data and broadcasts APN, bookmark and homepage reload intents.
        PackageUtil.uninstallAllFullApk();
        FileUtil.updatePermission(FileUtil.MODEM_CONFIG_ROOT_FOLDER);
        FileUtil.clearData();
        IntentUtils.sendReloadAPNIntent( context, bReboot, FileUtil.BTL_DEFAULT_APN_FILE, null );
        IntentUtils.sendUpdateBookmarkIntent( context, null );
        IntentUtils.sendUpdateHomepageIntent( context, null );

        // The preference defaults to the empty string, so if "pai" was never stored, the plain
        // delayed SIM change is scheduled.
        String sPai = SharedPrefHelper.getSharedPreference(context, "pai", "");
        if( sPai.equals(PaiReceiver.PAI_END)){
            AlarmUtils.sendDelayedSIMChange(PaiReceiver.PAI_END);
        }else {
            AlarmUtils.sendDelayedSIMChange();
        }

        // Placed after every step that logs and before the activity is finished and the process
        // ended.
        CMLog.sync();

        // The context may be a non-Activity such as a service, so finish() is only called when it
        // is an Activity.
        if ( context instanceof Activity) {
            ((Activity) context).finish();
        }

        // When true, the device reboots through PowerManager with a reason string; when false,
        // only this app's process is killed, which is what the reset button path asks for.
        if( bReboot ) {
            PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            powerManager.reboot("for new operator settings");
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
    private void showMessageDialog( String sMessage ) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        Window window = dialog.getWindow();
        // Setting the window type before show() makes this a system alert window, which Android
        // allows only for apps holding the system alert window permission.
        window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.setMessage( sMessage );
        dialog.show();
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Only view lookup and button wiring happen here; state-dependent setup lives in init,
		// which onResume runs.
		mEngMode = getIntent().getBooleanExtra(EXTRA_KEY_ENG_MODE,false);

		mCbSim = (CheckBox) findViewById(R.id.cb_sim);
		mCbSim2 = (CheckBox) findViewById(R.id.cb_sim2);
		mEditMccmnc = (EditText)findViewById(R.id.mccmnc);
        mEditSpn = (EditText)findViewById(R.id.spn);
        mEditPnn = (EditText)findViewById(R.id.pnn);
        mEditIMSI = (EditText)findViewById(R.id.imsi);
        mEditGid1 = (EditText)findViewById(R.id.gid1);
        mEditMccmnc2 = (EditText)findViewById(R.id.mccmnc2);
        mEditSpn2 = (EditText)findViewById(R.id.spn2);
        mEditPnn2 = (EditText)findViewById(R.id.pnn2);
        mEditIMSI2 = (EditText)findViewById(R.id.imsi2);
        mEditGid12 = (EditText)findViewById(R.id.gid12);
		mCustSpinner = (Spinner)findViewById(R.id.cust_action);
		mCustButton = (Button)findViewById(R.id.trigger_cust_button);
        mMcfgButton = (Button)findViewById(R.id.trigger_mcfg_button);
		mEngView = findViewById(R.id.eng_mode);
        mSystemLog = (TextView)findViewById(R.id.systemlog);
		mAppResetBtn = (Button)findViewById(R.id.app_reset);

		mCustButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onCustButtonClick();
			}
		});

		mAppResetBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onAppResetButtonClick();
			}
		});

       // Each tap re-reads the debug file from disk.
       mMcfgButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               dumpMcfgInfo();
           }
       });

	}

	/**
	 * Runs on every onResume, so the spinner adapter, the executor and the checkbox listeners are
	 * rebuilt each time. On the first call the checkboxes are checked before any listener exists,
	 * so restoring saved state neither writes it back nor starts CMService.
	 */
	void init(){
		CMLog.i("CustManager", SUB_TAG + "init()");

		mEngView.setVisibility(mEngMode ? View.VISIBLE : View.GONE);

		// Engineering mode offers the debug action list; the labels onCustButtonClick accepts
		// depend on which list is loaded.
		int iResArray = R.array.new_cust_action_list;
		if (mEngMode)
			iResArray = R.array.new_cust_action_list_debug;
		ArrayAdapter adapter = ArrayAdapter.createFromResource(this, iResArray, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCustSpinner.setAdapter(adapter);

        executor = Executors.newFixedThreadPool(1);

		// Slot indexes 0 and 1; null means the slot has no saved simulation and its fields stay as
		// they are.
		SimTable.Item sim1Item = SimUtils.readSimSimulation(0);
		SimTable.Item sim2Item = SimUtils.readSimSimulation(1);

		if (sim1Item != null) {
			// The checkbox is ticked only when an MCC was saved. MCC and MNC are joined into one
			// field, so mcc "310" and mnc "260" show as "310260".
			if (!sim1Item.mcc.isEmpty()) {
				mEditMccmnc.setText(sim1Item.mcc + sim1Item.mnc);
				mCbSim.setChecked(true);
			}
			if (!sim1Item.spn.isEmpty()) {
				mEditSpn.setText(sim1Item.spn);
			}
			if (!sim1Item.pnn.isEmpty()) {
				mEditPnn.setText(sim1Item.pnn);
			}
			if (!sim1Item.imsi.isEmpty()) {
				mEditIMSI.setText(sim1Item.imsi);
			}
			if (!sim1Item.gid1.isEmpty()) {
				mEditGid1.setText(sim1Item.gid1);
			}
		}

		if (sim2Item != null) {
			if (!sim2Item.mcc.isEmpty()) {
				mEditMccmnc2.setText(sim2Item.mcc + sim2Item.mnc);
				mCbSim2.setChecked(true);
			}
			if (!sim2Item.spn.isEmpty()) {
				mEditSpn2.setText(sim2Item.spn);
			}
			if (!sim2Item.pnn.isEmpty()) {
				mEditPnn2.setText(sim2Item.pnn);
			}
			if (!sim2Item.imsi.isEmpty()) {
				mEditIMSI2.setText(sim2Item.imsi);
			}
			if (!sim2Item.gid1.isEmpty()) {
				mEditGid12.setText(sim2Item.gid1);
			}
		}

        // Unchecking sends empty strings for every field, clearing slot 0's simulation. Checking
        // sends the trimmed field texts.
        mCbSim.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String strMccMnc, strSPN, strPNN, strIMSI, strGID1;
                strMccMnc = strSPN = strPNN = strIMSI = strGID1 = "";
                if (isChecked) {
                    strMccMnc = mEditMccmnc.getText().toString().trim();
                    strSPN = mEditSpn.getText().toString().trim();
                    strPNN = mEditPnn.getText().toString().trim();
                    strIMSI = mEditIMSI.getText().toString().trim();
                    strGID1 = mEditGid1.getText().toString().trim();
                }
                // MCC/MNC is split after three characters, so "310260" gives "310"/"260" and
                // "46692" gives "466"/"92". Input shorter than five characters, such as "3102",
                // stores empty MCC and MNC, but the other fields are still written.
                if (strMccMnc.length() < 5) {
                    SimUtils.writeSimSimulation(0, "", "", strSPN, strPNN, strIMSI, strGID1);
                } else {
                    SimUtils.writeSimSimulation(0, strMccMnc.substring(0, 3), strMccMnc.substring(3), strSPN, strPNN, strIMSI, strGID1);
                }

				// Every change, including unchecking, asks CMService to run its SIM check.
				Intent intent = new Intent(MainActivity.this, CMService.class);
				intent.setAction("cmservice.SIM_CHECK");
				startService(intent);
            }
        });
        mCbSim2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String strMccMnc2, strSPN2, strPNN2, strIMSI2, strGID12;
                strMccMnc2 = strSPN2 = strPNN2 = strIMSI2 = strGID12 = "";
                if (isChecked) {
					strMccMnc2 = mEditMccmnc2.getText().toString().trim();
					strSPN2 = mEditSpn2.getText().toString().trim();
					strPNN2 = mEditPnn2.getText().toString().trim();
					strIMSI2 = mEditIMSI2.getText().toString().trim();
					strGID12 = mEditGid12.getText().toString().trim();
				}
                // The same five-character split rule as slot 0, written with the condition
                // inverted.
                if( strMccMnc2.length() >= 5 ) {
                    SimUtils.writeSimSimulation(1, strMccMnc2.substring(0, 3), strMccMnc2.substring(3), strSPN2, strPNN2, strIMSI2, strGID12);
                } else {
                    SimUtils.writeSimSimulation(1, "", "", strSPN2, strPNN2, strIMSI2, strGID12);
                }

				Intent intent = new Intent(MainActivity.this, CMService.class);
				intent.setAction("cmservice.SIM_CHECK");
				startService(intent);
            }
        });

		if (ActivityManager.isUserAMonkey()) {
			// Don't run under a monkey test.
			finish();
		}

        // Lets the log text view scroll through text longer than its height.
        mSystemLog.setMovementMethod(ScrollingMovementMethod.getInstance());
	}

	/**
	 * Disables the customize and reset buttons and runs the self reset on a worker thread. The
	 * reset ends the process, so the buttons are never re-enabled.
	 */
	public void onAppResetButtonClick() {
		CMLog.i("CustManager", SUB_TAG + "onAppResetButtonClick()");
		mCustButton.setEnabled(false);
		mCustButton.setClickable(false);
		mAppResetBtn.setEnabled(false);
		mAppResetBtn.setClickable(false);

		// A plain thread keeps the blocking reset off the UI thread. The false argument makes the
		// reset end by killing the process, not by rebooting.
		new Thread() {
            @Override
            public void run() {
                CMLog.i("CustManager", SUB_TAG + "start reset");
                selfFactoryReset(MainActivity.this, false);
            }
        }.start();
	}

	/**
	 * Maps the selected spinner label to an action code by exact string match, then runs that
	 * action. A label not listed here leaves the code at -1, so nothing happens.
	 */
	public void onCustButtonClick(){
		String index = mCustSpinner.getSelectedItem().toString();
		int temp = -1;
		switch(index){
			case "Switch to Production Server":
				temp = 0;
				break;
			case "Switch to Lab(Developer) Server":
				temp = 1;
				break;
			case "Switch to Lab(QA) Server":
				temp = 2;
				break;
			case "Test Reset":
				temp = 3;
				break;
			case "App Self Factory Reset":
				temp = 4;
				break;
			case "Toggle Reboot Cancelable":
				temp = 5;
				break;
            case "MCFG Debug":
                temp = 6;
                break;
		}

		switch( temp ) {
		case 0:
			// Both the check and register server addresses are pointed at the same production
			// server; the dialog reminds the user to edit the system config file and reboot.
			SharedPrefHelper.setSharedPreference(MainActivity.this, "check_server_address", "https://prod.cloud.example");
			SharedPrefHelper.setSharedPreference(MainActivity.this, "register_server_address", "https://prod.cloud.example");
			showMessageDialog("You have changed to Production server.\nRemember to remove \"DefaultPushServer\" in /system/etc/RalnezaCloud.config then reboot");
			break;
		case 1:
			SharedPrefHelper.setSharedPreference(MainActivity.this, "check_server_address", "http://lab-dev.cloud.example");
			SharedPrefHelper.setSharedPreference(MainActivity.this, "register_server_address", "http://lab-dev.cloud.example");
			showMessageDialog("You have changed to Lab server.\nRemember to add \"DefaultPushServer\":\"http://lab-dev.cloud.example\" and \"CMServer\":\"http://lab-dev.cloud.example\"in /system/etc/RalnezaCloud.config then reboot");
			break;
		case 2:
			SharedPrefHelper.setSharedPreference(MainActivity.this, "check_server_address", "http://lab-qa.cloud.example");
			SharedPrefHelper.setSharedPreference(MainActivity.this, "register_server_address", "http://lab-qa.cloud.example");
			showMessageDialog("You have changed to Lab server.\nRemember to add \"DefaultPushServer\":\"http://lab-qa.cloud.example\" and \"CMServer\":\"http://lab-qa.cloud.example\"in /system/etc/RalnezaCloud.config then reboot");
			break;
		case 3:
			{
				// Delegates the test reset to CMService through its TEST_RESET action.
				Intent intentTest = new Intent(this, CMService.class);
				intentTest.setAction("cmservice.TEST_RESET");
				startService(intentTest);
			}
			break;
		case 4:
			// Takes the same path as the reset button, so both buttons are disabled and the
			// process ends.
			onAppResetButtonClick();
			break;
		case 5:
			{
				// Flips the stored flag, which defaults to false, so the first use stores true;
				// the toast shows the new value.
				boolean bCancelable = SharedPrefHelper.getSharedPreference(MainActivity.this, "reboot_cancelable", false);
				bCancelable = !bCancelable;
				SharedPrefHelper.setSharedPreference(MainActivity.this,"reboot_cancelable",bCancelable);

				Toast.makeText(MainActivity.this,"Reboot Cancelable : " + bCancelable, Toast.LENGTH_LONG).show();
			}
			break;
        case 6:
            dumpMcfgInfo();
            break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		CMLog.i("CustManager", SUB_TAG + "onNewIntent()");
		mEngMode = intent.getBooleanExtra(EXTRA_KEY_ENG_MODE, false);
	}

	@Override
	protected void onPause() {
		super.onPause();

        // Dropping the pending what=0 message breaks the handler's five-second self-rescheduling
        // chain while the screen is not visible.
        if( mEngMode ) {
            mHandler.removeMessages(0);
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		CMLog.i("CustManager", SUB_TAG + "onResume()");

        init();

        if( mEngMode ) {
            // Removing any queued refresh first keeps a single refresh chain alive across repeated
            // resumes.
            mHandler.removeMessages(0);
            mHandler.sendEmptyMessage(0);
        }

        // Runs on every resume, so the debug file is re-read and logged each time.
        dumpMcfgInfo();
	}

    /**
     * Rebuilds the log text view from the app's files/log file, showing only lines that contain
     * mFilter. Each run posts the next one five seconds later, so a single sendEmptyMessage(0)
     * from onResume starts a loop that runs until onPause removes the message.
     */
    class SystemLogHandler extends Handler {
        String mFilter = "";
        boolean mDumpTiming = false;

        SystemLogHandler() {
            // Read once when the handler is built; if the property is empty, handleMessage falls
            // back to "[SystemLog]".
            mFilter = DeviceInfos.getSystemProperty( "debug.cm.log.filter");
            // Timing output is enabled only when the property is exactly "true".
            mDumpTiming = DeviceInfos.getSystemProperty( "debug.cm.log.timing").equals("true");
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if( mFilter.isEmpty()) {
                mFilter = "[SystemLog]";
            }

            File log = new File(getFilesDir().getAbsolutePath() + "/log");
            if ( !log.exists()){
                mSystemLog.setText("log file not found");
            }

            StringBuilder sb = new StringBuilder("");
            int iLineCount = 0;
            long startTime = SystemClock.uptimeMillis();

            try (FileInputStream fis = new FileInputStream(log);
                    BufferedReader in = new BufferedReader(new InputStreamReader(fis))) {
                String line = in.readLine();

                while ( line != null ) {
                    // Only the text after the marker is kept for display, together with the
                    // leading fields of the line.
                    int index = line.indexOf(mFilter);
                    if( index != -1 ) {
                        // e.g. "F 08-07 06:07:11.160 com.ralneza.bootReceiver boot completed ."
                        // newest lines first, seconds dropped from the time stamp
                        String [] splited = line.split(" ");
                        sb.insert(0, splited[0] + " " + splited[1].substring(0, splited[1].lastIndexOf(":")) + " " + line.substring(index + mFilter.length(), line.length()) + "\n");
                    }
                    line = in.readLine();
                    // Counts every line read, not only matches, for the timing message.
                    iLineCount++;
                }

                // The view is replaced once, after the whole file has been read.
                mSystemLog.setText(sb.toString());
            } catch ( Exception e) {
                e.printStackTrace();
            }

            long endTime = SystemClock.uptimeMillis();

            if( mDumpTiming ){
                CMLog.v("CustManager", "refresh eventlog textview takes " + (endTime - startTime) + " ms for " + iLineCount + " lines");
            }

            // Reposted whether or not the read succeeded, which keeps the refresh loop going.
            mHandler.sendEmptyMessageDelayed(0, 5000);
        }
    }
}
