/*
 * Shows a vertical list of buttons inside a scroll view: a first "collect logs" button, followed
 * by one button per archive in the _adu_ folder. Each archive button carries its AduFile as the
 * view tag, and onClick tells the collect button apart by its null tag. A new collection needs
 * setConfig to have been called first, and it appends a button for the new archive. Tapping an
 * archive button hands it to AduFile.process, while swiping it horizontally deletes the archive
 * and its button.
 */
package com.ralneza.custmanager.aprdirectupload;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.ralneza.custmanager.utils.CMLog;

import java.io.File;
import java.util.Arrays;

public class AduView extends ScrollView implements OnClickListener {
    private static final String TAG = "ADU";
    private AduConfig mAduConfig;
    private LinearLayout mLinearInScrollView;

    public AduView(Context context) {
        super(context);
        initViews(context);
    }

    public AduView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        mLinearInScrollView = new LinearLayout(context);
        mLinearInScrollView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mLinearInScrollView.setOrientation(LinearLayout.VERTICAL);

        // "collect data" button
        Button b = new Button(context);
        b.setAllCaps(false);
        b.setOnClickListener(this);
        b.setText("collect logs");
        mLinearInScrollView.addView(b);

        // one button per stored log archive
        File aduDir = new File(context.getFilesDir() + "/" + AduFile.ADU_DIR);
        if (aduDir.exists()) {
            File[] files = aduDir.listFiles();

            // Sorted by name so the button order is stable, since listFiles returns files in no
            // guaranteed order.
            Arrays.sort(files);
            for (File file : files) {
                String fileName = file.getName();
                // Names that do not match the archive pattern are skipped, such as DUTInfo.txt
                // left behind after a failed collection.
                String[] values = AduFile.validateFileName(fileName);
                if (values != null) {
                    try {
                        AduFile aduFile = new AduFile(context, fileName);

                        b = new AduButton(context);
                        b.setAllCaps(false);
                        b.setTag(aduFile);
                        b.setText(aduFile.getMsg());
                        b.setOnClickListener(this);
                        mLinearInScrollView.addView(b);
                    } catch (Exception e) {
                        // skip AduFile that contains unknown parameters
                        e.printStackTrace();
                    }
                }
            }
        }
        addView(mLinearInScrollView);
    }

    @Override
    public void onClick(View v) {
        AduFile aduFile = (AduFile) v.getTag();
        Button btn;

        // Only the collect button has no tag.
        if (aduFile == null) {
            if (mAduConfig == null) {
                Toast.makeText(getContext(), "AduView is not setup properly", Toast.LENGTH_LONG).show();
            } else {
                Log.i(TAG, "start collect logs");
                CMLog.sync();
                aduFile = new AduFile(v.getContext(), mAduConfig);
                // Collection runs here on the UI thread. The new button shows its message whether
                // collection succeeded or failed.
                aduFile.collectData();
                btn = new AduButton(v.getContext());
                btn.setAllCaps(false);
                btn.setTag(aduFile);
                btn.setText(aduFile.getMsg());
                btn.setOnClickListener(this);
                mLinearInScrollView.addView(btn);
            }
        } else {
            btn = (Button) v;
            if (aduFile.process(btn) == false) {
                mLinearInScrollView.removeView(v);
            } else {
                btn.setText(aduFile.getMsg());
            }
        }
    }

    public void setConfig(AduConfig config) {
        mAduConfig = config;
    }


    /**
     * Turns a horizontal drag past the touch slop into a delete. The slop is 25 dp in pixels, for
     * example 50 px at density 2.
     */
    class AduButton extends Button {
        int mWidth = 0;
        float mDownX = 0;
        float mTouchSlop = 0;

        public AduButton(Context context) {
            super(context);
            mTouchSlop = 25 * context.getResources().getDisplayMetrics().density;
        }

        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            mWidth = (right - left);
        }

        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    float deltaX = event.getX() - mDownX;
                    // Returning true skips super, so a swipe never also counts as a click. If the
                    // delete fails, the button stays.
                    if (Math.abs(deltaX) > mTouchSlop) {
                        // Swiped: delete the file and remove the button
                        if (((AduFile) getTag()).delete() == true) {
                            mLinearInScrollView.removeView(this);
                        }
                        return true;
                    }
                    // A short drag restores full opacity and falls through to super, so the click
                    // still fires.
                    setAlpha(1f);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Fades once the drag passes the slop. With a 50 px slop, a 125 px drag gives
                    // fMove 75 and alpha 1 - 75/150 = 0.5.
                    float fMove = Math.abs(event.getX() - mDownX) - mTouchSlop;
                    if (fMove > 0) {
                        setAlpha(1 - Math.max((float) fMove / (mTouchSlop * 3f), 0f));
                    }
                    break;
            }
            return super.onTouchEvent(event);
        }
    }
}
