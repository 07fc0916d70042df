/*
 * Plays randomly chosen audio clips from the app's assets on several overlapping players for a
 * countdown period, while the background colour slowly pulses. onCreate calls init to open every
 * clip and build a fixed pool of players, then wires the controls and restores saved settings. The
 * on/off toggle calls startAll, which hands the first N players to voiceStart; each player's
 * completion calls voiceStart again, so every voice keeps chaining new clips while running is
 * true. A CountDownTimer updates the display through tickTock and ends the session through
 * windDown. running, timeRemaining, recentPlays and startTimer are shared by the UI callbacks and
 * the delayed restart task.
 */
package com.dorletor.soap;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements MediaPlayer.OnCompletionListener {

	/**
	 * Progress runs from 0 to maxVoices - 1 and means one more voice than its value, so progress 2
	 * plays three voices.
	 */
	SeekBar numVoicesChooser;
	RadioGroup nastyChooser, stereoChooser;
	RadioButton edgy, soothing, fullRange, stereo, mono;
	TextView countdown; // countdown TexView

	final static private String TAG = "Soap";

	// timer duration and settings
	final private static Integer startingTimerTime = 1000 * 300; // time is
																	// in
																	// ms
	final static private Integer maxVoices = 5; // maximum of Concurrent
													// audio threads

	// all clips: set number, clip number, nastiness, specificity
	final private static Integer[][] inOut = {
			{ 1, 1, 3, 3 }, { 1, 2, 3, 3 }, { 1, 3, 3, 3 }, { 1, 4, 4, 4 },
			{ 1, 5, 3, 2 }, { 1, 6, 2, 1 }, { 1, 7, 2, 1 }, { 1, 8, 2, 5 },
			{ 1, 9, 2, 2 }, { 1, 10, 3, 2 }, { 1, 11, 3, 3 }, { 1, 12, 3, 4 },
			{ 1, 13, 2, 2 }, { 1, 14, 3, 2 }, { 1, 15, 2, 3 }, { 1, 16, 3, 3 },
			{ 1, 17, 2, 3 }, { 1, 18, 3, 2 }, { 1, 19, 3, 2 }, { 1, 20, 2, 2 },
			{ 1, 21, 2, 1 }, { 1, 22, 2, 2 }, { 1, 23, 2, 3 }, { 1, 24, 3, 4 },
			{ 1, 25, 4, 4 }, { 1, 26, 3, 3 }, { 1, 27, 3, 3 }, { 1, 28, 3, 4 },
			{ 1, 30, 5, 4 }, { 1, 31, 3, 3 }, { 1, 32, 3, 3 }, { 1, 33, 3, 2 },
			{ 1, 34, 4, 5 }, { 1, 35, 4, 3 }, { 1, 36, 3, 4 }, { 1, 37, 4, 3 },
			{ 1, 38, 4, 3 }, { 1, 39, 3, 3 }, { 1, 40, 3, 2 }, { 1, 41, 3, 4 },
			{ 1, 42, 2, 2 }, { 1, 43, 3, 3 }, { 1, 44, 2, 3 }, { 1, 46, 2, 3 },
			{ 1, 47, 2, 4 }, { 1, 48, 2, 4 }, { 1, 49, 4, 3 }, { 1, 50, 3, 3 },
			{ 1, 51, 4, 3 }, { 1, 52, 4, 4 }, { 1, 53, 3, 3 }, { 2, 1, 3, 2 },
			{ 2, 2, 2, 2 }, { 2, 3, 3, 2 }, { 2, 4, 3, 1 }, { 2, 5, 4, 5 },
			{ 2, 6, 4, 4 }, { 2, 7, 4, 2 }, { 2, 8, 3, 2 }, { 2, 9, 4, 2 },
			{ 2, 10, 4, 3 }, { 2, 11, 4, 5 }, { 2, 12, 4, 2 }, { 2, 13, 3, 4 },
			{ 2, 14, 3, 2 }, { 2, 15, 2, 5 }, { 2, 16, 2, 5 }, { 2, 18, 3, 3 },
			{ 2, 19, 3, 2 }, { 2, 20, 2, 4 }, { 2, 21, 3, 2 }, { 2, 22, 3, 4 },
			{ 2, 23, 3, 3 }, { 2, 24, 2, 1 }, { 2, 25, 2, 1 }, { 2, 26, 4, 4 },
			{ 2, 27, 4, 4 }, { 2, 28, 3, 2 }, { 2, 29, 2, 3 }, { 2, 31, 4, 4 },
			{ 2, 32, 4, 2 }, { 2, 33, 3, 2 }, { 2, 34, 3, 2 }, { 2, 35, 3, 3 },
			{ 2, 36, 3, 3 }, { 2, 37, 3, 3 }, { 2, 38, 4, 3 }, { 2, 39, 5, 3 },
			{ 2, 40, 5, 3 }, { 2, 41, 4, 5 }, { 2, 42, 5, 3 }, { 2, 43, 3, 5 },
			{ 3, 1, 1, 5 }, { 3, 2, 4, 5 }, { 3, 3, 4, 4 }, { 3, 4, 3, 2 },
			{ 3, 5, 3, 3 }, { 3, 6, 3, 3 }, { 3, 7, 4, 3 }, { 3, 8, 4, 4 },
			{ 3, 9, 4, 5 }, { 3, 10, 2, 2 }, { 3, 11, 3, 1 }, { 3, 12, 5, 3 },
			{ 3, 13, 4, 4 }, { 3, 14, 4, 5 }, { 3, 15, 3, 1 }, { 3, 16, 3, 2 },
			{ 3, 17, 1, 4 }, { 3, 18, 2, 3 }, { 3, 19, 3, 2 }, { 3, 20, 1, 4 },
			{ 3, 21, 2, 2 }, { 3, 22, 2, 5 }, { 3, 23, 2, 4 }, { 3, 24, 3, 2 },
			{ 3, 25, 3, 5 }, { 3, 26, 3, 2 }, { 3, 27, 3, 3 }, { 3, 28, 2, 2 },
			{ 3, 29, 1, 3 }, { 3, 30, 2, 4 }, { 3, 31, 2, 4 }, { 3, 32, 3, 3 },
			{ 3, 33, 5, 5 }, { 3, 34, 2, 5 }, { 3, 35, 3, 3 }, { 3, 36, 4, 5 },
			{ 3, 37, 4, 2 }, { 3, 38, 3, 3 }, { 3, 39, 3, 1 }, { 3, 40, 4, 3 },
			{ 3, 41, 1, 5 }, { 3, 42, 2, 4 }, { 3, 43, 2, 5 }, { 3, 44, 4, 4 },
			{ 3, 45, 4, 4 }, { 3, 46, 3, 1 }, { 3, 47, 3, 1 }, { 3, 48, 4, 2 },
			{ 3, 49, 3, 1 }, { 3, 50, 3, 4 }, { 3, 51, 1, 1 }, { 3, 52, 1, 3 },
			{ 3, 53, 1, 3 }, { 3, 54, 2, 5 }, { 4, 1, 4, 5 }, { 4, 2, 3, 3 },
			{ 4, 3, 3, 4 }, { 4, 4, 3, 2 }, { 4, 5, 4, 4 }, { 4, 6, 3, 1 },
			{ 4, 7, 4, 3 }, { 4, 8, 4, 3 }, { 4, 9, 3, 3 }, { 4, 10, 5, 5 },
			{ 4, 11, 4, 4 }, { 4, 12, 4, 2 }, { 4, 13, 3, 2 }, { 4, 14, 4, 3 },
			{ 4, 15, 4, 4 }, { 4, 16, 3, 5 }, { 4, 17, 4, 2 }, { 4, 18, 3, 4 },
			{ 4, 19, 4, 4 }, { 4, 20, 3, 4 }, { 4, 21, 2, 3 }, { 4, 22, 5, 5 },
			{ 4, 23, 4, 4 }, { 4, 24, 3, 3 }, { 4, 25, 5, 5 }, { 4, 26, 5, 5 },
			{ 4, 27, 5, 5 }, { 4, 28, 3, 4 }, { 4, 29, 5, 4 }, { 4, 30, 3, 4 },
			{ 4, 31, 2, 4 }, { 4, 32, 2, 2 }, { 4, 33, 5, 5 }, { 5, 1, 4, 4 },
			{ 5, 2, 3, 2 }, { 5, 3, 4, 4 }, { 5, 4, 3, 2 }, { 5, 5, 3, 5 },
			{ 5, 6, 3, 5 }, { 5, 7, 4, 4 }, { 5, 8, 4, 5 }, { 5, 9, 3, 2 },
			{ 5, 10, 4, 4 }, { 5, 11, 4, 4 }, { 5, 12, 4, 4 }, { 5, 13, 4, 4 },
			{ 5, 14, 3, 3 }, { 5, 15, 3, 3 }, { 5, 16, 4, 3 }, { 5, 17, 4, 3 },
			{ 5, 18, 2, 2 }, { 5, 19, 2, 2 }, { 5, 20, 2, 5 }, { 5, 21, 2, 2 },
			{ 5, 22, 4, 2 }, { 5, 23, 4, 4 }, { 5, 24, 2, 5 }, { 5, 25, 2, 4 },
			{ 6, 1, 4, 4 }, { 6, 2, 3, 5 }, { 6, 3, 4, 3 }, { 6, 4, 4, 4 },
			{ 6, 5, 4, 3 }, { 6, 6, 4, 4 }, { 6, 7, 4, 4 }, { 6, 8, 3, 4 },
			{ 6, 9, 2, 3 }, { 6, 10, 3, 3 }, { 6, 11, 4, 4 }, { 6, 12, 4, 3 },
			{ 6, 13, 2, 4 }, { 6, 14, 3, 2 }, { 6, 15, 3, 4 }, { 6, 16, 3, 4 },
			{ 6, 17, 3, 4 }, { 6, 18, 4, 4 }, { 6, 19, 4, 4 }, { 6, 20, 4, 5 },
			{ 6, 21, 4, 3 }, { 6, 22, 4, 3 }, { 6, 23, 4, 1 }, { 6, 24, 4, 1 },
			{ 6, 25, 4, 5 }, { 6, 26, 4, 5 }, { 6, 27, 3, 3 }, { 6, 28, 4, 5 },
			{ 6, 29, 4, 5 }, { 6, 30, 4, 4 }, { 6, 31, 4, 5 }, { 6, 32, 4, 3 },
			{ 6, 33, 4, 4 }, { 6, 34, 4, 5 }, { 6, 35, 2, 4 }, { 6, 36, 2, 5 },
			{ 7, 1, 3, 3 }, { 7, 2, 4, 3 }, { 7, 3, 3, 2 }, { 7, 4, 4, 3 },
			{ 7, 5, 4, 4 }, { 7, 6, 3, 5 }, { 7, 7, 4, 4 }, { 7, 8, 4, 4 },
			{ 7, 9, 4, 5 }, { 7, 10, 3, 3 }, { 7, 11, 3, 3 }, { 7, 12, 3, 3 },
			{ 7, 13, 3, 5 }, { 7, 14, 3, 4 }, { 7, 15, 3, 3 }, { 7, 16, 3, 3 },
			{ 7, 17, 4, 3 }, { 7, 18, 4, 4 }, { 7, 19, 3, 4 }, { 7, 20, 3, 5 },
			{ 7, 21, 3, 2 }, { 7, 22, 2, 4 }, { 7, 23, 3, 4 }, { 7, 24, 2, 3 },
			{ 7, 25, 3, 4 }, { 7, 26, 3, 3 }, { 7, 27, 3, 4 }, { 7, 28, 4, 5 },
			{ 7, 29, 4, 4 }, { 7, 30, 2, 3 }, { 7, 31, 4, 3 }, { 7, 32, 4, 3 },
			{ 7, 33, 4, 4 }, { 7, 34, 4, 4 }, { 7, 35, 4, 4 }, { 7, 36, 4, 3 },
			{ 7, 37, 4, 4 }, { 7, 38, 4, 2 }, { 7, 39, 4, 5 }, { 7, 40, 3, 3 },
			{ 7, 41, 3, 3 }, { 7, 42, 3, 5 }, { 7, 43, 3, 3 }, { 7, 44, 3, 3 },
			{ 7, 45, 4, 4 } };

	/**
	 * Holds maxVoices players, created once in init and reused for every clip; startAll uses only
	 * a prefix of the list.
	 */
	ArrayList<MediaPlayer> voices = new ArrayList<MediaPlayer>();
	/**
	 * Row indices into inOut of the ten most recently chosen clips, newest at index 0; -1 marks an
	 * empty slot and never matches a row. voiceStart rejects any row found here.
	 */
	Integer recentPlays[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	/**
	 * Null until the first start; each start or time change replaces it with a new timer, because
	 * its duration is fixed when it is built.
	 */
	CountDownTimer globalCDTimer;

	/**
	 * Runs the delayed restart task; stopAll and windDown cancel it and build a new one, since a
	 * cancelled java.util.Timer cannot schedule again.
	 */
	Timer startTimer = new Timer();

	ValueAnimator colorAnimation;

	ToggleButton startStopButton = null;
	Button plusButton = null;
	Button minusButton = null;
	Button plusHourButton = null;
	Button minusHourButton = null;
	
	// lists to hold list of resources and their start and end positions
	ArrayList<FileDescriptor> soundFiles = new ArrayList<FileDescriptor>();
	// kept open while the app runs: a dropped asset descriptor, once finalized, closes its
	// descriptor in soundFiles
	ArrayList<AssetFileDescriptor> assetFiles = new ArrayList<AssetFileDescriptor>();
	/**
	 * startFiles and durationFiles hold each clip's byte offset and length within its descriptor;
	 * the three lists are filled together and read by the same row index in voiceStart.
	 */
	ArrayList<Long> startFiles = new ArrayList<Long>();
	ArrayList<Long> durationFiles = new ArrayList<Long>();

	/**
	 * Created with the activity on the main thread, so work posted to it from the Timer thread
	 * runs on the UI thread.
	 */
	protected Handler handler = new Handler();

	/**
	 * True from start until pause or the end of the countdown; voiceStart and the restart task do
	 * nothing while it is false.
	 */
	boolean running = false;
	/**
	 * Milliseconds left, updated on every tick, so a pause followed by a start resumes from the
	 * last tick.
	 */
	long timeRemaining = startingTimerTime;

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Reuses the finished player for the next clip, so each voice plays without a gap until
		// running is cleared.
		voiceStart(mp);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The background fade, the countdown and a pending restart are cancelled and the players
		// released here; preferences are also saved in onStop, so they are written before the
		// activity may be killed.
		colorAnimation.cancel();
		if (globalCDTimer != null) {
			globalCDTimer.cancel();
		}
		startTimer.cancel();
		// init always fills the whole pool, so each index up to maxVoices exists here.
		for (int i = 0; i < maxVoices; i++) {
			if (voices.get(i) != null) {
				voices.get(i).setVolume((float) 0.0, (float) 0.0);
				voices.get(i).stop();
				voices.get(i).release();
			}
		}
		savePrefs();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Runs before the views are found; it needs only the assets and creates the players.
		init();

		FrameLayout fullFrame = (FrameLayout) findViewById(R.id.full_frame);
		numVoicesChooser = (SeekBar) this.findViewById(R.id.voices);
		nastyChooser = (RadioGroup) this.findViewById(R.id.nastiness);
		edgy = (RadioButton) this.findViewById(R.id.edgy);
		soothing = (RadioButton) this.findViewById(R.id.soothing);
		fullRange = (RadioButton) this.findViewById(R.id.full_range);
		stereoChooser = (RadioGroup) this.findViewById(R.id.stereoChooser);
		stereo = (RadioButton) this.findViewById(R.id.stereo);
		mono = (RadioButton) this.findViewById(R.id.mono);
		numVoicesChooser.setProgressDrawable(getResources().getDrawable(
				R.drawable.progress_bar));

		// Runs before the seek bar's listener is attached, so restoring its progress cannot
		// trigger restart.
		loadPrefs();

		countdown = (TextView) this.findViewById(R.id.countdown);
		// select power button
		startStopButton = (ToggleButton) this.findViewById(R.id.onOffButton);

		/***********************
		 * click on/off button *
		 ***********************/
		startStopButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Log.d(TAG,
								"startStopButton onCheckChanged with state isChecked: "
										+ isChecked);

						if (isChecked) {
							if (!running) {
								running = true;
								startAll();

								// Counts down from the current timeRemaining and ticks once a
								// second.
								globalCDTimer = new CountDownTimer(
										timeRemaining, 1000) {

									@Override
									public void onTick(
											long millisUntilFinished) {
										tickTock(millisUntilFinished);
									}

									@Override
									public void onFinish() {
										windDown();
									}
								};

								globalCDTimer.start();

							}
						} else {
							/************
							 * pause *
							 ************/

							if (running == true) {
								Log.d(TAG, "about to pause");
								running = false;
								stopAll();
								// timeRemaining keeps the value from the last tick, so the next
								// start continues from there.
								globalCDTimer.cancel();
							}
						}
					}
				});

		// With maxVoices 5, progress goes from 0 to 4, which startAll turns into 1 to 5 voices.
		numVoicesChooser.setMax(maxVoices - 1);
		numVoicesChooser
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						Log.d(TAG, "voices chooser");
						// While paused nothing needs restarting; the next start reads the new
						// progress.
						if (running == true) {
							restart();
						}
					}
				});
		// The nastiness and stereo groups need no handler: voiceStart reads both groups each time
		// it picks a clip, so a change applies from the next clip.
		nastyChooser
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {
					}
				});

		stereoChooser
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {
					}
				});

		plusButton = (Button) this.findViewById(R.id.plus);
		plusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adds 300,000 ms; resetglobalCDTimer rebuilds the running countdown or just
				// redraws the display.
				timeRemaining += 5 * 60 * 1000;
				resetglobalCDTimer();
			}
		});
		minusButton = (Button) this.findViewById(R.id.minus);
		minusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Subtracts two minutes only above 123,000 ms, so the result stays above 3,000 ms;
				// 125,000 becomes 5,000.
				if (timeRemaining > 123000) {
					timeRemaining -= 2 * 60 * 1000;
					resetglobalCDTimer();
				}
			}
		});
		
		plusHourButton = (Button) this.findViewById(R.id.plushours);
		plusHourButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adds 14,400,000 ms, which fits the int arithmetic before widening.
				timeRemaining += 4 * 60 * 60 * 1000;
				resetglobalCDTimer();
			}
		});

		minusHourButton = (Button) this.findViewById(R.id.minushours);
		minusHourButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Subtracts an hour only when more than an hour remains, so 3,600,001 ms becomes 1
				// ms and time never turns negative.
				if (timeRemaining > (60 * 60 * 1000)) {
					timeRemaining -= 1 * 60 * 60 * 1000;
					resetglobalCDTimer();
				}
			}
		});

		// Shows the starting value, 300,000 ms as "0:05:00".
		countdown.setText(millisToText(timeRemaining));

		// The listener is already attached, but running is false, so the unchecked state takes
		// neither branch.
		startStopButton.setChecked(false);
		
		// Fades between two greys and back, 2,600 ms each way, without end; onDestroy cancels it.
		colorAnimation = ValueAnimator.ofObject(
				new ArgbEvaluator(),
				getResources().getColor(R.color.grey2), 
				getResources().getColor(R.color.grey8));
		colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

		    // One drawable is recoloured on every frame instead of allocating a new one each time.
		    private ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.grey5));

		    @Override
		    public void onAnimationUpdate(ValueAnimator animator) {
		        colorDrawable.setColor((Integer) animator.getAnimatedValue());
		        fullFrame.setBackgroundDrawable(colorDrawable);
		    }

		});

		colorAnimation.setRepeatCount(ValueAnimator.INFINITE);
		colorAnimation.setRepeatMode(ValueAnimator.REVERSE);
		colorAnimation.setDuration(2600);
		colorAnimation.start();

	}

	/****************************
	 * used in onCreate() to load the sound assets
	 * and create the media players
	 ****************************/
	private void init() {
		Log.d(TAG, "init()");

		for (Integer[] a : inOut) {
			// Each row's set and clip numbers form the asset name, so row {1, 1, 3, 3} opens
			// "1_1.ogg".
			String fileName = a[0] + "_" + a[1] + ".ogg";
			AssetFileDescriptor afd;
			try {
				// openFd throws for compressed assets; any clip that fails to open is logged and
				// left out of the lists.
				afd = getAssets().openFd(fileName);
				assetFiles.add(afd);
				// The descriptor alone can cover more than this clip, so the offset and length are
				// stored to pick out its bytes.
				soundFiles.add(afd.getFileDescriptor());
				startFiles.add(afd.getStartOffset());
				durationFiles.add(afd.getLength());
				Log.d(TAG, "filename: "+ fileName +"," + afd.getFileDescriptor() );
			} catch (IOException e) {
				Log.d(TAG, e.toString());
				Log.d(TAG, "failed to add fileDescriptor");
			}
		}

		for (int i = 0; i < maxVoices; i++) {
			MediaPlayer mp = new MediaPlayer();
			// Every player reports completion to onCompletion, which is how voices chain clips.
			mp.setOnCompletionListener(this);
			voices.add(mp);
		}
	}

	/******************************************
	 * changing the number of concurrent voices
	 * will cause a restart (which stops the
	 * active voices and starts again with the
	 * new number of voices)
	 ******************************************/
	private void restart() {
		Log.d(TAG, "restart()");
		// call voiceStop on all voices first
		stopAll();

		// The task waits on startTimer, so the next restart, a pause or the end of the countdown
		// cancels it, and hands startAll to the UI thread; running is checked there, so pausing
		// within the one-second delay keeps the voices from starting again.
		final Timer timer = startTimer;
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				// The timer serves only this task, so cancelling it once the task runs ends its
				// thread.
				timer.cancel();
				timer.purge();
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (running) {
							// delay before restarting the voices. Need time to 
							//kill it before starting again.
							startAll();
						}
					}
				});
			}
		};
		// One second between stopping all voices and starting the new count.
		int delay = 1000;
		timer.schedule(timerTask, delay);
	}

	/*********************************************************
	 * this is the central function that picks clips to play *
	 *********************************************************/
	private void voiceStart(MediaPlayer mp) {
		// Does nothing after a pause or the end of the countdown, which stops the completion
		// chain.
		if (mp != null && running) {
			Boolean isCorrectNastiness = false, isCorrectSpecificity = false, isFresh = false;
			Integer snipNum = null;

			// Drawn once per call from [3.5, 5.0); ratings 1 to 3 always pass, 5 never does, and 4
			// passes only for draws above 4, about two times in three. A draw of 3.8 rejects a
			// rating of 4 for this whole pick.
			double specificityRandom = (3.5 + Math.random() * (5.0 - 3.5));

			// Draws rows at random until one fits the nastiness setting, is not among the recent
			// plays and passes the specificity draw.
			while (!(isCorrectNastiness && isFresh && isCorrectSpecificity)) {
				snipNum = (int) Math.floor(Math.random() * inOut.length);
				Log.d(TAG, "evaluating: " + snipNum + " [" + inOut[snipNum][0]
						+ "," + inOut[snipNum][1] + "," + inOut[snipNum][2]
						+ "," + inOut[snipNum][3] + "]");
				// pick only tracks whose nastiness fits the selected range
				if (nastyChooser.getCheckedRadioButtonId() == R.id.full_range) {
					isCorrectNastiness = true;
				} else if (nastyChooser.getCheckedRadioButtonId() == R.id.edgy) {
					// Edgy keeps ratings 3 and up, soothing keeps 3 and down, so a rating of 3
					// fits both.
					isCorrectNastiness = inOut[snipNum][2] >= 3;
				} else if (nastyChooser.getCheckedRadioButtonId() == R.id.soothing) {
					isCorrectNastiness = inOut[snipNum][2] <= 3;
				}

				// recentPlays is an Integer array, so the list holds boxed values and contains
				// compares them with equals.
				isFresh = !Arrays.asList(recentPlays).contains(snipNum);
				isCorrectSpecificity = inOut[snipNum][3] < specificityRandom;
			}
			
			//shift array of recently picked up one slot and make room for newly selected snipNum 
			//for the most recent
			for (int i = recentPlays.length-1; i > 0; i--) {
				recentPlays[i] = recentPlays[i-1];
			}
			recentPlays[0] = snipNum;
			Log.d(TAG,
					"starting voice--picked snip: " + snipNum + " ["
							+ inOut[snipNum][0] + "," + inOut[snipNum][1] + ","
							+ inOut[snipNum][2] + "," + inOut[snipNum][3] + "]");

			try {
				// reset returns the player to its idle state, the only state in which
				// setDataSource is allowed.
				if (mp.isPlaying()) {
					mp.stop();
				}

				mp.reset();
				// Reads only this clip's bytes, using the stored offset and length.
				mp.setDataSource(soundFiles.get(snipNum), startFiles.get(snipNum), durationFiles.get(snipNum));
				// Prepares synchronously on the calling thread before volume is set and playback
				// begins.
				mp.prepare();
				//voice set volume separately for left and right speakers
				if (stereoChooser.getCheckedRadioButtonId() == R.id.stereo) {
					// Stereo gives each channel its own level in [0.4, 1.0); mono uses one level
					// in [0.5, 1.0) for both.
					float rightVolume = (float) (0.4 + Math.random() * .6);
					float leftVolume = (float) (0.4 + Math.random() * .6);
					mp.setVolume(leftVolume, rightVolume);
				} else {
					float monoVolume = (float) (0.5 + Math.random() * .5);
					mp.setVolume(monoVolume, monoVolume);
				}
				mp.start();
			} catch (IOException e) {
				Log.d(TAG, e.toString());
			}
		}
	}

	private void voiceStop(MediaPlayer mp) {
		// Stops only a playing player, then resets it so the next voiceStart can load a new clip.
		if (mp.isPlaying())
			mp.stop();
		mp.reset();
	}

	private void stopAll() {
		Log.d(TAG, "stopping all voices");
		startTimer.cancel();
		startTimer.purge();
		startTimer = new Timer();

		// Stops the whole pool, since the voice count may have changed since the last start.
		for (int i = 0; i < maxVoices; i++) {
			voiceStop(voices.get(i));
		}
	}

	private void startAll() {
		Log.d(TAG, "starting all " + (numVoicesChooser.getProgress() + 1) 
				+ " voices");
		// Starts the first progress + 1 players, so progress 2 starts players 0, 1 and 2.
		for (int i = 0; i < numVoicesChooser.getProgress() + 1; i++) {
			voiceStart(voices.get(i));
		}
	}

	private void resetglobalCDTimer() {
		// A running countdown cannot change its length, so it is cancelled and rebuilt from the
		// updated timeRemaining; when paused only the display changes.
		if (running) {
			// removes the pending timer
			globalCDTimer.cancel();
			globalCDTimer = null;

			// restart with new time
			globalCDTimer = new CountDownTimer(timeRemaining, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
					tickTock(millisUntilFinished);
				}

				@Override
				public void onFinish() {
					windDown();
				}
			};

			globalCDTimer.start();
		} else {
			countdown.setText(millisToText(timeRemaining));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Settings are saved here as well as in onDestroy, so they are written even if the process
		// ends without onDestroy.
		savePrefs();
	}

	/******************************************
	 * called after timer finishes to wind down
	 ******************************************/
	private void windDown() {
		// Cancels any pending restart so the voices are not started again after the countdown
		// ends.
		startTimer.cancel();
		startTimer.purge();
		startTimer = new Timer();
		wrapUp();
	}

	/***********************************************
	 * called after windDown is done called to wrap up
	 ***********************************************/
	private void wrapUp() {
		Log.d(TAG, "wrapUp");
		// running is cleared before the toggle is unchecked, so the toggle listener's pause branch
		// is skipped; voiceStart then sees running false, and each voice ends with its current
		// clip.
		running = false;
		startStopButton.setChecked(false);
		// Restores the starting 300,000 ms for the next session.
		timeRemaining = startingTimerTime;
		countdown.setText(millisToText(timeRemaining));
	}

	/***********************************************************************
	 * takes large long (millis) and converts to text String to write to the
	 * clock display
	 ***********************************************************************/
	@SuppressLint("DefaultLocale")
	private String millisToText(Long millis) {
		// Hours are not wrapped; 3,725,000 ms gives 1 hour, 62 % 60 = 2 minutes and 5 seconds,
		// "1:02:05".
		Integer hours = (int) (millis / 1000 / 60 / 60);
		Integer mins = (int) (((millis / 1000) / 60) % 60);
		Integer secs = (int) (millis / 1000 % 60);
		return (String.format("%d:%02d:%02d", hours, mins, secs));
	}

	/******************************************************************************
	 * takes a long (millis) and updates the timeRemaining in mins:secs also
	 * sets the clock display to the new time
	 *******************************************************************************/
	private void tickTock(Long millisUntilFinished) {
		countdown.setText(millisToText(millisUntilFinished));
		// Kept so that a pause, a restart or the time buttons work from the value now shown.
		timeRemaining = millisUntilFinished;
	}

	/*********************************************************************************************
	 * loads the user set preference for amount of Concurrent voices, socialEase
	 * and stereo
	 *********************************************************************************************/

	private void loadPrefs() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);

		int defaultValue = 1;
		// The default progress of 1 means two voices.
		int i = sp.getInt("VOICES", defaultValue);
		numVoicesChooser.setProgress(i);

		defaultValue = 1;
		// Stored codes are 0 for edgy, 1 for soothing and 2 for full range, matching savePrefs;
		// soothing is the default.
		i = sp.getInt("NASTY", defaultValue);
		if (i == 0)
			edgy.setChecked(true);
		else if (i == 1)
			soothing.setChecked(true);
		else if (i == 2)
			fullRange.setChecked(true);

		boolean stereoValue = true;
		// Stereo is the default when nothing has been saved.
		stereoValue = sp.getBoolean("STEREO", stereoValue);
		if (stereoValue)
			stereo.setChecked(true);
		else
			mono.setChecked(true);
	}

	private void savePrefs() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt("VOICES", numVoicesChooser.getProgress());
		final int whichButton = nastyChooser.getCheckedRadioButtonId();
		final int nastiness;
		// Uses the same codes as loadPrefs; with no button checked it stores 1, soothing.
		if (whichButton == R.id.edgy) {
			nastiness = 0;
		} else if (whichButton == R.id.soothing) {
			nastiness = 1;
		} else if (whichButton == R.id.full_range) {
			nastiness = 2;
		} else
			nastiness = 1;
		boolean stereoValue;
		if (stereoChooser.getCheckedRadioButtonId() == R.id.stereo)
			stereoValue = true;
		else
			stereoValue = false;

		edit.putInt("NASTY", nastiness);
		edit.putBoolean("STEREO", stereoValue);

		// commit writes the preferences before returning.
		edit.commit();
	}
}
