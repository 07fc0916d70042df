package com.dorletor.soap;

import static com.dorletor.soap.Start.clock;
import static com.dorletor.soap.Start.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Found anywhere in a message with find(), so "picked snip: 7 [1,2,3,4]" yields {7,1,2,3,4}.
	 */
	private static final Pattern PICK = Pattern.compile("picked snip: (\\d+) \\[(\\d+),(\\d+),(\\d+),(\\d+)\\]");

	/**
	 * Kept so tests can drive the lifecycle themselves: teardown before a relaunch, or destroy
	 * alone.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void launch() {
		// The media info provider has to be in place before setup(), because launching already
		// opens clips.
		Start.standIns();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Runs the work the click posted without advancing the clock, so no countdown tick happens
		// here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String countdown() {
		return ((TextView) activity.findViewById(R.id.countdown)).getText().toString();
	}

	private SeekBar seekBar() {
		return (SeekBar) activity.findViewById(R.id.voices);
	}

	/** Each pick the app logged so far: { row, set, clip, nastiness, specificity }. */
	private static List<int[]> picks() {
		// The log keeps growing for the whole test unless ShadowLog.clear() is called, so counting
		// tests clear it first.
		List<int[]> picks = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Soap")) {
			Matcher m = PICK.matcher(item.msg);
			if (m.find()) {
				int[] pick = new int[5];
				for (int i = 0; i < 5; i++) {
					// group(0) is the whole match, hence i + 1.
					pick[i] = Integer.parseInt(m.group(i + 1));
				}
				picks.add(pick);
			}
		}
		return picks;
	}

	/**
	 * Built from the same three parallel lists the app uses, so comparing it with a player's data
	 * source shows which row that player holds; it is also the key ShadowMediaPlayer.addException
	 * matches on.
	 */
	private DataSource clip(int row) {
		return DataSource.toDataSource(activity.soundFiles.get(row), activity.startFiles.get(row),
				activity.durationFiles.get(row));
	}

	@Test
	public void launchShowsTheMainScreenWithDefaultsAndOpensEveryClip() {
		assertEquals(285, activity.soundFiles.size());
		assertFalse(((ToggleButton) activity.findViewById(R.id.onOffButton)).isChecked());
		assertEquals("0:05:00", countdown());
		assertEquals(4, seekBar().getMax());
		assertEquals(1, seekBar().getProgress());
		assertEquals(R.id.soothing, ((RadioGroup) activity.findViewById(R.id.nastiness)).getCheckedRadioButtonId());
		assertEquals(R.id.stereo, ((RadioGroup) activity.findViewById(R.id.stereoChooser)).getCheckedRadioButtonId());

		// Two ticks one second apart must leave different background colours.
		clock(1);
		int first = ((ColorDrawable) activity.findViewById(R.id.full_frame).getBackground()).getColor();
		clock(1);
		assertNotEquals(first, ((ColorDrawable) activity.findViewById(R.id.full_frame).getBackground()).getColor());
	}

	@Test
	public void onPlaysOpenedClipsAndCountsDownOffPausesAndOnResumes() {
		click(R.id.onOffButton);
		// Voice count is seek progress plus one: the default progress 1 gives 2 players, and
		// progress 4 gives 5.
		assertEquals(2, playing(activity));
		List<DataSource> opened = new ArrayList<>();
		for (int row = 0; row < activity.soundFiles.size(); row++) {
			opened.add(clip(row));
		}
		for (int i = 0; i < 2; i++) {
			assertTrue(opened.contains(shadowOf(activity.voices.get(i)).getDataSource()));
		}
		// Five ticks take 0:05:00 down to 0:04:55.
		clock(5);
		assertEquals("0:04:55", countdown());

		click(R.id.onOffButton);
		assertEquals(0, playing(activity));
		// While off, ticks leave the countdown where it stopped.
		clock(5);
		assertEquals("0:04:55", countdown());

		click(R.id.onOffButton);
		assertEquals(2, playing(activity));
		clock(2);
		assertEquals("0:04:53", countdown());

		// a clip that fails to open leaves its player unstarted, not started unprepared
		click(R.id.onOffButton);
		for (int row = 0; row < activity.soundFiles.size(); row++) {
			// Every row fails, so whichever clip the app picks on the next start cannot open.
			ShadowMediaPlayer.addException(clip(row), new IOException("unreadable"));
		}
		for (MediaPlayer mp : activity.voices) {
			// ASSERT makes the shadow throw if start() is called outside a valid state, so
			// starting an unprepared player would fail the test.
			shadowOf(mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		}
		click(R.id.onOffButton);
		assertEquals(0, playing(activity));
	}

	@Test
	public void endedClipChainsToAnotherAndNoneRepeatsWithinTenPicks() {
		// One voice and the widest nastiness range.
		seekBar().setProgress(0);
		click(R.id.full_range);
		click(R.id.onOffButton);
		MediaPlayer player = activity.voices.get(0);
		DataSource before = shadowOf(player).getDataSource();
		// 3000 / 1000 + 1 = 4 seconds, past the 3 s clip end, so completion must already have
		// loaded and started a new source on the same player.
		clock(Start.CLIP_MS / 1000 + 1);
		assertTrue(player.isPlaying());
		assertNotEquals(before, shadowOf(player).getDataSource());

		click(R.id.onOffButton);
		seekBar().setProgress(4);
		click(R.id.onOffButton);
		// Five voices changing every 3 s over 60 s gives about 5 × 20 = 100 picks, plus the
		// starting ones and those logged earlier in this test.
		clock(60);
		List<int[]> picks = picks();
		assertTrue(picks.size() > 100);
		for (int k = 0; k < picks.size(); k++) {
			// Compares each pick's row with the up to ten picks logged before it.
			for (int j = Math.max(0, k - 10); j < k; j++) {
				assertNotEquals(picks.get(j)[0], picks.get(k)[0]);
			}
		}
		int[] last = picks.get(picks.size() - 1);
		assertEquals(clip(last[0]), shadowOf(activity.voices.get(4)).getDataSource());
	}

	@Test
	public void changingVoicesWhilePlayingStopsAllAndStartsTheNewNumberASecondLater() throws Exception {
		click(R.id.onOffButton);
		assertEquals(2, playing(activity));
		// A direct setProgress on a playing screen stops all players at once; the restart comes
		// from a Timer, so only the real-time wait in waitSeconds lets it run.
		seekBar().setProgress(3);
		assertEquals(0, playing(activity));
		Start.waitSeconds(1);
		assertEquals(4, playing(activity));

		// two changes within the second start the voices once
		ShadowLog.clear();
		seekBar().setProgress(1);
		seekBar().setProgress(2);
		Start.waitSeconds(1);
		assertEquals(3, playing(activity));
		// Three picks means the voices were started once for the final value, not once per change.
		assertEquals(3, picks().size());
	}

	@Test
	public void nastinessChoiceFiltersClipsAndSpecificityFiveIsNeverPicked() {
		seekBar().setProgress(4);
		// { button, lowest and highest nastiness allowed, two nastiness levels that must come up }
		int[][] cases = { { R.id.edgy, 3, 5, 3, 4 }, { R.id.soothing, 1, 3, 2, 3 }, { R.id.full_range, 1, 5, 2, 4 } };
		for (int[] c : cases) {
			ShadowLog.clear();
			click(c[0]);
			click(R.id.onOffButton);
			// About 30 s with five voices gives dozens of picks per case, enough for both required
			// levels to show up.
			clock(30);
			click(R.id.onOffButton);
			// Indexed by nastiness 1–5; slot 0 stays unused.
			boolean[] seen = new boolean[6];
			for (int[] pick : picks()) {
				assertTrue(pick[3] >= c[1] && pick[3] <= c[2]);
				assertTrue(pick[4] < 5);
				seen[pick[3]] = true;
			}
			assertTrue(seen[c[3]] && seen[c[4]]);
		}
	}

	@Test
	public void stereoGivesEachSideItsOwnLevelAndMonoOneLevel() {
		seekBar().setProgress(4);
		click(R.id.onOffButton);
		boolean apart = false;
		for (int second = 0; second < 10; second++) {
			for (MediaPlayer mp : activity.voices) {
				ShadowMediaPlayer shadow = shadowOf(mp);
				assertTrue(shadow.getLeftVolume() >= 0.4f && shadow.getLeftVolume() <= 1.0f);
				assertTrue(shadow.getRightVolume() >= 0.4f && shadow.getRightVolume() <= 1.0f);
				// Over ten seconds and all five players, at least one must have unequal sides.
				apart |= shadow.getLeftVolume() != shadow.getRightVolume();
			}
			clock(1);
		}
		assertTrue(apart);

		click(R.id.mono);
		// One clip length lets every player move on to a clip started after the switch to mono.
		clock(Start.CLIP_MS / 1000);
		for (int second = 0; second < 10; second++) {
			for (MediaPlayer mp : activity.voices) {
				ShadowMediaPlayer shadow = shadowOf(mp);
				assertEquals(shadow.getLeftVolume(), shadow.getRightVolume(), 0f);
				assertTrue(shadow.getLeftVolume() >= 0.5f && shadow.getLeftVolume() <= 1.0f);
			}
			clock(1);
		}
	}

	@Test
	public void timeButtonsChangeTheTimeLeftWithinTheirLimits() {
		// plus adds 5 min, minus takes 2 min, plushours adds 4 h and minushours takes 1 h, as the
		// four asserts trace.
		click(R.id.plus);
		assertEquals("0:10:00", countdown());
		click(R.id.minus);
		assertEquals("0:08:00", countdown());
		click(R.id.plushours);
		assertEquals("4:08:00", countdown());
		click(R.id.minushours);
		assertEquals("3:08:00", countdown());

		activity.timeRemaining = 123000;
		// 123000 − 120000 leaves 3 s, so the press is refused; from 124000 the result is 4 s and
		// it is accepted.
		click(R.id.minus);
		assertEquals(123000, activity.timeRemaining);
		activity.timeRemaining = 124000;
		click(R.id.minus);
		assertEquals("0:00:04", countdown());
		activity.timeRemaining = 3600000;
		// From exactly one hour the press is refused; from 3660000 it leaves 60000, one minute.
		click(R.id.minushours);
		assertEquals(3600000, activity.timeRemaining);
		activity.timeRemaining = 3660000;
		click(R.id.minushours);
		assertEquals("0:01:00", countdown());

		click(R.id.onOffButton);
		clock(1);
		assertEquals("0:00:59", countdown());
		click(R.id.plus);
		clock(1);
		// 0:00:59 plus five minutes is 0:05:59, and one more tick gives 0:05:58.
		assertEquals("0:05:58", countdown());
	}

	@Test
	public void endOfCountDownTurnsOffResetsTheTimeAndLetsClipsEnd() {
		// 7 s clips: the ones playing at the end of the 300 s have a second left
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(7000, 0));
		click(R.id.onOffButton);
		// The 300th tick ends the count: the toggle is off and the time is back at five minutes,
		// yet the two players keep going until their clips run out.
		clock(300);
		assertFalse(((ToggleButton) activity.findViewById(R.id.onOffButton)).isChecked());
		assertEquals("0:05:00", countdown());
		assertEquals(2, playing(activity));
		clock(1);
		assertEquals(0, playing(activity));
	}

	@Test
	public void choicesAreRestoredOnTheNextLaunch() {
		seekBar().setProgress(3);
		click(R.id.edgy);
		click(R.id.mono);
		// Full teardown, so choices are saved before launch() builds a fresh activity that reads
		// them back.
		controller.pause().stop().destroy();
		launch();
		assertEquals(3, seekBar().getProgress());
		assertTrue(((RadioButton) activity.findViewById(R.id.edgy)).isChecked());
		assertTrue(((RadioButton) activity.findViewById(R.id.mono)).isChecked());
	}

	@Test
	public void destroyReleasesEveryPlayerAndSavesTheChoices() {
		click(R.id.onOffButton);
		click(R.id.full_range);
		// Destroy without pause or stop must still bring every player to END, that is, released.
		controller.destroy();
		for (MediaPlayer mp : activity.voices) {
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
		}
		assertEquals(0f, shadowOf(activity.voices.get(0)).getLeftVolume(), 0f);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		// The full_range choice is saved under NASTY as 2.
		assertEquals(2, sp.getInt("NASTY", -1));
	}
}
