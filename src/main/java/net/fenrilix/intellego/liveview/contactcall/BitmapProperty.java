package net.fenrilix.intellego.liveview.contactcall;

import android.graphics.Bitmap;

/**
 * Bitmap properties
 */
public class BitmapProperty {
    /**
     * Defaults until a setter runs: sizes stay 0 until a non-null bitmap is set, align starts at 1
     * and border at "top".
     */
    private Bitmap mBitmap = null;
    private int mBitmapWidth = 0;
	private int mBitmapHeight = 0;
	private int mBitmapTopPosition = 0;
	private int mBitmapAlign = 1;
	private String mBitmapBorder = "top";

    /**
     * Gets the bitmap.
     *
     * @return The bitmap.
     */

    public Bitmap getBitmap() {
    	return mBitmap;
    }
    
    /**
     * Sets the bitmap.
     *
     * @param _bitmap
     */

     public void setBitmap(Bitmap _bitmap) {
    	 // Width and height are copied from the bitmap only when it is non-null, so setting null
    	 // keeps the previous dimensions.
    	 mBitmap = _bitmap;
   		if (mBitmap != null) {	
     		mBitmapWidth = mBitmap.getWidth();
    		mBitmapHeight = mBitmap.getHeight();
     	}
     }
	/**
	 * Sets the bitmap width.
	 *
	 * @param _bitmapWidth   
	 */

	public void setBitmapWidth(int _bitmapWidth) {
		// Overrides the width taken from the bitmap; a later setBitmap with a non-null bitmap
		// replaces it again.
		this.mBitmapWidth = _bitmapWidth;
	}

    /**
     * Gets the bitmap width.
     *
     * @return The bitmap width.
     */

    public int getBitmapWidth() {
    	return mBitmapWidth;
    }
    
	/**
	 * Sets the bitmap height.
	 *
	 * @param _bitmapHeight   
	 */

	public void setBitmapHeight(int _bitmapHeight) {
		this.mBitmapHeight = _bitmapHeight;
	}

    /**
     * Gets the bitmap height.
     *
     * @return The bitmap height.
     */

    public int getBitmapHeight() {
    	return mBitmapHeight;
    }

	/**
	 * Sets the bitmap top position.
	 *
	 * @param _bitmapTopPosition
	 */

	public void setBitmapTopPosition(int _bitmapTopPosition) {
		this.mBitmapTopPosition = _bitmapTopPosition;
	}

    /**
     * Gets the bitmap top position.
     *
     * @return The bitmap top position.
     */

    public int getBitmapTopPosition() {
    	return mBitmapTopPosition;
    }

	/**
	 * Sets the bitmap align.
	 *
	 * @param _bitmapAlign
	 */

	public void setBitmapAlign(int _bitmapAlign) {
		this.mBitmapAlign = _bitmapAlign;
	}

    /**
     * Gets the bitmap align.
     *
     * @return The bitmap align.
     */

    public int getBitmapAlign() {
    	return mBitmapAlign;
    }

	/**
	 * Sets the bitmap border.
	 *
	 * @param _bitmapBorder
	 */

	public void setBitmapBorder(String _bitmapBorder) {
		this.mBitmapBorder = _bitmapBorder;
	}

    /**
     * Gets the bitmap border.
     *
     * @return The bitmap border.
     */

    public String getBitmapBorder() {
    	return mBitmapBorder;
    }
}
