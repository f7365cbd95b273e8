/*
 * A loading dialog that shows a frame animation sized to the screen width and cannot be cancelled
 * by the user. The constructor looks up the "ThemeCustomProgressDialog" style and the
 * "custom_progress_dialog_animation" resource by name, puts the animation on an ImageView inside a
 * FrameLayout and keeps its AnimationDrawable. show starts the animation after the dialog appears,
 * and dismiss stops it before closing. Back presses are consumed, so the dialog closes only
 * through dismiss.
 */
package com.calvotor.dcs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Activity activity){
        super(activity, activity.getResources().getIdentifier("ThemeCustomProgressDialog", "style", activity.getPackageName()));
        int drawable = activity.getResources().getIdentifier("custom_progress_dialog_animation", "anim", activity.getPackageName());
        mFrameLayout = new FrameLayout(activity);
        Display disp = activity.getWindowManager().getDefaultDisplay();
        int width = disp.getWidth();
        Log.d("MyApp", "width:"+ width);
        mDisplaySize = new Point();
        // Scales 128 px against a 1080 px-wide reference, then doubles it: on a 720 px display
        // 720/1080*128 = 85 (truncated), so the view is 170 wide and 340 tall.
        int iw = (int)((width / 1080.0F) * 128.0F);

        iw *= 2;

        mImageView = new ImageView(activity);
        mImageView.setLayoutParams(new LinearLayout.LayoutParams(iw, iw*2));
        mImageView.setBackgroundResource(drawable);
        mAniDrawable = (AnimationDrawable)mImageView.getBackground();
        mFrameLayout.addView(mImageView);
        setContentView(mFrameLayout);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void show() {
        super.show();
        mAniDrawable.start();
    }

    @Override
    public void dismiss() {
        int w = mImageView.getWidth();
        Log.d("MyApp", "w="+w);
        mAniDrawable.stop();
        super.dismiss();
    }
    public String hello() {
       return "HaiHo";
    }


    private AnimationDrawable mAniDrawable = null;
    private ProgressBar mProgressBar;
    private FrameLayout mFrameLayout;
    private ImageView mImageView;
    private Point mDisplaySize;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
            // Only the key-down of Back is consumed; other keys and actions get the default
            // handling.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch(event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:  // 永程ローディング
                            return true;
                    default:
                            break;
                    }
            }

            return super.dispatchKeyEvent(event) ;
    }

}
