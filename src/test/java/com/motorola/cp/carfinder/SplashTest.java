/*
 * Drives the onboarding activity through the licence page and pages 1 and 2. The page reached is
 * kept in oobe_page_tracker (0 to 3) and shown again at the next start. Once onboarding is done, a
 * start stores a widget colour from the parking, GPS and recording state. It then opens the car
 * screen or the marking activity and finishes. An app start, a boot broadcast and an unlock
 * broadcast are each expected to start the call and Bluetooth monitors, in that order.
 */
package com.motorola.cp.carfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J1 onboarding, J2 leaving it, J3 the monitors that the start, boot and unlock bring up. */
public class SplashTest extends CarFinderTestBase {


    private mySplash start() {
        return Robolectric.buildActivity(mySplash.class).setup().get();
    }

    /**
     * A page counts as shown only when VISIBLE, not when INVISIBLE or GONE.
     */
    private static boolean shows(View page) {
        return page.getVisibility() == View.VISIBLE;
    }

    private Intent nextActivity(mySplash splash) {
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void onboardingRunsFromLicenceToCarScreen() {
        mySplash splash = start();
        assertTrue(shows(splash.eulaUITrigger));
        assertFalse(shows(splash.p1UITrigger));
        assertFalse(splash.buttonEULAaccept.isEnabled());

        // Scrolling to the text height reaches the end; the test idles 600 ms before reading the
        // button state.
        splash.scrollContent.scrollTo(0, splash.textContent.getHeight());
        idle(600);
        assertTrue(splash.buttonEULAaccept.isEnabled());

        splash.buttonEULAaccept.performClick();
        assertTrue(shows(splash.p1UITrigger));
        assertEquals(1, prefs.getInt("oobe_page_tracker", -1));

        splash.buttonP1next.performClick();
        assertTrue(shows(splash.p2UITrigger));
        assertEquals(2, prefs.getInt("oobe_page_tracker", -1));

        // Back returns to page 1 and sets the tracker back to 1; next is pressed again to reach
        // page 2.
        splash.buttonP2back.performClick();
        assertTrue(shows(splash.p1UITrigger));
        assertEquals(1, prefs.getInt("oobe_page_tracker", -1));
        splash.buttonP1next.performClick();

        splash.buttonCompCal.performClick();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", nextActivity(splash).getAction());

        splash.buttonP2done.performClick();
        assertEquals(3, prefs.getInt("oobe_page_tracker", -1));
        assertEquals(MyGoogleMaps.class.getName(), nextActivity(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void acceptStaysDisabledUntilTheTextIsScrolledToItsEnd() {
        mySplash splash = start();
        idle(600);
        assertFalse(splash.buttonEULAaccept.isEnabled());
        // Half of the scroll range leaves accept disabled.
        splash.scrollContent.scrollTo(0, (splash.textContent.getHeight() - splash.scrollContent.getHeight()) / 2);
        idle(600);
        assertFalse(splash.buttonEULAaccept.isEnabled());
        splash.scrollContent.scrollTo(0, splash.textContent.getHeight());
        idle(600);
        assertTrue(splash.buttonEULAaccept.isEnabled());
    }

    @Test
    public void declineAndExitCloseTheApp() {
        mySplash splash = start();
        splash.buttonEULAdecline.performClick();
        assertTrue(splash.isFinishing());
        // Declining leaves the tracker at 0, and exiting from page 1 keeps it at 1.
        assertEquals(0, prefs.getInt("oobe_page_tracker", -1));

        prefs.edit().putInt("oobe_page_tracker", 1).commit();
        splash = start();
        splash.buttonP1exit.performClick();
        assertTrue(splash.isFinishing());
        assertEquals(1, prefs.getInt("oobe_page_tracker", -1));
    }

    @Test
    public void thePageReachedShowsAgainAtTheNextStart() {
        prefs.edit().putInt("oobe_page_tracker", 2).commit();
        mySplash splash = start();
        assertTrue(shows(splash.p2UITrigger));
        assertFalse(shows(splash.eulaUITrigger));
        assertFalse(shows(splash.p1UITrigger));
    }

    /**
     * Sets GPS, parking and recording state, starts past onboarding and returns the stored
     * widget_color; while recording, the marking activity opens instead of the car screen.
     */
    private int colourAtStart(boolean parkingSet, boolean gpsOn, boolean recording) {
        gpsEnabled(gpsOn);
        prefs.edit().putInt("oobe_page_tracker", 3).putBoolean("parking_set", parkingSet)
                .putBoolean("flag_onService", recording).commit();
        mySplash splash = start();
        Intent opened = nextActivity(splash);
        Class<?> expected = recording ? MyLastDefenseSender.class : MyGoogleMaps.class;
        assertEquals(expected.getName(), opened.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return prefs.getInt("widget_color", 0);
    }

    @Test
    public void leavingOnboardingStoresTheWidgetColourAndOpensTheCarScreen() {
        // Spot with GPS gives 1, spot without GPS gives 2, and GPS with no spot gives 3.
        assertEquals(1, colourAtStart(true, true, false));
        assertEquals(2, colourAtStart(true, false, false));
        assertEquals(3, colourAtStart(false, true, false));
    }

    @Test
    public void whileRecordingTheSpotIsMarkedInsteadOfTheCarScreen() {
        assertEquals(4, colourAtStart(false, true, true));
    }

    private void assertMonitorsStarted() {
        // getNextStartedService removes each start it returns, so the phone monitor must come
        // before the Bluetooth one.
        assertEquals(MyBroadCastReceiver.PhoneStateMonitorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MyBroadCastReceiver.MonitorBTconn.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void startingTheAppStartsBothMonitors() {
        start();
        idle(0);
        assertMonitorsStarted();
    }

    @Test
    public void bootAndUnlockStartBothMonitors() {
        // Each broadcast must start both monitors again, since the previous round's starts were
        // taken by assertMonitorsStarted.
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_USER_PRESENT}) {
            app.sendBroadcast(new Intent(action));
            idle(0);
            assertMonitorsStarted();
        }
    }
}
