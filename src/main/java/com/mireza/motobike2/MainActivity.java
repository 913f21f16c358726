/*
 * Runs a tilt-controlled motorbike sound toy with a running distance score. The fragment builds a
 * main menu, a three-bike list and a ride view, and moves between them with staggered animations
 * while it tracks menuState. Picking a bike sets screen, which indexes the three parallel go, idle
 * and down player lists and downLen. During a ride, accelerometer readings switch between the go
 * and down sounds and set scoreadd, and scoreTick adds scoreadd to the score every 256 ms. reset
 * and restart share the players, the pending idle switch and the score, and onPause, onResume and
 * the back button all go through reset.
 */
package com.mireza.motobike2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nineoldandroids.animation.Animator;

import java.util.ArrayList;

import org.wazzapps.sdk.WazzAdvertising;
import org.wazzapps.sdk.WazzTrackedActivity;

public class MainActivity extends AppCompatActivity  implements SensorEventListener,
WazzTrackedActivity{
	
	/**
	 * 0 ignores the accelerometer; restart sets 1 so onSensorChanged starts driving the sounds,
	 * and reset sets it back to 0.
	 */
	public int state = 0;
	/**
	 * Index 0 to 2 into go, idle, down, downLen and the fragment's background array, so all of
	 * them must keep the same length.
	 */
	public int screen = 0;
	/**
	 * 0 is the main menu, 1 is mid-animation, 2 is the bike list and 3 is the ride view;
	 * onBackPressed ignores the back key in state 1.
	 */
	public int menuState = 0;
	/**
	 * 999 marks it as not yet captured; the first accelerometer reading after a reset or restart
	 * copies ax into it.
	 */
	double startacc = 0;
	private SensorManager sensorManager;
	private ArrayList<MediaPlayer> go;
	private ArrayList<MediaPlayer> idle;
	private ArrayList<MediaPlayer> down;
	private ArrayList<Integer> downLen;
	private MediaPlayer clickSnd = null;
	
	private long scoreMeters = 0;
	/**
	 * Metres added on each 256 ms tick: 6 while go plays, 3 while down plays, 0 once idle takes
	 * over; at 6 the score grows by about 23 m per second.
	 */
	private long scoreadd = 0;
	
	private TextView score;
	
	private PlaceholderFragment fragment = null;
	private WazzAdvertising wazzAdvertising;
	
	
	/**
	 * Counts calls to showAd; only even counts (first, third, fifth call) try to show an ad.
	 */
	private int showAdCalls=0;
	public InterstitialAd interstitial;
	
	@Override
	public String getActivityName() {
		return "MainActivity";
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	
	final Handler idleHandler = new Handler();
	/**
	 * Runs after the down sound for the current bike has had downLen milliseconds, and loops idle
	 * from the start unless idle is already playing.
	 */
	Runnable switchToIdle = new Runnable() {
		@Override
		public void run() {
			if (!idle.get(screen).isPlaying()){
				idle.get(screen).seekTo(0);
				idle.get(screen).setLooping(true);
				idle.get(screen).start();
				scoreadd = 0;		
			}
			
			
		}
	};
	
	final Handler scoreHandler = new Handler();
	Runnable scoreTick = new Runnable() {
		@Override
		public void run() {
			// The cap is checked before adding, so the score can pass 1,000,000,000 by one
			// increment and then stops growing.
			if (scoreMeters<1000000000) scoreMeters+=scoreadd;
			if (score!= null)score.setText(String.valueOf(scoreMeters) + " m");
			// Reposts itself, so it runs from onCreate until onDestroy removes it; reset only zeroes
			// scoreadd and scoreMeters, it does not stop it.
			scoreHandler.postDelayed(scoreTick,256);
		}
	};
    double ax,ay,az;   // these are the acceleration in x,y and z axis

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (state>0 && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
			ax=event.values[0];
			ay=event.values[1];
			az=event.values[2];
			
			// Captures the first reading after a reset, while startacc still holds the 999 marker.
			if (startacc == 999.0) startacc = ax; 
			
			// With the device face down the x reading is mirrored around 10, so ax 25 becomes -5
			// and counts as throttle while ax 5 becomes 15 and does not.
			if (az<0){
				ax = 20.0 - ax;
			}
			
			// Past -3 counts as throttle: the pending switch to idle is cancelled and, if go is
			// not already playing, idle and down are paused, go starts from the beginning and the
			// device vibrates for 3 seconds. Any exception from the vibrator is swallowed so the
			// sound still plays.
			if (ax<-3){
				idleHandler.removeCallbacks(switchToIdle);
			
				if (!go.get(screen).isPlaying()){
				
					if (idle.get(screen).isPlaying()) 
						idle.get(screen).pause();
					if  (down.get(screen).isPlaying()) 
						down.get(screen).pause();
					go.get(screen).seekTo(0);
					go.get(screen).start();
					scoreadd = 6;
					try {
	
						Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						v.vibrate(3000);
					} catch (Exception e) {
					}			
				
	
				}
			}else{
			
				// Off throttle: go stops, and if neither idle nor down is running, down starts and
				// idle is scheduled to follow after this bike's downLen milliseconds. Because idle
				// loops, later readings leave it alone until throttle is applied again.
				if (go.get(screen).isPlaying()) 
					go.get(screen).pause();
				
				if (!idle.get(screen).isPlaying() && !down.get(screen).isPlaying()){
					idleHandler.removeCallbacks(switchToIdle);
					idleHandler.postDelayed(switchToIdle, downLen.get(screen));
					down.get(screen).seekTo(0);
					down.get(screen).start();
					scoreadd = 3;
				}
			}
		}
	}
	
	@Override  
	protected void onCreate(Bundle savedInstanceState) {  
		// The title feature has to be requested before setContentView, so these calls come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
		WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// After a recreation the fragment manager restores the fragment itself, so adding one here
		// only on a fresh start avoids a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
		
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("AD_UNIT_ID_PLACEHOLDER");
		final AdRequest adRequest = new AdRequest.Builder().addTestDevice("TEST_DEVICE_ID_PLACEHOLDER").build();
		interstitial.loadAd(adRequest);
		// Loads a fresh interstitial each time one closes, so a later showAd call can find one
		// ready.
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				interstitial.loadAd(adRequest);
			
			}
		});
		
		wazzAdvertising = new WazzAdvertising(this);
		wazzAdvertising.loadAd();
		
		
		// Starts the self-reposting score tick, which onDestroy cancels.
		scoreHandler.post(scoreTick);
		
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);		
				
		downLen = new ArrayList<Integer>();
		// Wait in milliseconds before idle replaces down for bikes 0, 1 and 2; for bike 1 idle
		// starts 3900 ms after down.
		downLen.add(1800);
		downLen.add(3900);
		downLen.add(2300);
		
		go = new ArrayList<MediaPlayer>();
		go.add(MediaPlayer.create(this, R.raw.go1));
		go.add(MediaPlayer.create(this, R.raw.go2));
		go.add(MediaPlayer.create(this, R.raw.go3));
	
		idle = new ArrayList<MediaPlayer>();
		idle.add(MediaPlayer.create(this, R.raw.idle1));
		idle.add(MediaPlayer.create(this, R.raw.idle2));
		idle.add(MediaPlayer.create(this, R.raw.idle3));

		down = new ArrayList<MediaPlayer>();
		down.add(MediaPlayer.create(this, R.raw.down1));
		down.add(MediaPlayer.create(this, R.raw.down2));
		down.add(MediaPlayer.create(this, R.raw.down3));
		
		// When go finishes on its own, down follows and the score rate drops to 3; ii is copied so
		// each listener keeps its own bike index.
		for (int i=0;i<down.size();i++){
			
			final int ii = i;
			go.get(i).setOnCompletionListener(new MediaPlayer.OnCompletionListener() {                      
				@Override                                                                                       
				public void onCompletion(MediaPlayer mp) {
				    if (!down.get(ii).isPlaying()){
				    	down.get(ii).seekTo(0);
						down.get(ii).start();
						scoreadd = 3;				    	
				    }
				}                                                                                               
			});
		}
		
	}
	
	@Override  
	public void onPause(){
		// reset writes to score, so it relies on the fragment having already set score in
		// onCreateView.
		reset();
		sensorManager.unregisterListener(this);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		reset();
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// The tick is removed before the players are released so it cannot run again against a
		// finished activity.
		scoreHandler.removeCallbacks(scoreTick);
		for (int i=0;i<down.size();i++){
			go.get(i).release();
			idle.get(i).release();
			down.get(i).release();
		}
		if (clickSnd != null) clickSnd.release();
		super.onDestroy();
	}
	
	@Override  
	public void onBackPressed() {		
		// Back from the list returns to the main menu, back from a ride stops it and returns to
		// the list, and both can show an ad; in state 1 the key does nothing.
		switch (menuState) {
  		case 0:
  			super.onBackPressed();		
  			break;
  			
  		case 2:
			if (fragment != null){
				fragment.playClick();
				fragment.hideList();
				showAd();
			}
  			break;
  		
  		case 3:
			if (fragment != null){
				fragment.playClick();
				findViewById(R.id.ride).clearAnimation();			
				findViewById(R.id.ride).setVisibility(View.INVISIBLE);
				reset();
				fragment.showList();
				showAd();
			}		
  			break;
  		}			
	}
	
	/**
	 * Pauses every player, cancels the pending idle switch, returns to state 0 so sensor input is
	 * ignored, and zeroes the score and its rate.
	 */
	private void reset(){
		for (int i=0;i<idle.size();i++){
			if (idle.get(i).isPlaying()) idle.get(i).pause();
			if (go.get(i).isPlaying()) go.get(i).pause();
			if (down.get(i).isPlaying()) down.get(i).pause();
		}
		idleHandler.removeCallbacks(switchToIdle);
		startacc = 999;
		this.state = 0;
		scoreadd = 0;
		scoreMeters = 0;
		score.setText("0 m");
	}
	
	private void showAd(){
		// Prefers the second ad SDK when it has an ad ready, and only otherwise falls back to a
		// loaded interstitial.
		if (showAdCalls%2==0){
			if (wazzAdvertising.isAdReady())
				wazzAdvertising.showAd();
			else
			if (interstitial != null && interstitial.isLoaded()) {
				interstitial.show();
			}
		
		}
		showAdCalls+=1;
	}
	
	/**
	 * Builds the menus and ride view and keeps the activity's score view, click sound and fragment
	 * pointing at itself.
	 */
	public static class PlaceholderFragment extends Fragment {  
		/**
		 * Set in onCreateView and used by every handler to reach the activity's players, score and
		 * menuState.
		 */
		private MainActivity ga = null;
		
		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container,
					false);
			ga = (MainActivity)getActivity();
			// Lets onBackPressed in the activity call playClick, hideList and showList.
			ga.fragment = this;
			rootView.setKeepScreenOn(true);
			
			 AdView adV = rootView.findViewById(R.id.adV);
			 final AdRequest adRequest = new AdRequest.Builder()
			 	.addTestDevice("TEST_DEVICE_ID_PLACEHOLDER")
			 	.build();   
			 adV.loadAd(adRequest);
			 
			 final int[] bgs = {R.drawable.bg1,R.drawable.bg2,R.drawable.bg3};
			 final RelativeLayout ride = rootView.findViewById(R.id.ride);
			 final ImageView bg = rootView.findViewById(R.id.ibg);
			 ride.setVisibility(View.INVISIBLE);
			 
			 // The activity's reset and restart write to this view, so it has to be set before
			 // either one runs.
			 ga.score = rootView.findViewById(R.id.score);
			 ga.score.setText("0 m");
			 
			 ga.clickSnd = MediaPlayer.create(ga, R.raw.click_s);
			 
			 // Posted so it runs after the view is attached; it only changes anything if menuState
			 // is no longer 0 by then.
			 new Handler().post(new Runnable() {
				
				@Override
				public void run() {
					showMenu();					
				}
			});
			 
			 ImageView go1 = rootView.findViewById(R.id.go1);
			 go1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 // Each bike button picks its index, shows that bike's background, starts or
					 // resets the ride through restart, and then animates to the ride view.
					 ga.screen = 0;
					 bg.setImageResource(bgs[ga.screen]);
					 restart();
					 showRide();					
				}
			});
			 
			 ImageView go2 = rootView.findViewById(R.id.go2);
			 go2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ga.screen = 1;
					bg.setImageResource(bgs[ga.screen]);
					restart();
					showRide();					
				}
			});
			 
			 ImageView go3 = rootView.findViewById(R.id.go3);
			 go3.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ga.screen = 2;
					bg.setImageResource(bgs[ga.screen]);
					restart();
					showRide();					
				}
			});
			 
			 rootView.findViewById(R.id.menu1).setOnClickListener(new OnClickListener() {
					
				@Override
				public void onClick(View v) {
					  playClick();
					  ride.clearAnimation();			
					  ride.setVisibility(View.INVISIBLE);
					  ga.reset();
					  showList();
					  ga.showAd();
				}
			});
			 rootView.findViewById(R.id.menu0).setOnClickListener(new OnClickListener() {
					
				@Override
				public void onClick(View v) {
					playClick();
					hideList();	
					ga.showAd();
				}
			});
				 
			 rootView.findViewById(R.id.start_but).setOnClickListener(new OnClickListener() {
					
				@Override
				public void onClick(View v) {
					playClick();
					hideMenu();
					ga.showAd();
				}
			});
			return rootView;
		}
		
		/**
		 * Pausing and rewinding first makes a quick second tap restart the click rather than be
		 * lost.
		 */
		private void playClick(){
			 if (ga.clickSnd != null){
				 if (ga.clickSnd.isPlaying()) ga.clickSnd.pause();
				 ga.clickSnd.seekTo(0);
				 ga.clickSnd.start();
			 }
		}
		
		
		private void showRide(){
			 // The guard keeps a second tap during a ride from replaying the animations and the
			 // ad.
			 if (ga.menuState != 3){
				 ga.menuState = 3;
				 playClick();	
				 ga.showAd();

				 YoYo.with(Techniques.FadeOut)
				.duration(500)
				.playOn(ga.findViewById(R.id.menu0));
			 
				// The three bike icons zoom out 300 ms apart; only the last one's end listener
				// hides the list and fades the ride view in, about 1.1 s after the tap.
				YoYo.with(Techniques.ZoomOut)
				.duration(500)
				.playOn(ga.findViewById(R.id.go1));
			 
				YoYo.with(Techniques.ZoomOut)
				.delay(300)
				.duration(500)
				.playOn(ga.findViewById(R.id.go2));
			 
				YoYo.with(Techniques.ZoomOut)
				.delay(600)
				.duration(500)
				.withListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) { }
					
					@Override
					public void onAnimationRepeat(Animator animation) { }
					
					@Override
					public void onAnimationEnd(Animator animation) {
						ga.findViewById(R.id.menuL).setVisibility(View.INVISIBLE);
						ga.findViewById(R.id.go1).clearAnimation();	
						ga.findViewById(R.id.go2).clearAnimation();
						ga.findViewById(R.id.go3).clearAnimation();
						ga.findViewById(R.id.ride).setVisibility(View.VISIBLE);
						YoYo.with(Techniques.FadeIn)
						.duration(500)
						.playOn(ga.findViewById(R.id.ride));  
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {	}
				})
				.playOn(ga.findViewById(R.id.go3));
			 }
		}
		
		private void hideList(){
			 // Runs only from the list; menuState 1 blocks repeat taps until showMenu sets 0 at
			 // the end of the last fade.
			 if (ga.menuState == 2){
				 ga.menuState = 1;
			
				YoYo.with(Techniques.FadeOutLeft)
				.duration(500)
				.playOn(ga.findViewById(R.id.go1));
			 
				YoYo.with(Techniques.FadeOutLeft)
				.delay(300)
				.duration(500)
				.playOn(ga.findViewById(R.id.go2));
			 
				YoYo.with(Techniques.FadeOutLeft)
				.delay(600)
				.duration(500)
				.withListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {	}
					
					@Override
					public void onAnimationRepeat(Animator animation) {	}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						ga.findViewById(R.id.menuL).setVisibility(View.INVISIBLE);
						ga.findViewById(R.id.go1).clearAnimation();	
						ga.findViewById(R.id.go2).clearAnimation();
						ga.findViewById(R.id.go3).clearAnimation();
						showMenu();	
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {	}
				})
				.playOn(ga.findViewById(R.id.go3));
			 }
			
		}
		
		private void showList(){
			 // Runs from the main menu's end animation, back from a ride and the menu1 button, and
			 // sets menuState 2 at once.
			 if (ga.menuState != 2){
				 ga.menuState = 2;
				 ga.findViewById(R.id.menuL).setVisibility(View.VISIBLE);
				
				 YoYo.with(Techniques.FadeIn)
				.duration(500)
				.playOn(ga.findViewById(R.id.menu0));
			 
				YoYo.with(Techniques.FadeInRight)
				.duration(500)
				.playOn(ga.findViewById(R.id.go1));
			 
				YoYo.with(Techniques.FadeInRight)
				.duration(500)
				.playOn(ga.findViewById(R.id.go2));
			  					
				YoYo.with(Techniques.FadeInRight)
				.duration(500)
				.playOn(ga.findViewById(R.id.go3));
			 }
		}
		
		private void hideMenu(){
			 // Runs only from the main menu; after the staggered fades the main menu is hidden and
			 // the bike list is shown.
			 if (ga.menuState == 0){
				 ga.menuState = 1;
			
				YoYo.with(Techniques.FadeOutLeft)
				.duration(500)
				.playOn(ga.findViewById(R.id.logo));
			 
				YoYo.with(Techniques.FadeOutLeft)
				.delay(300)
				.duration(500)
				.playOn(ga.findViewById(R.id.splash));
			 
				YoYo.with(Techniques.FadeOutLeft)
				.delay(600)
				.duration(500)
				.withListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {	}
					
					@Override
					public void onAnimationRepeat(Animator animation) {	}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						ga.findViewById(R.id.mainMenu).setVisibility(View.INVISIBLE);
						ga.findViewById(R.id.logo).clearAnimation();	
						ga.findViewById(R.id.splash).clearAnimation();
						ga.findViewById(R.id.start_but).clearAnimation();
						showList();	
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {	}
				})
				.playOn(ga.findViewById(R.id.start_but));
			 }
			
		}
		
		private void showMenu(){
			 if (ga.menuState != 0){
				 ga.menuState = 0;
				 ga.findViewById(R.id.mainMenu).setVisibility(View.VISIBLE);
				
				YoYo.with(Techniques.FadeInRight)
				.duration(500)
				.playOn(ga.findViewById(R.id.splash));
			 
				YoYo.with(Techniques.FadeInRight)
				.duration(500)
				.playOn(ga.findViewById(R.id.logo));
			 
				YoYo.with(Techniques.FadeInRight)
				.duration(500)
				.playOn(ga.findViewById(R.id.start_but));								 
			 }
		}
		
		private void restart(){
			// From state 0 this starts a ride: it stops everything, zeroes the score and loops the
			// chosen bike's idle sound. If a ride is already running it calls reset, which puts
			// state back to 0.
			if (ga.state == 0){	
				ga.state = 1;
				for (int i=0;i<ga.idle.size();i++){
					if (ga.idle.get(i).isPlaying()) ga.idle.get(i).pause();
					if (ga.go.get(i).isPlaying()) ga.go.get(i).pause();
					if (ga.down.get(i).isPlaying()) ga.down.get(i).pause();
				}
				ga.idleHandler.removeCallbacks(ga.switchToIdle);
				ga.startacc = 999;
				ga.scoreMeters = 0;
				ga.score.setText(String.valueOf(ga.scoreMeters) + " m");
				ga.idle.get(ga.screen).seekTo(0);
				ga.idle.get(ga.screen).setLooping(true);
				ga.idle.get(ga.screen).start();
			}else ga.reset();
		}
	}
}
