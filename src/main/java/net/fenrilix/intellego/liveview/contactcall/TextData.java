package net.fenrilix.intellego.liveview.contactcall;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.sonyericsson.extras.liveview.plugins.LiveViewAdapter;
import com.sonyericsson.extras.liveview.plugins.PluginUtils;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Collects text and bitmap properties, draws them onto one 128x128 frame and sends only the part
 * that changed since the last frame sent.
 */
public class TextData {
	
	private ArrayList<TextDataProperty> mTextList = new ArrayList<TextDataProperty>();
	private ArrayList<BitmapProperty> mBitmapList = new ArrayList<BitmapProperty>();
	private int mTextIndex = -1;
	private int mBitmapIndex = -1;
	private Bitmap mLastBitmap = null;
	private boolean mOptimize = false;

	public static final String BORDER_TOP = "top";
	public static final String BORDER_BOTTOM = "bottom";

	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;
	
	public void init(SharedPreferences _prefs) {
		mTextList = new ArrayList<TextDataProperty>();
		mBitmapList = new ArrayList<BitmapProperty>();
		mTextIndex = -1;
		mBitmapIndex = -1;
		mOptimize = _prefs.getBoolean("optimizeTransfer", false);
	}
	
	public int add(TextDataProperty _property) {
		int ret = -1;
		if (_property != null && _property.getText() != null) {
			mTextList.add(_property);
			ret = mTextList.size()-1;
		}
		return ret;
	}
	
	public int add(BitmapProperty _property) {
		int ret = -1;
		if (_property != null && _property.getBitmap() != null) {
			mBitmapList.add(_property);
			ret = mBitmapList.size()-1;
		}
		return ret;
	}
	public TextDataProperty getTextProperty(int _i) {
		if (_i >= 0 && _i < mTextList.size()) {
			return mTextList.get(_i);
		} else {
			return null;
		}
	}
	
	public BitmapProperty getBitmapProperty(int _i) {
		if (_i>=0 && _i < mBitmapList.size()) {
			return mBitmapList.get(_i);
		} else {
			return null;
		}
	}
	
	/**
	 * The cursor advances even when this returns false, and only init() resets it, so each added
	 * text is drawn by one send at most.
	 */
	public boolean nextText() {
		boolean ret = false;
		mTextIndex++;
		if (mTextList.size() > 0 && mTextIndex < mTextList.size()) {
			ret = true;
		}
		return ret;
	}
	
	public boolean nextBitmap() {
		boolean ret = false;
		mBitmapIndex++;
		if (mBitmapList.size() > 0 && mBitmapIndex < mBitmapList.size()) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Valid only while the last nextText() returned true; index -1 yields null.
	 */
	public TextDataProperty getTextProperty() {
		if (mTextIndex >= 0) {
			return mTextList.get(mTextIndex);
		} else {
			return null;
		}
	}
	
	public BitmapProperty getBitmapProperty() {
		if (mBitmapIndex >= 0) {
			return mBitmapList.get(mBitmapIndex);
		} else {
			return null;
		}
	}
	
	public void sendMultiTextBitmap(LiveViewAdapter adapter, int pluginId) {
		if (adapter != null){
            Bitmap orgBitmap = null;

    		try {
    			// 128x128 is the LCD size that the centering and alignment math below assume.
    			orgBitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.RGB_565);
    		} catch (IllegalArgumentException iae) {
        		return;
    		}
    		
    		Canvas canvas = new Canvas(orgBitmap);
    		
    		
    		// Draw each bitmap from bitmap properties.
    		while (nextBitmap()) {
    			BitmapProperty bp = getBitmapProperty();
    			Bitmap b = Bitmap.createScaledBitmap(bp.getBitmap(), bp.getBitmapWidth(), bp.getBitmapHeight(), true);
    			int x = PluginUtils.centerX(b);
    			int y = bp.getBitmapTopPosition();
    			if (bp.getBitmapBorder().equals(BORDER_BOTTOM)) {
    				// Shift the y position to make the bitmap bottom at y position.
    				y = y - b.getHeight();
    			}
    			if (bp.getBitmapAlign() == ALIGN_LEFT) {
    				x = 0;
    			} else if (bp.getBitmapAlign() == ALIGN_RIGHT) {
    				x = 128 - b.getWidth();
    			}
    			// Bitmaps are drawn before texts, so text always lands on top.
    			canvas.drawBitmap(b, x, y, new Paint(Paint.FILTER_BITMAP_FLAG));
    		}

    		// Draw each text from text properties.
    		while (nextText()) {
    			TextDataProperty tp = getTextProperty();
    			if (tp.isStroke()) {
            		// The stroke is drawn first so the fill paint covers its inner half and leaves
            		// an outline.
            		canvas.drawText(tp.getText(), tp.getPosX(), translateTextPosY(tp), tp.getStrokePaint());
    			}
        		canvas.drawText(tp.getText(), tp.getPosX(), translateTextPosY(tp), tp.getTextPaint());
    		}
    		
    		// Nothing is sent when diff[4] is 0, meaning no pixel changed.
    		int[] diff = diffCoord(mLastBitmap, orgBitmap);
    		if (diff[4] != 0) {
    			// The copy is taken before sending so the next frame is compared against this one.
    			mLastBitmap = Bitmap.createBitmap(orgBitmap);
        		Bitmap diffBitmap = Bitmap.createBitmap(orgBitmap, diff[0], diff[1], diff[2], diff[3]);
            	try {
                	adapter.sendImageAsBitmap(pluginId, diff[0], diff[1], diffBitmap);
                } catch (Exception e) {
                	// Make the last bitmap to null to force sending it again next time to refresh the whole screen.
                	mLastBitmap = null;
                    Log.e("LV ContactCall Plugin", "Failed to send bitmap.", e);
                }
    		}
		}
	}
	
