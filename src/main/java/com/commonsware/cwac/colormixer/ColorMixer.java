/*
 * Builds a colour picker from an inflated layout of three SeekBars and a swatch view, with each
 * slider's progress used as one channel. A single shared listener repaints the swatch from
 * getColor whenever any slider moves, and setColor pushes a colour's channels back into the
 * sliders. The constructor reads an optional color attribute, which defaults to black, and applies
 * it through setColor, so the sliders and the swatch agree from the start.
 */
package com.commonsware.cwac.colormixer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

/**
 * Mixes an opaque colour from red, green and blue sliders and shows it in a swatch.
 */
public class ColorMixer extends FrameLayout {
	private View swatch;
	private SeekBar red;
	private SeekBar green;
	private SeekBar blue;

	public ColorMixer(Context context) {
		this(context, null);
	}

	public ColorMixer(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attaches the layout to this FrameLayout, so the findViewById calls below search it and
		// must run after this.
		LayoutInflater.from(context).inflate(R.layout.cwac_colormixer_main, this, true);
		swatch = findViewById(R.id.swatch);
		red = (SeekBar) findViewById(R.id.red);
		green = (SeekBar) findViewById(R.id.green);
		blue = (SeekBar) findViewById(R.id.blue);

		SeekBar.OnSeekBarChangeListener onMix = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Reads all three sliders, not only the one that moved, so the swatch always shows
				// the combined colour.
				swatch.setBackgroundColor(getColor());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		red.setOnSeekBarChangeListener(onMix);
		green.setOnSeekBarChangeListener(onMix);
		blue.setOnSeekBarChangeListener(onMix);

		int color = Color.BLACK;
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorMixer);
			color = a.getInt(R.styleable.ColorMixer_color, color);
			a.recycle();
		}
		setColor(color);
	}

	public int getColor() {
		// Color.rgb fixes alpha at 255, so any alpha in a colour given to setColor is dropped; for
		// example, progresses 0x12, 0xFF and 0x34 give 0xFF12FF34.
		return Color.rgb(red.getProgress(), green.getProgress(), blue.getProgress());
	}

	public void setColor(int color) {
		red.setProgress(Color.red(color));
		green.setProgress(Color.green(color));
		blue.setProgress(Color.blue(color));
		// Repaints directly because setProgress does not call the listener when a slider already
		// holds that value, for example when black is set on sliders that are still at 0.
		swatch.setBackgroundColor(getColor());
	}
}
