/*
 * Checks how TextData splits a TextDataProperty into rows and places them, how a single row
 * shrinks and aligns on the 128-pixel-wide screen, how diffCoord reports the changed area between
 * two frames depending on the optimizeTransfer preference, and how call time is formatted. Each
 * test builds its own TextData and calls init with the preferences before using it. Native
 * graphics mode lets the bitmaps hold and report real pixels.
 */
package net.fenrilix.intellego.liveview.contactcall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The frame rules: rows, shrinking, alignment, borders and the changed rectangle.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextDataTest {
	private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * Font size 20, top position 40 and decrease 10 are the numbers every expected position below
	 * is derived from.
	 */
	private static TextDataProperty text(String s, String border, int rows) {
		TextDataProperty p = new TextDataProperty();
		p.setText(s);
		p.setInitFontSize(20);
		p.setPosY(40);
		p.setBorder(border);
		p.setRows(rows);
		p.setSizeDecrease(10);
		return p;
	}

	private TextData compose(TextDataProperty p) {
		TextData data = new TextData();
		data.init(mPrefs);
		data.composeMultiRow(p);
		return data;
	}

	@Test
	public void longTextIsSplitAtSpacesIntoRowsDownFromATopBorder() {
		TextData data = compose(text("Maximilian Alexander Fitzgerald", TextData.BORDER_TOP, 3));
		assertEquals("Maximilian", data.getTextProperty(0).getText());
		assertEquals("Alexander", data.getTextProperty(1).getText());
		assertEquals("Fitzgerald", data.getTextProperty(2).getText());
		assertEquals(40, data.getTextProperty(0).getPosY());
		assertEquals(40 + 20 + 10, data.getTextProperty(1).getPosY());
		// For a top border the test expects the drawn position to be the row's top plus the font
		// size: 40 + 20 = 60.
		assertEquals(60, TextData.translateTextPosY(data.getTextProperty(0)));

		// With only two rows allowed, the last row takes all the remaining words, and no third row
		// exists.
		data = compose(text("Maximilian Alexander Fitzgerald", TextData.BORDER_TOP, 2));
		assertEquals("Alexander Fitzgerald", data.getTextProperty(1).getText());
		assertNull(data.getTextProperty(2));
	}

	@Test
	public void bottomBorderRowsAreReorderedSoTheFirstPartStaysOnTop() {
		TextData data = compose(text("Maximilian Alexander", TextData.BORDER_BOTTOM, 2));
		assertEquals("Maximilian", data.getTextProperty(0).getText());
		// With a bottom border the first row moves up by one row step, 40 − 20 − 10 = 10, while
		// the last row keeps the given 40.
		assertEquals(40 - 20 - 10, data.getTextProperty(0).getPosY());
		assertEquals(40, data.getTextProperty(1).getPosY());
		assertEquals(40, TextData.translateTextPosY(data.getTextProperty(1)));
	}

	@Test
	public void wideTextShrinksToItsLimitThenIsClampedTo128() {
		TextDataProperty p = text("Wolfeschlegelsteinhausen", TextData.BORDER_TOP, 1);
		p.setSizeDecrease(50);
		assertTrue(p.computeWidth());
		assertTrue(p.getRunFontSize() < 20 && p.getRunFontSize() >= 10);
		assertTrue(p.getWidth() <= 128);

		// With no decrease allowed, computeWidth reports false, the font stays at 20 and the width
		// is cut to the full 128, so the row starts at x = 0.
		p.setSizeDecrease(0);
		assertFalse(p.computeWidth());
		assertEquals(20, p.getRunFontSize());
		assertEquals(128, p.getWidth());
		assertEquals(0, TextData.getTextPosX(p));
	}

	@Test
	public void alignmentPlacesTheRowLeftCentredOrRight() {
		TextDataProperty p = text("Ann", TextData.BORDER_TOP, 1);
		p.computeWidth();
		int w = p.getWidth();
		p.setAlign(TextData.ALIGN_LEFT);
		assertEquals(0, TextData.getTextPosX(p));
		p.setAlign(TextData.ALIGN_CENTER);
		// Centring subtracts half the row width from the screen middle; a 30-pixel row would start
		// at 49.
		assertEquals(64 - w / 2, TextData.getTextPosX(p));
		p.setAlign(TextData.ALIGN_RIGHT);
		assertEquals(128 - w, TextData.getTextPosX(p));
	}

	@Test
	public void changedRectangleIsSentOnlyWithOptimizeTransfer() {
		Bitmap a = Bitmap.createBitmap(128, 128, Bitmap.Config.RGB_565);
		Bitmap b = Bitmap.createBitmap(a);
		b.setPixel(10, 20, 0xFFFFFFFF);
		b.setPixel(30, 25, 0xFFFFFFFF);
		TextData data = new TextData();
		data.init(mPrefs);
		assertArrayEquals(new int[] { 0, 0, 128, 128, 1 }, data.diffCoord(a, b));

		// init is called again after the change so TextData reads the new setting.
		mPrefs.edit().putBoolean("optimizeTransfer", true).commit();
		data.init(mPrefs);
		// The two changed pixels (10,20) and (30,25) give the bounding box x 10, y 20, width 30 −
		// 10 + 1 = 21, height 25 − 20 + 1 = 6; the last entry 1 marks a change.
		assertArrayEquals(new int[] { 10, 20, 21, 6, 1 }, data.diffCoord(a, b));
		assertEquals(0, data.diffCoord(a, Bitmap.createBitmap(a))[4]);
		// Without a previous frame the whole screen is reported as changed.
		assertArrayEquals(new int[] { 0, 0, 128, 128, 1 }, data.diffCoord(null, b));
	}

	@Test
	public void callTimeCountsTheMinutesPastAnHour() {
		// 3665000 ms is 3665 s, which is 61 minutes and 5 seconds; the minutes do not roll over
		// into hours and are shown with three digits.
		assertEquals("061:05", TextData.timeWithSec(3665000L));
	}
}