	/**
	 * Returns {x, y, width, height, changed}. Without optimizeTransfer, or with no same-sized
	 * previous frame, it is the whole bitmap at 0,0 with changed = 1.
	 */
	public int[] diffCoord(Bitmap _old, Bitmap _new) {
		int w = _new.getWidth();
		int h = _new.getHeight();
		int startx = w-1;
		int starty = h-1;
		int endx = 0;
		int endy = 0;
		int[] r = new int[5];
		// Set the default values to be the whole bitmap.
		r[2] = w;
		r[3] = h;
		r[4] = 1;
		
		if (mOptimize && _old != null && _old.getWidth() == w && _old.getHeight() == h) {
			// Compares every pixel, 16384 getPixel pairs for a 128x128 frame.
			for (int x=0; x<w; x++) {
				for (int y=0; y<h; y++) {
					if (_old.getPixel(x, y) != _new.getPixel(x, y)) {
						// Check and save the min and max where old and new bitmap are different.
						startx = Math.min(x, startx);
						starty = Math.min(y, starty);
						endx = Math.max(x, endx);
						endy = Math.max(y, endy);
					}
				}
			}
			// Compute the x,y,width,height to be used as diff coordinates.
			r[0] = startx;
			r[1] = starty;
			r[2] = endx-startx+1;
			r[3] = endy-starty+1;
			// With no difference, startx stays w-1 and endx 0, so width is 2-w, -126 for w=128,
			// and changed becomes 0. One changed pixel at (10,20) gives {10,20,1,1,1}.
			r[4] = (r[2] > 0 && r[3] > 0)? 1: 0;
		}
		
		return r;
	}
	
	public static int getTextPosX(TextDataProperty _property) {
		int x = 0;
		if (_property.getAlign() == ALIGN_CENTER) {
			x = centerX(_property.getWidth());
		} else if (_property.getAlign() == ALIGN_RIGHT) {
			x = 128 - _property.getWidth();
		}
		return x;
	}
	
	/**
	 * drawText takes the baseline as y; for a top border, posY 0 with font 15 gives baseline 15.
	 */
	public static int translateTextPosY(TextDataProperty _property) {
		int y = _property.getPosY();
		if (_property.getBorder().equals(BORDER_TOP)) {
			// Shift Y position down by font size to make text a top origin.
			y+=_property.getRunFontSize();
		}
		return y;
	}
	
	public static String time() {
		Format formatter = new SimpleDateFormat("HH:mm");
		return formatter.format(Calendar.getInstance().getTime());
	}
	
