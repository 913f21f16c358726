/*
 * Runs MainActivity under Robolectric to check its menus, riding, scoring, sounds, lifecycle and
 * ads. Before each test, launch gives the host an accelerometer and makes every sound last 2000
 * ms. Helpers click views, advance the paused main looper by exact times and send accelerometer
 * readings. Tests then read state fields, view visibility, the score text, and the sound lists
 * reached through reflection. ride chains the two slides (start, then a track pick) and waits 2000
 * ms after each, so the ride screen is showing when it returns.
 */
package com.mireza.motobike2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.wazzapps.sdk.WazzAdvertising;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Kept so that tests can drive the lifecycle later, such as pause, resume and destroy.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	/**
	 * The same SensorManager the activity registers with, so its shadow can deliver readings and
	 * report whether the activity still listens.
	 */
	private SensorManager sensors;

	/** The host's part: a phone with an accelerometer, and sounds of two seconds each. */
	@Before
	public void launch() {
		// Each player reports a 2000 ms duration and no preparation delay, so a sound ends exactly
		// 2000 ms of looper time after it starts.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Added before the activity is built, so that its registration at setup and
		// getDefaultSensor in tilt both find the sensor.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Runs tasks already due without moving the clock.
		run(0);
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private void run(long ms) {
		// Moves the looper clock forward by ms and runs only the tasks due within that span, which
		// makes slide timing and score ticks exact.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void click(int id) {
		view(id).performClick();
	}

	private void tilt(float x, float z) {
		// Only x and z vary in these tests; y and the timestamp stay 0.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] {x, 0, z}).setTimestamp(0).build());
	}

	private MediaPlayer sound(String list, int screen) {
		// list names a MediaPlayer list field; the index follows track order, so go1 is 0 and go2
		// is 1.
		List<MediaPlayer> players = ReflectionHelpers.getField(activity, list);
		return players.get(screen);
	}

	private long score() {
		String text = ((TextView) view(R.id.score)).getText().toString();
		// The text must read "<number> m"; for example, "24 m" loses its last two characters and
		// parses to 24.
		assertTrue(text, text.endsWith(" m"));
		return Long.parseLong(text.substring(0, text.length() - 2));
	}

	private void toList() {
		click(R.id.start_but);
		// 2000 ms lets the slide finish, so menuState moves from 1 to 2.
		run(2000);
	}

	private void ride(int track) {
		toList();
		click(track);
		run(2000);
	}

	@Test
	public void launchShowsMainMenu() {
		assertEquals(View.VISIBLE, view(R.id.mainMenu).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.menuL).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.ride).getVisibility());
		assertEquals("0 m", ((TextView) view(R.id.score)).getText().toString());
		assertTrue(((View) view(R.id.mainMenu).getParent()).getKeepScreenOn());
		assertNull(activity.getSupportActionBar());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(shadowOf(sensors).hasListener(activity));
	}

	@Test
	public void startSlidesToTrackList() {
		click(R.id.start_but);
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(activity, "clickSnd")).isPlaying());
		assertEquals(1, activity.menuState);
		run(2000);
		assertEquals(2, activity.menuState);
		assertEquals(View.INVISIBLE, view(R.id.mainMenu).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.menuL).getVisibility());
	}

	@Test
	public void pickedTrackIdlesBehindItsBackground() {
		toList();
		click(R.id.go2);
		assertEquals(1, activity.state);
		assertEquals(3, activity.menuState);
		assertTrue(sound("idle", 1).isPlaying());
		assertTrue(sound("idle", 1).isLooping());
		assertEquals(R.drawable.bg2, shadowOf(((ImageView) view(R.id.ibg)).getDrawable()).getCreatedFromResId());
		run(2000);
		assertEquals(View.INVISIBLE, view(R.id.menuL).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.ride).getVisibility());
		assertEquals(0, score());
	}

	@Test
	public void throttleGainsSixAndReleaseIdlesAfterTheTracksDownLength() {
		ride(R.id.go2);
		// x = -5 with z = 9 counts as throttle; throttleRules shows that -3 does not.
		tilt(-5, 9);
		assertTrue(sound("go", 1).isPlaying());
		assertFalse(sound("idle", 1).isPlaying());
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(3000, shadowOf(vibrator).getMilliseconds());
		long before = score();
		run(1024);
		// A gain of 24 m in 1024 ms fits the name's six per step if four steps fall in that span.
		assertEquals(before + 24, score());

		tilt(0, 9);
		assertFalse(sound("go", 1).isPlaying());
		assertTrue(sound("down", 1).isPlaying());
		before = score();
		run(1024);
		// Coasting after release adds 12 m in the same span, half the throttle rate.
		assertEquals(before + 12, score());
		// The clock now stands 3899 ms after release; idle starts only at 3900.
		run(3899 - 1024);
		assertFalse(sound("idle", 1).isPlaying());
		run(1);
		assertTrue(sound("idle", 1).isPlaying());
		before = score();
		run(1024);
		// Once idling, the score stays where it is.
		assertEquals(before, score());
	}

	@Test
	public void throttleRules() {
		tilt(-5, 9);
		assertFalse("ignored before a track is picked", sound("go", 0).isPlaying());
		ride(R.id.go1);
		tilt(-3, 9);
		assertFalse("-3 is not throttle", sound("go", 0).isPlaying());
		tilt(-5, -9);
		// Face down, with z negative, x is mirrored, so -5 reads as 25 and 25 reads as -5.
		assertFalse("face down, -5 mirrors to 25", sound("go", 0).isPlaying());
		tilt(25, -9);
		assertTrue("face down, 25 mirrors to -5", sound("go", 0).isPlaying());
		// The go sound's 2000 ms runs out while throttle is still held, so down plays next.
		run(2000);
		assertFalse(sound("go", 0).isPlaying());
		assertTrue("go ended under throttle: down", sound("down", 0).isPlaying());

		ReflectionHelpers.setField(activity, "scoreMeters", 999999999L);
		tilt(-5, 9);
		run(1024);
		// 999999999 + 6 = 1000000005 checks that the score keeps counting past nine digits.
		assertEquals(1000000005L, score());
	}

	@Test
	public void menusAndBackNavigate() {
		ride(R.id.go1);
		// menu1 goes from the ride straight back to the track list, with no wait.
		click(R.id.menu1);
		assertEquals(2, activity.menuState);
		assertEquals(0, activity.state);
		assertFalse(sound("idle", 0).isPlaying());
		assertEquals(View.INVISIBLE, view(R.id.ride).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.menuL).getVisibility());
		click(R.id.menu0);
		run(2000);
		assertEquals(0, activity.menuState);
		assertEquals(View.VISIBLE, view(R.id.mainMenu).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.menuL).getVisibility());

		ride(R.id.go3);
		// Back goes from ride to list, from list to the main menu after the slide, and from the
		// main menu ends the activity.
		activity.onBackPressed();
		assertEquals(2, activity.menuState);
		assertEquals(0, activity.state);
		assertEquals(View.INVISIBLE, view(R.id.ride).getVisibility());
		activity.onBackPressed();
		run(2000);
		assertEquals(0, activity.menuState);
		assertEquals(View.VISIBLE, view(R.id.mainMenu).getVisibility());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backIsIgnoredWhileAnimatingAndASecondPickResets() {
		click(R.id.start_but);
		// While the first slide runs (menuState 1), back does nothing.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		run(2000);
		assertEquals(2, activity.menuState);

		click(R.id.go1);
		// A second pick during the first pick's slide resets state to 0, and no idle sound plays.
		click(R.id.go2);
		assertEquals(0, activity.state);
		assertEquals(3, activity.menuState);
		assertFalse(sound("idle", 0).isPlaying());
		assertFalse(sound("idle", 1).isPlaying());
	}

	@Test
	public void pauseAndResumeStopSoundAndSensorAndDestroyReleasesThem() {
		ride(R.id.go1);
		tilt(-5, 9);
		run(1024);
		// Pausing stops the sound, resets state and score to 0 and unregisters the sensor; after
		// resume, state is still 0, so a throttle reading does nothing.
		controller.pause();
		assertFalse(sound("go", 0).isPlaying());
		assertEquals(0, activity.state);
		assertEquals(0, score());
		assertFalse(shadowOf(sensors).hasListener(activity));
		controller.resume();
		assertTrue(shadowOf(sensors).hasListener(activity));
		tilt(-5, 9);
		assertFalse(sound("go", 0).isPlaying());
		assertEquals(0, score());

		MediaPlayer click = ReflectionHelpers.getField(activity, "clickSnd");
		// Destroy releases each player to END and removes the pending scoreTick.
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound("down", 2)).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(click).getState());
		assertFalse(activity.scoreHandler.hasCallbacks(activity.scoreTick));
	}

	@Test
	public void everySecondMenuChangeShowsAnAdWazzFirst() {
		// With the activity's own listener in place, closing the interstitial loads the next one.
		activity.interstitial.show();
		assertTrue("a closed interstitial loads the next", activity.interstitial.isLoaded());
		final int[] shown = {0};
		// Swapped for a subclass that only counts shows; loadAd(null) marks it as loaded.
		activity.interstitial = new InterstitialAd(activity) {
			@Override
			public void show() {
				shown[0]++;
			}
		};
		activity.interstitial.loadAd(null);
		WazzAdvertising wazz = ReflectionHelpers.getField(activity, "wazzAdvertising");

		toList();
		// Menu changes are counted from 0: even calls show an ad, Wazz first if ready, otherwise
		// the interstitial.
		assertFalse("call 0 shows the ready Wazz ad", wazz.isAdReady());
		assertEquals(0, shown[0]);
		click(R.id.menu0);
		run(2000);
		assertEquals("call 1 shows none", 0, shown[0]);
		toList();
		assertEquals("call 2 falls back to the interstitial", 1, shown[0]);
		click(R.id.menu0);
		assertEquals("call 3 shows none", 1, shown[0]);
	}
}
