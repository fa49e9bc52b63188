package com.pribelio.videoreversepro.activity.base;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.pribelio.videoreverse.R;

/**
 * Base of the app's screens: starts other screens with a transition, plays the matching one when
 * it goes back, and gives the action bar.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * How this screen was entered; 1 is the app's first screen, which slides nothing on the way out.
     */
    private int entryMode = 0;
    private boolean destroyed = false;

    public void setEntryMode(int mode) {
        entryMode = mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyed = false;
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    public boolean hasBeenDestroyed() {
        return destroyed;
    }

    public ActionBar getActionBarHelper() {
        return getActionBar();
    }

    /**
     * Whether the screen may be left by a slide; screens that play or edit video turn it off.
     */
    protected boolean isSlideEnabled() {
        return true;
    }

    public void launchActivity(Intent intent) {
        startActivity(intent);
    }

    /**
     * Starts a screen with the transition of the given mode, or with the given anim resource.
     */
    public void launchActivityWithAnim(Intent intent, int transition) {
        startActivity(intent);
        applyTransition(transition);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        applyBackTransition();
    }

    protected void applyBackTransition() {
        if (entryMode != 1) {
            applyTransition(4);
        }
    }

    /**
     * Modes 2 and 3 slide the next screen in, 4 and 5 slide back; any other value that is an anim
     * resource is the entering animation.
     */
    protected void applyTransition(int mode) {
        switch (mode) {
            case 2:
            case 3:
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
            case 4:
            case 5:
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                break;
            default:
                if (mode == R.anim.slide_in || mode == R.anim.slide_out) {
                    overridePendingTransition(mode, 0);
                }
                break;
        }
    }
}
