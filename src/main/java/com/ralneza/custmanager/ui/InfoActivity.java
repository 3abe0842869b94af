/*
 * Shows the stored versions of two packs and a preload build label. After the third tap on that
 * label, it adds a view set up to list and upload a fixed group of device directories and files.
 * onCreate has to look up the views before init fills them.
 */
package com.ralneza.custmanager.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralneza.custmanager.R;
import com.ralneza.custmanager.aprdirectupload.AduConfig;
import com.ralneza.custmanager.aprdirectupload.AduView;
import com.ralneza.custmanager.utils.DeviceInfos;
import com.ralneza.custmanager.utils.FileUtil;
import com.ralneza.custmanager.utils.JsonUtils;
import com.ralneza.custmanager.utils.SharedPrefHelper;
import com.ralneza.info.DeviceInfo;

public class InfoActivity extends Activity
{

    TextView mPack1Version;
    TextView mPack2Version;
    TextView mBtlVersion;
    LinearLayout mParentLayout;

    /**
     * Counts taps on the preload label; only the third tap acts, and later taps move past 3 and do
     * nothing.
     */
    private int mClickCount;

    void init()
    {
        // Shows empty text when the preference is missing.
        mPack1Version.setText(SharedPrefHelper.getSharedPreference(this, "persist.cm.pack.ver", ""));
        mPack2Version.setText(SharedPrefHelper.getSharedPreference(this, "persist.cm.pack2.ver", ""));
        mBtlVersion.setText("(" + DeviceInfos.GetInstance(this).getInternalModel() + ") preload " + FileUtil.getBtlCustVersion());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);

        mPack1Version = (TextView) findViewById(R.id.tv_pack1_version);
        mPack2Version = (TextView) findViewById(R.id.tv_pack2_version);
        mBtlVersion = (TextView) findViewById(R.id.tv_btl_version);
        mParentLayout = (LinearLayout) findViewById(R.id.parent_layout);

        // Called after findViewById so that the text fields are already set.
        init();

        mBtlVersion.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OnClickBtlVersion();
            }
        });
    }

    public void OnClickBtlVersion()
    {
        mClickCount++;
        // Equality rather than >= means the upload view is added just once.
        if (mClickCount == 3)
        {
            DeviceInfo di = DeviceInfo.getInstance();
            AduConfig aduConfig = new AduConfig(DeviceInfos.GetInstance(this).getInternalModel(),
                    di.getSerialNumber(this),
                    (di.getVersion() + "_" + di.getModel() + "_" + di.getSubVersion()));
            String appsdir = getFilesDir().toString();
            // Parent of the app files directory; for example "/a/b/files" gives "/a/b".
            String localAppsDir = appsdir.substring(0, appsdir.lastIndexOf("/"));
            aduConfig.addListingFile(localAppsDir);
            aduConfig.addUploadFile(localAppsDir);
            aduConfig.addListingFile(FileUtil.CUST_DIR);
            aduConfig.addUploadFile(FileUtil.CUST_DIR);
            aduConfig.addUploadFile("/data/app-overlay");
            aduConfig.addUploadFile("/data/logs/alog");
            aduConfig.addUploadFile(FileUtil.BTL_PRELOAD_CUST_VERSION_FILE);
            aduConfig.addUploadFile(JsonUtils.CARRIER_MATRIX_PATH);
            aduConfig.addUploadFile(JsonUtils.MCFG_CARRIER_MATRIX_PATH);
            aduConfig.addListingFile(FileUtil.BTL_DIR);
            aduConfig.addListingFile(FileUtil.MODEM_FILE_PATH + "/fih_atl");
            AduView aduView = new AduView(this);
            aduView.setConfig(aduConfig);
            // The view goes below the existing ones, and requestLayout makes the parent measure it
            // again.
            mParentLayout.addView(aduView);
            mParentLayout.requestLayout();
        }
    }
}
