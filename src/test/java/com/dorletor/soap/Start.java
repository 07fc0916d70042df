/*
 * Replays a whitespace-separated list of steps from the steps property on the real MainActivity:
 * "wait:N" passes N seconds, "voices=N" sets the seek bar, "relaunch" tears down and rebuilds the
 * activity, and any other word is clicked as the R.id field of that name. After launch, after each
 * step and after the final teardown, show() prints the Soap log lines that are new since the last
 * print, then a one-line summary of the screen and the players. standIns, waitSeconds, clock,
 * playing and CLIP_MS are package-private and shared with MainActivityTest, so both drive time and
 * media the same way.
 */
package com.dorletor.soap;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import dalvik.system.CloseGuard;

/**
 * The start: does the phone's part and no more. Robolectric stands in for Android, launching the real
 * MainActivity; ShadowMediaPlayer stands in for the media decoder (every clip lasts CLIP_MS); the steps
 * of -Dsteps stand in for the touch screen. Not named like a test, so only
 * mvn -q test -Dtest=Start -Dsteps="..." runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * Tests turn this into whole seconds as CLIP_MS / 1000, which is 3.
	 */
	static final int CLIP_MS = 3000;

	private ActivityController<MainActivity> controller;
	/**
	 * Index of the first Soap log entry not printed yet; valid only because nothing here clears
	 * the log.
	 */
	private int logsShown = 0;

	/** The decoder and clock stand-ins, before any activity is launched. */
	static void standIns() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
		// Keeps frame callbacks tied to the idled looper clock.
		ShadowChoreographer.setPaused(true);
		// Reports of unclosed resources are discarded.
		CloseGuard.setReporter((message, allocationSite) -> {
		});
	}

	/** Lets the given seconds pass on the app's clock, after a real second for restart()'s Timer. */
	static void waitSeconds(int seconds) throws InterruptedException {
		// restart()'s Timer runs on real time, not on the looper clock; 1.5 s leaves margin over
		// its one second before the looper is advanced.
		Thread.sleep(1500);
		clock(seconds);
	}

	/** Lets the given seconds pass on the app's clock, one at a time as the count-down ticks. */
	static void clock(int seconds) {
		for (int i = 0; i < seconds; i++) {
			// Each one-second step runs everything due within that second before the next tick, so
			// a clip ending mid-call is handled in order.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	static int playing(MainActivity activity) {
		int count = 0;
		for (MediaPlayer mp : activity.voices) {
			if (mp.isPlaying()) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void run() throws Exception {
		standIns();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		show("launch");
		String steps = System.getProperty("steps", "").trim();
		// Without the emptiness check, "".split would give one empty step, and the reflective
		// lookup of a field named "" would throw.
		for (String step : steps.isEmpty() ? new String[0] : steps.split("\\s+")) {
			// Fetched for each step because "relaunch" swaps in a new controller.
			MainActivity activity = controller.get();
			if (step.startsWith("wait:")) {
				waitSeconds(Integer.parseInt(step.substring(5)));
			} else if (step.startsWith("voices=")) {
				((SeekBar) activity.findViewById(R.id.voices)).setProgress(Integer.parseInt(step.substring(7)));
			} else if (step.equals("relaunch")) {
				controller.pause().stop().destroy();
				controller = Robolectric.buildActivity(MainActivity.class).setup();
			} else {
				// A name that is not an R.id field throws and ends the run.
				activity.findViewById(R.id.class.getField(step).getInt(null)).performClick();
			}
			shadowOf(Looper.getMainLooper()).idle();
			show(step);
		}
		// After teardown the activity is destroyed, so show() prints 0 players instead of querying
		// them.
		controller.pause().stop().destroy();
		show("closed");
	}

	private void show(String step) {
		MainActivity activity = controller.get();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Soap").subList(logsShown,
				ShadowLog.getLogsForTag("Soap").size())) {
			System.out.println("Soap: " + item.msg);
		}
		logsShown = ShadowLog.getLogsForTag("Soap").size();
		System.out.println("[" + step + "] countdown " + ((TextView) activity.findViewById(R.id.countdown)).getText()
				+ ", toggle " + (((ToggleButton) activity.findViewById(R.id.onOffButton)).isChecked() ? "on" : "off")
				+ ", voices progress " + ((SeekBar) activity.findViewById(R.id.voices)).getProgress()
				+ ", " + checked(activity, R.id.nastiness) + ", " + checked(activity, R.id.stereoChooser)
				+ ", playing " + (activity.isDestroyed() ? "0" : playing(activity) + volumes(activity)));
	}

	/** Each playing player's left/right volume, as the decoder stand-in holds it. */
	private static String volumes(MainActivity activity) {
		StringBuilder text = new StringBuilder(" [");
		for (MediaPlayer mp : activity.voices) {
			if (mp.isPlaying()) {
				// Each playing player adds text such as " 0.80/0.60", left then right.
				text.append(String.format(" %.2f/%.2f", shadowOf(mp).getLeftVolume(), shadowOf(mp).getRightVolume()));
			}
		}
		return text.append(" ]").toString();
	}

	private static String checked(MainActivity activity, int groupId) {
		int id = ((RadioGroup) activity.findViewById(groupId)).getCheckedRadioButtonId();
		// RadioGroup returns -1 when no button is checked.
		return id == -1 ? "none" : activity.getResources().getResourceEntryName(id);
	}
}
