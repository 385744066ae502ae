/*
 * Drives MainActivity under Robolectric through its menu, drink grid, pouring, tilting and ad
 * flows, checking views, sounds, saved prefs and sensor registration. setUp registers an
 * accelerometer before each test, and each test then calls launch() to build the activity and
 * steers it with clicks, onBackPressed, lifecycle calls and tilt events. Time moves only through
 * idle(), which advances the main looper frame by frame so animations progress. tilt() instead
 * sleeps real time, because the activity throttles sensor samples by the wall clock. Private
 * fields such as adHelper, inSound and fillAnimator are read by reflection.
 */
package com.nornelio.virtualdrink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.ads.UnityAds;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Kept so tests can drive the lifecycle directly, as backAndPauseStopTheGame does with pause()
     * and resume().
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Every media source reports a 1000 ms duration with no preparation delay, so the
        // activity's players can start on any resource URI.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // Added before launch() so that an accelerometer exists when the activity registers its
        // listener; hasListener checks depend on this.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
    }

    private void launch() {
        // setup() runs create, start and resume, so the menu, ads and sensor listener are all in
        // place before any test code runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Drinks 1 and 8 start endless animations: a paused choreographer lets idleFor end.
        ShadowChoreographer.setPaused(true);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private int visibility(int id) {
        return view(id).getVisibility();
    }

    private void click(int id) {
        assertTrue(view(id).performClick());
    }

    /** The paused choreographer draws one frame per idleFor, so time passes in frames. */
    private static void idle(long millis) {
        // One 16 ms step per frame, rounded up: idle(4100) runs 257 steps (frame 0 to 4096), which
        // is 4112 ms of looper time.
        for (long frame = 0; frame < millis; frame += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** onSensorChanged reads the real clock and drops samples less than 100 ms apart. */
    private void tilt(float x, float y, float z) throws InterruptedException {
        // 120 ms is above the 100 ms gap, so back-to-back tilts are each accepted rather than
        // silently dropped.
        Thread.sleep(120);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {x, y, z}).build());
    }

    private <T> T field(Object owner, String name) {
        // The result type is inferred from the assignment, so a mismatched field type surfaces as
        // a ClassCastException at the caller.
        return ReflectionHelpers.getField(owner, name);
    }

    private void chooseAndFill(int drinkId) {
        click(R.id.button1_start);
        click(drinkId);
        // 4100 ms outlasts the fill animation, so the glass is full and resting when the caller
        // continues.
        idle(4100);
    }

    @Test
    public void launchOpensFullScreenMenuWithAdsAndSensor() {
        // With initialized cleared first, isReady only returns true if launching the activity
        // initialises Unity ads itself.
        ReflectionHelpers.setStaticField(UnityAds.class, "initialized", false);
        launch();
        Window window = activity.getWindow();
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Masking with the same bits checks that both flags are set while ignoring any other
        // window flags.
        assertEquals(flags, window.getAttributes().flags & flags);
        assertEquals(View.VISIBLE, visibility(R.id.menu));
        assertEquals(View.INVISIBLE, visibility(R.id.inner_layout));

        Object devices = Arrays.asList(activity.getResources().getStringArray(R.array.devices_id));
        InterstitialAd interstitial = ((AdHelper) field(activity, "adHelper")).interstitialAd;
        assertTrue(interstitial.isLoaded());
        // The interstitial and the banner must each carry every id from the devices_id array, in
        // the same order.
        assertEquals(devices, field(field(interstitial, "request"), "testDevices"));
        assertEquals(devices, field(field(view(R.id.adv_bottom), "request"), "testDevices"));
        assertTrue(UnityAds.isReady("rewardedVideo"));
        assertTrue(shadowOf(sensorManager).hasListener(activity, accelerometer));
    }

    @Test
    public void startShowsTheGridWithUnlockedDrinksUnlocked() {
        launch();
        // Written after launch but before Start, so the lock state must be read when the grid
        // opens; "1" marks a drink as unlocked.
        new PrefsHelper(activity).putValue("choose3", "1");
        click(R.id.button1_start);
        assertEquals(View.INVISIBLE, visibility(R.id.menu));
        assertEquals(View.VISIBLE, visibility(R.id.inner_layout));
        assertEquals(View.VISIBLE, visibility(R.id.choose2_lock));
        assertEquals(View.INVISIBLE, visibility(R.id.choose3_lock));
        assertEquals(View.VISIBLE, visibility(R.id.choose8_lock));
    }

    @Test
    public void interstitialShowsOnEveryOtherCallAndReloads() {
        launch();
        InterstitialAd interstitial = ((AdHelper) field(activity, "adHelper")).interstitialAd;
        // The activity's own listener is kept, and the wrapper counts each close and then
        // delegates to it. InterstitialAd.show() clears loaded, so only that delegate can load the
        // ad again.
        final AdListener reload = field(interstitial, "listener");
        final int[] shown = {0};
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                shown[0]++;
                reload.onAdClosed();
            }
        });
        // The expected counts show an ad on the first, third and fifth counted action: Start,
        // Back, then choosing drink 5. Choosing drink 4 and the second Start show none.
        click(R.id.button1_start);
        assertEquals(1, shown[0]);
        click(R.id.choose4);
        assertEquals(1, shown[0]);
        activity.onBackPressed();
        assertEquals(2, shown[0]);
        click(R.id.button1_start);
        assertEquals(2, shown[0]);
        click(R.id.choose5);
        assertEquals(3, shown[0]);
        // Still loaded after three shows, so each close was followed by a reload.
        assertTrue(interstitial.isLoaded());
    }

    @Test
    public void moreOpensTheStoreSearchOrFallsBackToTheWeb() {
        launch();
        click(R.id.button2_more);
        // On the first click nothing checks resolution, so the market search intent is simply
        // recorded.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://search?q=pub:Sample+Studio", store.getDataString());

        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/search?q=pub:Sample+Studio"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        // Now startActivity fails for any intent that nothing resolves. The market intent
        // therefore fails, and the activity falls back to the web search URL, which the browser
        // entry resolves.
        shadowOf(activity.getApplication()).checkActivities(true);
        click(R.id.button2_more);
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void choosingADrinkPoursItWithFloatingIce() {
        launch();
        click(R.id.button1_start);
        click(R.id.choose1);
        assertEquals(View.INVISIBLE, visibility(R.id.inner_layout));
        assertEquals(View.VISIBLE, visibility(R.id.water_layout));
        AnimationDrawable pour = (AnimationDrawable) ((ImageView) view(R.id.waterup)).getDrawable();
        assertEquals(2, pour.getNumberOfFrames());
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // The pour frames are scaled to the full screen width.
        assertEquals(screenWidth, ((BitmapDrawable) pour.getFrame(0)).getBitmap().getWidth());
        assertEquals(R.drawable.choose1_full,
                shadowOf(((ImageView) view(R.id.water)).getDrawable()).getCreatedFromResId());
        MediaPlayer fill = field(activity, "inSound");
        assertTrue(fill.isPlaying());
        assertEquals(DataSource.toDataSource("android.resource://" + activity.getPackageName()
                + "/" + R.raw.water_in), shadowOf(fill).getDataSource());

        ViewGroup ice = view(R.id.fruit_layout);
        // One ice layout with six children, for drink 1.
        assertEquals(6, ice.getChildCount());
        float iceX = ice.getChildAt(1).getX();
        float empty = view(R.id.waterup_layout).getY();
        idle(4100);
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        // The glass rises by (int)(heightPixels * 0.7) within one pixel; with a 470 px screen that
        // is 329 px.
        assertEquals(empty - (int) (screenHeight * 0.7), view(R.id.waterup_layout).getY(), 1);
        // The ice has drifted during the fill, so its animations run alongside the pour.
        assertNotEquals(iceX, ice.getChildAt(1).getX(), 0.5);

        AnimatorSet drift = this.<List<AnimatorSet>>field(activity, "bubbleAnimations").get(0);
        activity.onBackPressed();
        // Going back must cancel the bubble drift animations, not just hide them.
        assertFalse(drift.isStarted());
    }

    @Test
    public void watchedVideoUnlocksTheDrinkForGood() {
        launch();
        click(R.id.button1_start);
        click(R.id.choose2);
        assertEquals(View.VISIBLE, visibility(R.id.popup));
        // Closing the popup only hides it; the lock stays until a reward arrives.
        click(R.id.popup_close);
        assertEquals(View.INVISIBLE, visibility(R.id.popup));
        click(R.id.choose2);
        // UnityAds.show reports COMPLETED at once, so the reward path runs within this click.
        click(R.id.popup_img);
        assertEquals(View.INVISIBLE, visibility(R.id.popup));
        assertEquals(View.INVISIBLE, visibility(R.id.choose2_lock));

        // A second launch proves the unlock was saved rather than held in memory.
        launch();
        click(R.id.button1_start);
        assertEquals(View.INVISIBLE, visibility(R.id.choose2_lock));
        click(R.id.choose2);
        assertEquals(View.INVISIBLE, visibility(R.id.popup));
        assertEquals(View.VISIBLE, visibility(R.id.water_layout));
    }

    @Test
    public void tiltingDrinksTheGlassAndAHardShakeRefillsIt() throws Exception {
        launch();
        View glass = view(R.id.waterup_layout);
        float empty = glass.getY();
        chooseAndFill(R.id.choose4);
        float full = glass.getY();
        tilt(6, 0, 0);
        // Nine degrees per unit of x: 6 gives 54.
        assertEquals(54, glass.getRotation(), 0.01);
        MediaPlayer drinking = field(activity, "outSound");
        assertTrue(drinking.isPlaying());
        assertTrue(drinking.isLooping());
        idle(400);
        // A larger Y means the liquid layout has moved down, so it is draining.
        assertTrue(glass.getY() > full);
        assertEquals(View.INVISIBLE, visibility(R.id.shake));
        idle(5000);
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        // Only after about 5.4 s of tilt has the glass drained enough for the shake hint to show.
        assertTrue(glass.getY() >= empty + screenHeight * 0.1);
        assertEquals(View.VISIBLE, visibility(R.id.shake));

        tilt(6, 0, 0);
        // The jump from 6 to 40 between samples counts as a hard shake. Because the glass is
        // empty, the hard shake hides the hint and refills the glass to the same full position.
        tilt(40, 0, 0);
        assertEquals(View.INVISIBLE, visibility(R.id.shake));
        idle(4100);
        assertEquals(full, glass.getY(), 1);
    }

    @Test
    public void backAndPauseStopTheGame() throws Exception {
        launch();
        View glass = view(R.id.waterup_layout);
        float empty = glass.getY();
        chooseAndFill(R.id.choose4);
        tilt(6, 0, 0);
        idle(400);
        controller.pause();
        // Pausing releases the drinking player and clears the field, and it unregisters the
        // sensor; resuming registers it again.
        assertNull(field(activity, "outSound"));
        assertFalse(shadowOf(sensorManager).hasListener(activity));
        controller.resume();
        assertTrue(shadowOf(sensorManager).hasListener(activity, accelerometer));

        activity.onBackPressed();
        assertEquals(View.VISIBLE, visibility(R.id.menu));
        assertEquals(View.INVISIBLE, visibility(R.id.water_layout));
        // Going back resets the glass to empty at once, and a further second of frames moves it no
        // more, so no animation is left running.
        assertEquals(empty, glass.getY(), 0);
        idle(1000);
        assertEquals(empty, glass.getY(), 0);
        // The first back returns to the menu; only a back from the menu finishes the activity.
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyLockedDrinksOpenThePopup() {
        launch();
        click(R.id.button1_start);
        // Drinks are ids choose1 to choose8. By default only 2, 3 and 8 are locked, and each of
        // these opens the popup instead of pouring.
        for (int drink = 1; drink <= 8; drink++) {
            click(activity.getResources().getIdentifier("choose" + drink, "id", activity.getPackageName()));
            boolean locked = drink == 2 || drink == 3 || drink == 8;
            assertEquals(locked ? View.VISIBLE : View.INVISIBLE, visibility(R.id.popup));
            assertEquals(locked ? View.INVISIBLE : View.VISIBLE, visibility(R.id.water_layout));
            activity.onBackPressed();
            click(R.id.button1_start);
        }
        // Once the pref is set, drink 8 pours at once, and like drink 1 it has six ice children.
        new PrefsHelper(activity).putValue("choose8", "1");
        click(R.id.choose8);
        assertEquals(View.VISIBLE, visibility(R.id.water_layout));
        assertEquals(6, ((ViewGroup) view(R.id.fruit_layout)).getChildCount());
    }

    @Test
    public void noRewardUnlessTheVideoIsReadyAndWatchedToTheEnd() {
        launch();
        click(R.id.button1_start);
        click(R.id.choose8);
        RewardedAdManager rewards = field(activity, "rewardedAdManager");
        // A SKIPPED finish must not unlock anything.
        rewards.onUnityAdsFinish("rewardedVideo", UnityAds.FinishState.SKIPPED);
        assertEquals(View.VISIBLE, visibility(R.id.choose8_lock));

        // Clearing initialized makes isReady false, so tapping the video shows the notdownload
        // toast and saves nothing for choose8.
        ReflectionHelpers.setStaticField(UnityAds.class, "initialized", false);
        click(R.id.popup_img);
        assertEquals(activity.getString(R.string.notdownload), ShadowToast.getTextOfLatestToast());
        assertEquals("", new PrefsHelper(activity).getValue("choose8"));
    }

    @Test
    public void tiltAtOrUnderFiveDrinksNothingAndPausesTheSound() throws Exception {
        launch();
        View glass = view(R.id.waterup_layout);
        chooseAndFill(R.id.choose4);
        float full = glass.getY();
        // A tilt of 5 is at or under the threshold, so the glass does not move at all.
        tilt(5, 0, 0);
        idle(1000);
        assertEquals(full, glass.getY(), 0);

        tilt(6, 0, 0);
        MediaPlayer drinking = field(activity, "outSound");
        idle(400);
        // Tilting back stops both the sound and the drain, and the glass holds its level
        // afterwards.
        tilt(-5, 0, 0);
        assertFalse(drinking.isPlaying());
        idle(400);
        float stopped = glass.getY();
        assertTrue(stopped > full);
        idle(1000);
        assertEquals(stopped, glass.getY(), 0);
    }

    @Test
    public void glassTurnsNineDegreesPerUnitUpToFiftyFour() throws Exception {
        launch();
        click(R.id.button1_start);
        click(R.id.choose4);
        tilt(-3, 0, 0);
        // Negative tilts turn the glass the other way: -3 gives -27.
        assertEquals(-27, view(R.id.waterup_layout).getRotation(), 0.01);
        tilt(9, 0, 0);
        // 9 would give 81, so the 54-degree limit is reached at 6 and held beyond it.
        assertEquals(54, view(R.id.waterup_layout).getRotation(), 0.01);
    }

    @Test
    public void hardShakeBeforeTheGlassIsEmptyDoesNotRefill() throws Exception {
        launch();
        chooseAndFill(R.id.choose4);
        tilt(0, 0, 0);
        // A jump large enough to count as a shake still must not start the refill while the glass
        // is full.
        tilt(0, 30, 10);
        assertFalse(((ObjectAnimator) field(activity, "fillAnimator")).isStarted());
    }
}