	public static String timeWithSec(long _milis) {
		// Minutes are padded to three digits; 65000 ms gives "001:05".
		return String.format("%03d:%02d", _milis / 60000, _milis / 1000 % 60);
	}
	
	/**
	 * 64 is half the 128-pixel width; a width of 40 gives x = 44.
	 */
	public static int centerX(int _w) {
		return 64 - _w/2;
	}
	
	public static int centerY(int _h) {
		return 64 - _h/2;
	}
	
	/**
	 * Splits the text over up to getRows() rows by moving the last word to the next row until the
	 * row fits.
	 */
	public void composeMultiRow(TextDataProperty _property) {
		ArrayList<Integer> posy = new ArrayList<Integer>();
		ArrayList<Integer> addedPropertyList = new ArrayList<Integer>();
		
		
		// Make a copy of the property so that the original stays un-touched so that
		// it can be used multiple times later.
		TextDataProperty tp = _property.copyOf();
		
		int rows = _property.getRows();
		String txt = null;
		int y = _property.getPosY();
		boolean force = false;
		while (rows > 0) {
			// The last row, or any row after a word could not be split, is added even if too wide;
			// computeWidth() has then clamped its width to 128.
			if (tp.computeWidth() || rows == 1 || force) {
				tp.setPosX(getTextPosX(tp));
				tp.setPosY(y);
				// add() returns -1 for a null text, so a row with nothing left uses up a row count
				// but is not recorded.
				int i = add(tp);
				
				// For the bottom border position, we can't compute the y position until
				// we know how many rows we got. So we saved them first to do re-calculation later.
				if (i != -1) {
					addedPropertyList.add(i);
					posy.add(y);
				}

				rows--;
				
				// Prepare for this next line.
				// Make a copy to reset any values in the previous text property.
				tp = tp.copyOf();
				// The copy keeps this row's possibly shrunk run font size, so the row spacing
				// follows the row just placed.
				if (tp.getBorder().equals(TextData.BORDER_TOP)) {
					// Calculate the next position if it's top position. The next y position will
					// be the text height + padding + current position.
					y = y + tp.getRunFontSize() + 10; // Add 10 for padding between rows.
				} else {
					// Calculate the next position if it's bottom position. The next y position will
					// be -(text height + padding) + current position.
					y = y - tp.getRunFontSize() - 10; // Subtract 10 for padding between rows.
				}
				tp.setText(txt);
				
				// Reset text buffer.
				txt = null;
			} else {
				// Split the text into 2 parts here. The first part goes into this line,
				// the rest of them remain in the text for the next iteration of the loop (for next line).
				String s = tp.getText();
				if (s != null && s.length() > 0) {
					// Moves one word per pass; moved words go in front of those already buffered,
					// so their order is kept.
					int i = s.lastIndexOf(" ");
					if (i != -1) {
						// Set the first part for this line.
						tp.setText(s.substring(0, i));
						
						// Set the next part to text buffer to be used for next line.
						String newTxt = s.substring(i+1);
						newTxt += (txt != null)? " " + txt: "";
						txt = newTxt;
					} else {
						// Space character is not found. Force drawing text for this row, with clipping if needed.
						force = true;
					}
				} else {
					// No text left to place.
					break;
				}
			}
		}
		// Re-calculate the y position and set it to the text property for the bottom border.
		if (_property.getBorder().equals(TextData.BORDER_BOTTOM) && addedPropertyList.size() > 1) {
			int xi = -1;
			for (int i=posy.size()-1; i>=0; i--) {
				xi++;
				getTextProperty(addedPropertyList.get(i)).setPosY(posy.get(xi));
			}
		}
	}

	public void addBitmapCenter(Bitmap _bitmap) {
		BitmapProperty bp = new BitmapProperty();
		bp.setBitmap(_bitmap);
		bp.setBitmapTopPosition(PluginUtils.centerY(_bitmap));
		add(bp);
	}

    public void setLastBitmap(Bitmap mLastBitmap) {
    	this.mLastBitmap = mLastBitmap; 
    }

	public Bitmap getLastBitmap() {
    	return mLastBitmap; 
    }
}
