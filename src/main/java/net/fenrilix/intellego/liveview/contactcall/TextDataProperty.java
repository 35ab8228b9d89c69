/*
 * Holds the look and placement of one piece of text for a 128-pixel-wide screen, and keeps a fill
 * TextPaint and an outline TextPaint in step with its fields. The size, anti-alias and style
 * setters update both paints, setColor updates only the fill paint, and the stroke setters update
 * only the outline paint. computeWidth measures the text with the fill paint and shrinks the
 * running font size until the text fits or a floor is reached. copyOf rebuilds every field through
 * the setters on a fresh instance.
 */
package net.fenrilix.intellego.liveview.contactcall;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

public class TextDataProperty {
	private int mInitFontSize = 15;
	/**
	 * Size used for drawing and measuring; computeWidth lowers it step by step from mInitFontSize.
	 */
	private int mRunFontSize = mInitFontSize;
	private boolean mAntiAlias = true;
	private int mColor = Color.WHITE;
	private boolean mStroke = false;
	private int mStrokeColor = Color.BLACK;
	private int mStrokeWidth = 4;
	private int mPosX = 0;
	private int mPosY = 0;
	private String mBorder = TextData.BORDER_TOP;
	/**
	 * Percent of mInitFontSize that computeWidth may shrink the font by; 0 allows no shrinking.
	 */
	private int mSizeDecrease = 0;
	private int mRows = 1;
	private int mAlign = TextData.ALIGN_CENTER;
	private int mWidth = 0;
	private String mText = null;
	private int mStyle = Typeface.NORMAL;
	private TextPaint mTextPaint = new TextPaint();
	/**
	 * Outline paint that TextData draws before the fill paint when mStroke is set, giving an
	 * outline behind the text.
	 */
	private TextPaint mStrokePaint;

	
	public TextDataProperty() {
		mTextPaint.setTextSize(mInitFontSize);
		mTextPaint.setAntiAlias(mAntiAlias);
		mTextPaint.setColor(mColor);
		mTextPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, mStyle));

		mStrokePaint = new TextPaint();
		mStrokePaint.setTextSize(mInitFontSize);
		mStrokePaint.setAntiAlias(mAntiAlias);
		mStrokePaint.setColor(mStrokeColor);
		mStrokePaint.setStrokeWidth(mStrokeWidth);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, mStyle));
	}
	
	/**
	 * Also resets the running size, so any shrink from an earlier computeWidth is dropped.
	 */
	public void setInitFontSize(int _f) {
		mInitFontSize = _f;
		mRunFontSize = mInitFontSize;
		mTextPaint.setTextSize(_f);
		mStrokePaint.setTextSize(_f);
	}
	
	public int getInitFontSize() {
		return mInitFontSize;
	}

	/**
	 * Leaves mInitFontSize alone, so the next computeWidth still starts from the initial size.
	 */
	public void setRunFontSize(int _f) {
		mRunFontSize = _f;
		mTextPaint.setTextSize(_f);
		mStrokePaint.setTextSize(_f);
	}
	
	public int getRunFontSize() {
		return mRunFontSize;
	}

	public void setAntiAlias(boolean _a) {
		mAntiAlias = _a;
		mTextPaint.setAntiAlias(_a);
		mStrokePaint.setAntiAlias(_a);
	}
	
	public boolean isAntiAlias() {
		return mAntiAlias;
	}
	
	public void setColor(int _c) {
		mColor = _c;
		mTextPaint.setColor(_c);
	}

	public int getColor() {
		return mColor;
	}
	
	public void setStroke(boolean _s) {
		mStroke = _s;
	}
	
	public boolean isStroke() {
		return mStroke;
	}
	
	public void setStrokeColor(int _c) {
		mStrokeColor = _c;
		mStrokePaint.setColor(_c);
	}

	public int getStrokeColor() {
		return mStrokeColor;
	}
	
	public void setStrokeWidth(int _w) {
		mStrokeWidth = _w;
		mStrokePaint.setStrokeWidth(_w);
	}
	
	public int getStrokeWidth() {
		return mStrokeWidth;
	}
	
	public void setPosX(int _x) {
		mPosX = _x;
	}
	
	public int getPosX() {
		return mPosX;
	}
	
	public void setPosY(int _y) {
		mPosY = _y;
	}
	
	public int getPosY() {
		return mPosY;
	}
	
	public TextPaint getTextPaint() {
		return mTextPaint;
	}
	
	public TextPaint getStrokePaint() {
		return mStrokePaint;
	}
	
	public void setBorder(String _b) {
		mBorder = _b;
	}
	
	public String getBorder() {
		return mBorder;
	}
	
	public void setSizeDecrease(int _d) {
		mSizeDecrease = _d;
	}
	
	public int getSizeDecrease() {
		return mSizeDecrease;
	}

	public void setRows(int _r) {
		mRows = _r;
	}
	
	public int getRows() {
		return mRows;
	}
	
	public void setAlign(int _a) {
		mAlign = _a;
	}
	
	public int getAlign() {
		return mAlign;
	}
	
	public void setWidth(int _w) {
		mWidth = _w;
	}
	
	public int getWidth() {
		return mWidth;
	}
	
	/**
	 * Calculate the text width. If the text width is greater than the lcd screen size,
	 * the font size will be reduced by 1 until either the font size is equal or smaller
	 * than minimum size or the text width is not larger than LCD size. If the width is still
	 * larger than the LCD size, clipping will be applied.
	 * 
	 * The size decrease is defined in percent of the initial font size.
	 * 
	 * @return true - success, false - failed
	 */
	public boolean computeWidth() {
		// Floor for shrinking, e.g. size 15 with decrease 20 gives 12.0; with decrease 10 it gives
		// 13.5, which the loop truncates to 13.
		double min = mInitFontSize  * (1.0- mSizeDecrease / 100.0);
		boolean ret = true;
		setRunFontSize(mInitFontSize);
		
		// With null text, mWidth keeps its earlier value, and the clip check below still applies
		// to it.
		if (mText != null && mTextPaint != null) {
			boolean loop;
			do {
				mWidth = (int)mTextPaint.measureText(mText);
				// Each pass drops one point and measures again, e.g. from 15 down to at most 12 in
				// the example above.
				if (mWidth > 128 && mRunFontSize > (int)min) {
					setRunFontSize(mRunFontSize-1);
					loop = true;
				} else {
					loop = false;
				}
				
			} while (loop);
		}
		
		// Returning false tells TextData.composeMultiRow that the text doesn't fit, so it splits
		// the line at a space or forces a clipped row.
		if (mWidth > 128) {
			mWidth = 128;
			ret = false;
		}
		
		return ret;
	}
	
	public void setText(String _s) {
		mText = _s;
	}
	
	public String getText() {
		return mText;
	}
	
	/**
	 * Builds the copy through setters, so it gets its own paints configured from these fields.
	 */
	public TextDataProperty copyOf() {
		TextDataProperty tp = new TextDataProperty();
		
	    tp.setAlign(mAlign);
	    tp.setAntiAlias(mAntiAlias);
	    tp.setBorder(mBorder);
	    tp.setColor(mColor);
	    tp.setPosX(mPosX);
	    tp.setPosY(mPosY);
	    tp.setRows(mRows);
	    tp.setInitFontSize(mInitFontSize);
	    // Must come after setInitFontSize, which resets the running size; reversed, a shrunk size
	    // would be lost.
	    tp.setRunFontSize(mRunFontSize);
	    tp.setSizeDecrease(mSizeDecrease);
	    tp.setStroke(mStroke);
	    tp.setStrokeColor(mStrokeColor);
	    tp.setStrokeWidth(mStrokeWidth);
	    tp.setText(mText);
	    tp.setWidth(mWidth);
	    tp.setStyle(mStyle);
		
		return tp;
	}
	
	public void setStyle(int _t) {
		mStyle = _t;
		Typeface tf = Typeface.create(Typeface.SANS_SERIF, mStyle);
		mTextPaint.setTypeface(tf);
		mStrokePaint.setTypeface(tf);
	}
	
	public int getStyle() {
		// Reads the style back from the fill paint's typeface rather than from mStyle, and gives
		// -1 if the paint has no typeface.
		Typeface tf = mTextPaint.getTypeface();
		return (tf != null)? tf.getStyle(): -1;
	}
	
}
