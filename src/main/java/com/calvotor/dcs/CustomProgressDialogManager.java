/*
 * Process-wide holder for one CustomProgressDialog on Unity's current activity, driven through
 * static calls. createInstance must run before show or dismiss, which use the instance directly.
 * Building, showing and dismissing the dialog all go through runOnUiThread, so show and dismiss
 * run after the dialog is built. deleteInstance only drops the reference and leaves any showing
 * dialog in place.
 */
package com.calvotor.dcs;

import com.unity3d.player.UnityPlayer;

public class CustomProgressDialogManager {

    private static CustomProgressDialogManager mInstance = null;
    private CustomProgressDialog mDialog = null;

    private CustomProgressDialogManager()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mDialog == null) {
                    mDialog = new CustomProgressDialog(UnityPlayer.currentActivity);
                }
            }
        });
    }
    private void _show()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                mDialog.show();
            }
        });
    }

    private void _dismiss()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                mDialog.dismiss();
            }
        });
    }
    


    public String hello() {
        int id = UnityPlayer.currentActivity.getResources().getIdentifier("ThemeCustomProgressDialog", "style", UnityPlayer.currentActivity.getPackageName());
        return String.valueOf(id);
    }

    public static void createInstance() {
        // Repeated calls keep the first instance and its dialog.
        if (mInstance == null) {
            mInstance = new CustomProgressDialogManager();
        }
    }

    public static void deleteInstance() {
        mInstance = null;
    }

    public static void show() {
        mInstance._show();
    }

    public static void dismiss() {
        mInstance._dismiss();
    }
}
