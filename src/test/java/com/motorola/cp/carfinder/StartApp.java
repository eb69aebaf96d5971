/*
 * Launches mySplash under the Robolectric runner and prints the visible onboarding page, headed by
 * the app name and page name, then every button and text under it depth-first in child order.
 */
package com.motorola.cp.carfinder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: launches mySplash as Android does and prints its first screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        mySplash splash = Robolectric.buildActivity(mySplash.class).setup().get();
        String[] names = {"licence page", "page 1", "page 2"};
        View[] pages = {splash.eulaUITrigger, splash.p1UITrigger, splash.p2UITrigger};
        // names and pages share indexes, so the two arrays must keep the same length and order.
        for (int i = 0; i < pages.length; i++) {
            if (pages[i].getVisibility() == View.VISIBLE) {
                System.out.println("== " + splash.getString(R.string.app_name) + ": " + names[i]);
                print(pages[i]);
            }
        }
    }

    private static void print(View view) {
        // Button is tested first because Button extends TextView; otherwise buttons would print as
        // plain text, without brackets or the disabled mark.
        if (view instanceof Button) {
            Button button = (Button) view;
            System.out.println("[" + button.getText() + "]" + (button.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
