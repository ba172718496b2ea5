/*
 * Unity host screen that sets up a title-less window with an RGBX_8888 surface and passes its
 * lifecycle on to the inherited mUnityPlayer. The player pauses after the activity pauses, resumes
 * after it resumes, and quits before destruction. The public methods act through
 * UnityPlayer.currentActivity or the environment: one backgrounds the task and kills the process,
 * one starts a service, and one returns the public Pictures directory path.
 */
package com.belravel.lfpmvp;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

public class UnityDispatcherActivity extends UnityPlayerActivity {

    @Override protected void onCreate (Bundle savedInstanceState)
    {
        Log.d("UnityActivity: " ,"OnCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE); // Make sure requestWindowFeature is called before adding UI
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBX_8888);
    }

    @Override protected void onDestroy ()
    {
        Log.d("UnityActivity: " ,"OnDestroy");
        mUnityPlayer.quit();
        super.onDestroy();
    }

    // onPause()/onResume() must be sent to UnityPlayer to enable pause and resource recreation on resume.
    @Override protected void onPause()
    {
        Log.d("UnityActivity: " ,"OnPause");
        super.onPause();
        mUnityPlayer.pause();
    }
    @Override protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
    }

    public void quitUnityActivity()
    {

        Log.d("Unity", "Unity Activity Exited!");
        UnityPlayer.currentActivity.moveTaskToBack(true);
        // Killing the own process ends the app at once, so nothing after this call runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void startIntent(Intent intent)
    {
        Log.d("Unity", "Unity Activity Starting Intent!");
        // The intent is handed to startService, so it must name a service, not an activity.
        UnityPlayer.currentActivity.startService(intent);
    }

    public String getStoragePath()
    {
        Log.d("Unity", "Unity Activity Starting Intent!");
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
    }

}
