/*
 * Creates a UnityPlayer for this activity in onCreate and sets it as the content view; subclasses
 * reach it through mUnityPlayer, which is null before onCreate.
 */
package com.belravel.lfpmvp;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

//Hosts the Unity player as the whole screen
public class UnityPlayerActivity extends Activity
{
    protected UnityPlayer mUnityPlayer;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }
}
