/*
 * Runs a plugin that lets the user browse contact groups, contacts and their phone numbers, place
 * and end calls, and see a minute clock and an in-call screen on the display driven through
 * mLiveViewAdapter. Button and screen events change mUserMode. Cursor work for groups, contacts
 * and numbers runs on short-lived threads that then post a drawing Runnable to mHandler. Every
 * frame is drawn with the mTextData init, compose and send calls, using state fields shared
 * between those threads and the handler. A repeating alarm and the outgoing-call broadcast arrive
 * through ServiceReceiver, and call ends arrive through PhoneListener; both switch modes and start
 * or stop the drawing loop.
 */
package net.fenrilix.intellego.liveview.contactcall;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;
import com.sonyericsson.extras.liveview.plugins.AbstractPluginService;
import com.zaldavan.android.preference.ListPreferenceMultiSelect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;

import net.fenrilix.intellego.liveview.repository.Repository;

/**
 * LiveView Contact Call
 * 
 * Plugin to show contacts and do phone calls.
 * Advanced features are enabled by a license file.
 */

public class Service extends AbstractPluginService {
	// Filter to catch alarm brodcast
    private static final String INTENT_CLOCK = "net.fenrilix.intellego.liveview.contactcall.CLOCK";
    
	/**
	 * Message.what codes. Each scheduled Runnable is posted under its own code, so stopUpdates can
	 * remove every pending draw, including the self-repeating call-screen loop.
	 */
	private static final int MSG_TYPE_CALLMODE = 1;
	private static final int MSG_TYPE_CLEAR = 2;
	private static final int MSG_TYPE_CONTACTMODE = 3;
	private static final int MSG_TYPE_CLOCK = 4;
	private static final int MSG_TYPE_VOLUME = 5;
	private static final int MSG_TYPE_CALLSIGN = 6;
	/**
	 * Values of mUserMode. The mode decides how button, screen and broadcast events are handled
	 * and which frame is drawn.
	 */
	private static final int MODE_CONTACT = 0;
	private static final int MODE_CLOCK = 1;
	private static final int MODE_OFF = 2;
	private static final int MODE_STOP = 3;
	private static final int MODE_CALL = 4;
	
	// Preference keys
	public static final String PREFERENCES_AUTOSCREENOFF = "autoScreenOff";
	/**
	 * Keys into mSharedPreferences. Align and rows values are stored as strings and parsed with
	 * Integer.parseInt where they are read, so a non-numeric stored value throws
	 * NumberFormatException there; colors, sizes and positions are stored as ints.
	 */
	public static final String PREFERENCES_CALL_SCREEN = "callScreen";
	public static final String PREFERENCES_CATEGORY_EXTRA = "extraCategory";
	public static final String PREFERENCES_CLOCK_ALIGN = "clockAlign";
	public static final String PREFERENCES_CLOCK_BORDER = "clockBorder";
	public static final String PREFERENCES_CLOCK_COLOR = "clockColor";
	public static final String PREFERENCES_CLOCK_MODE = "clockMode";
	public static final String PREFERENCES_CLOCK_POSITION = "clockPosition";
	public static final String PREFERENCES_CLOCK_SIZE = "clockSize";
	public static final String PREFERENCES_CONTACT_ALIGN = "contactAlign";
	public static final String PREFERENCES_CONTACT_BORDER = "contactBorder";
	public static final String PREFERENCES_CONTACT_COLOR = "contactColor";
	public static final String PREFERENCES_CONTACT_POSITION = "contactPosition";
	public static final String PREFERENCES_CONTACT_ROWS = "contactRows";
	public static final String PREFERENCES_CONTACT_SIZE = "contactSize";
	public static final String PREFERENCES_CONTACT_SIZE_DECREASE = "contactSizeDecrease";
	public static final String PREFERENCES_DEFAULT_GROUP = "defaultGroup";
	public static final String PREFERENCES_EXCLUDE_GROUP = "excludeGroup";
	public static final String PREFERENCES_GROUP_ALIGN = "groupAlign";
	public static final String PREFERENCES_GROUP_BORDER = "groupBorder";
	public static final String PREFERENCES_GROUP_COLOR = "groupColor";
	public static final String PREFERENCES_GROUP_POSITION = "groupPosition";
	public static final String PREFERENCES_GROUP_SIZE = "groupSize";
	public static final String PREFERENCES_GROUP_SIZE_DECREASE = "groupSizeDecrease";
	public static final String PREFERENCES_HINTS = "buttonHints";
	public static final String PREFERENCES_INCALL_VOLUME = "inCallVolume";
	public static final String PREFERENCES_LAST_CALLS = "lastCalls";
	public static final String PREFERENCES_OPTIMIZE = "optimizeTransfer";
	public static final String PREFERENCES_PHONE_ALIGN = "phoneAlign";
	public static final String PREFERENCES_PHONE_BORDER = "phoneBorder";
	public static final String PREFERENCES_PHONE_COLOR = "phoneColor";
	public static final String PREFERENCES_PHONE_POSITION = "phonePosition";
	public static final String PREFERENCES_PHONE_SIZE = "phoneSize";
	public static final String PREFERENCES_PHONE_SIZE_DECREASE = "phoneSizeDecrease";
	public static final String PREFERENCES_PHOTO_ALIGN = "photoAlign";
	public static final String PREFERENCES_PHOTO_BORDER = "photoBorder";
	public static final String PREFERENCES_PHOTO_POSITION = "photoPosition";
	public static final String PREFERENCES_PHOTO_SIZE = "photoSize";
	public static final String PREFERENCES_SHOW_CONTACT_NAMES = "showcontactname";
	public static final String PREFERENCES_SHOW_GROUP_NAMES = "showgroupnames";
	public static final String PREFERENCES_SHOW_PHOTO = "showphoto";
	public static final String PREFERENCES_USE_GROUPS = "usegroups";
	public static final String PREFERENCES_VIBRATE = "vibrate";
	
	// Handler for plugin data updates 
	private Handler mHandler = null;
	
	// Runnable classes to be used for scheduled updates
	private Volume mVolume = new Volume();
	/**
	 * One Runnable instance per frame kind is reused for every post. Volume and CallSign carry a
	 * field set just before posting, so a second post overwrites the value a still-pending one
	 * will read.
	 */
	private ContactMode mContactMode = new ContactMode();
	private CallMode mCallMode = new CallMode();
	private Clear mClear = new Clear();
	private Clock mClock = new Clock();
	private CallSign mCallSign = new CallSign();

	// Data used only internally in the service
	private int mGroupId = 0;
	/**
	 * Current browsing selection. The cursor readers write it on worker threads and
	 * sendContactData reads it on the handler thread.
	 */
	private String mGroupName = null;
    private int mContactId = 0;
    private String mContactName = null;
    private String mPhone = null;
    private int mPhoneType = 0;
    private int mPhoneIsPrimary = 0;
    /**
     * Number of phone rows for the current contact; above 1, the number is drawn between arrows to
     * show that left and right step through numbers.
     */
    private int mPhoneCount = 0;
    /**
     * Snapshot for the call screen, kept apart from the browsing selection so that browsing during
     * a call does not change what sendCallData shows.
     */
    private String mCallContactName = null;
    private String mCallPhone = null;
    private Bitmap mCallPhoto = null;
    private Bitmap mStop = null;
    private Bitmap mPhoto = null;
    
    // Various backgrounds
    private Bitmap mClockBkg = null;
    /**
     * Decoded once in onStart; mVol0 to mVol5 are the six volume level images chosen by Volume.
     */
    private Bitmap mReadyBkg = null;
    private Bitmap mVolumeBkg = null;
    private Bitmap mCallBkg = null;
    private Bitmap mVol0 = null;
    private Bitmap mVol1 = null;
    private Bitmap mVol2 = null;
    private Bitmap mVol3 = null;
    private Bitmap mVol4 = null;
    private Bitmap mVol5 = null;
    private Bitmap mCallStart = null;
    
    // Various cursors
    private Cursor mContactsCursor = null;
    private Cursor mPhoneCursor = null;
    private Cursor mGroupCursor = null;
    private Cursor mCallsCursor = null;
    
    // Various plugin status
    private boolean mPluginRunning = false;
    /**
     * Set only by the outgoing-call broadcast. PhoneListener reacts to the idle state only while
     * this is true, so calls that did not pass through that broadcast are ignored.
     */
    private boolean mIsCalling = false;
    /**
     * True while a call started by the select button here is in progress; lets the broadcast and
     * call-end handlers tell such calls from ones dialled elsewhere.
     */
    private boolean mInternalCall = false;
    /**
     * Zero until sendCallData first sees the audio mode in call; set back to zero when the call
     * ends.
     */
    private long mStartCallTime = 0L;
    private int mUserMode = MODE_OFF;	// 0=contact, 1=clock, 2=off, 3=stop, 4=call
    /**
     * Mode to return to when the call screen ends; revertPreviousState restores it and then resets
     * it to MODE_CONTACT.
     */
    private int mPreviousUserMode = MODE_OFF;	// 0=contact, 1=clock, 2=off, 3=stop, 4=call
    private boolean mLastCallIsCurrent = false;	// Used to store when last calls group is active
    
    // Various plugin data
    private TextDataProperty mPhoneProperty = new TextDataProperty();
    /**
     * Persistent styles for the group, contact, number and clock lines. They are loaded in onStart
     * and patched key by key in onSharedPreferenceChangedExtended, while only setText changes on
     * each draw.
     */
    private TextDataProperty mGroupProperty = new TextDataProperty();
    private TextDataProperty mContactProperty = new TextDataProperty();
    private TextDataProperty mClockProperty = new TextDataProperty();
    //Pre Defined Text Format Object
    private TextData mTextData = null;
    
    // Last pressed button (useful to avoid button double press)
    private long mLastButtonTime = 0L;
    /**
     * State for the repeat filter in button(): the time, type and long flag of the last press that
     * was acted upon.
     */
    private String mLastButton = null;
    private boolean mLastButtonLong = false;
    
    // Used to check service data
    private AlarmManager mAlarmManager = null;
    private TelephonyManager mTelephonyManager = null;
    private AudioManager mAudioManager = null;
    private ServiceReceiver mServiceReceiver = null;
    /**
     * Registered in startWork and removed in stopResources.
     */
    private PhoneListener mPhoneListener = null;
    
    // If user has valid registration to advanced features
    private boolean mAdvancedUser = false;
    
    @Override
    public void onStart(Intent intent, int startId)
    {
    	// The super call runs first; mSharedPreferences is read below as already available after
    	// it.
    	super.onStart(intent, startId);

    	mAlarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
    	mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    	// The listener is kept across restarts, so the instance passed to listen() is the same one
    	// later passed with LISTEN_NONE.
    	if(mPhoneListener == null){
    		mPhoneListener = new PhoneListener();
    	}
    	mTextData = new TextData();
    	
        // mHandler doubles as a first-run flag: bitmaps are decoded and text styles loaded only on
        // the first onStart, while the service handles and mTextData are refreshed every time. The
        // Handler binds to the looper of the thread calling onStart, and every posted Runnable
        // runs there.
        if (mHandler == null)
        {
        	mHandler = new Handler();
	    
    		mStop = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.stop));
    		mClockBkg = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.clockbkg));
    		mReadyBkg = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.readybkg));
    		mVolumeBkg = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.volumebkg));
    		mCallBkg = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.callbkg));
    		mVol0 = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.vol_0));
    		mVol1 = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.vol_1));
    		mVol2 = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.vol_2));
    		mVol3 = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.vol_3));
    		mVol4 = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.vol_4));
    		mVol5 = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.vol_5));
    		mCallStart = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.call));
    		
    		// Group line: a single row placed from the top border by default.
    		mGroupProperty.setColor(mSharedPreferences.getInt(PREFERENCES_GROUP_COLOR, 0xFF999999));
    		mGroupProperty.setInitFontSize(mSharedPreferences.getInt(PREFERENCES_GROUP_SIZE, 12));
    		mGroupProperty.setPosY(mSharedPreferences.getInt(PREFERENCES_GROUP_POSITION, 1));
    		mGroupProperty.setAlign(Integer.parseInt(mSharedPreferences.getString(PREFERENCES_GROUP_ALIGN, "1")));
    		mGroupProperty.setBorder(mSharedPreferences.getString(PREFERENCES_GROUP_BORDER, "top"));
    		mGroupProperty.setSizeDecrease(mSharedPreferences.getInt(PREFERENCES_GROUP_SIZE_DECREASE, 10));
    		mGroupProperty.setRows(1);
    		mGroupProperty.setStroke(true);
    		
    		mContactProperty.setColor(mSharedPreferences.getInt(PREFERENCES_CONTACT_COLOR, 0xFF00FF00));
    		mContactProperty.setInitFontSize(mSharedPreferences.getInt(PREFERENCES_CONTACT_SIZE, 20));
    		mContactProperty.setPosY(mSharedPreferences.getInt(PREFERENCES_CONTACT_POSITION, 40));
    		mContactProperty.setAlign(Integer.parseInt(mSharedPreferences.getString(PREFERENCES_CONTACT_ALIGN, "1")));
    		mContactProperty.setBorder(mSharedPreferences.getString(PREFERENCES_CONTACT_BORDER, "top"));
    		mContactProperty.setSizeDecrease(mSharedPreferences.getInt(PREFERENCES_CONTACT_SIZE_DECREASE, 10));
    		// The contact name may wrap over the configured row count, which defaults to 2.
    		mContactProperty.setRows(Integer.parseInt(mSharedPreferences.getString(PREFERENCES_CONTACT_ROWS, "2")));
    		mContactProperty.setStroke(true);
    		
    		// Number line anchored to the bottom border at position 127 by default.
    		mPhoneProperty.setColor(mSharedPreferences.getInt(PREFERENCES_PHONE_COLOR, 0xFFFF0000));
    		mPhoneProperty.setInitFontSize(mSharedPreferences.getInt(PREFERENCES_PHONE_SIZE, 17));
    		mPhoneProperty.setPosY(mSharedPreferences.getInt(PREFERENCES_PHONE_POSITION, 127));
    		mPhoneProperty.setAlign(Integer.parseInt(mSharedPreferences.getString(PREFERENCES_PHONE_ALIGN, "1")));
    		mPhoneProperty.setBorder(mSharedPreferences.getString(PREFERENCES_PHONE_BORDER, "bottom"));
    		mPhoneProperty.setSizeDecrease(mSharedPreferences.getInt(PREFERENCES_PHONE_SIZE_DECREASE, 20));
    		mPhoneProperty.setRows(1);
    		mPhoneProperty.setStroke(true);
    		
    		mClockProperty.setColor(mSharedPreferences.getInt(PREFERENCES_CLOCK_COLOR, 0xFF999999));
    		mClockProperty.setInitFontSize(mSharedPreferences.getInt(PREFERENCES_CLOCK_SIZE, 30));
    		mClockProperty.setPosY(mSharedPreferences.getInt(PREFERENCES_CLOCK_POSITION, 49));
    		mClockProperty.setAlign(Integer.parseInt(mSharedPreferences.getString(PREFERENCES_CLOCK_ALIGN, "1")));
    		mClockProperty.setBorder(mSharedPreferences.getString(PREFERENCES_CLOCK_BORDER, "top"));
    		// The clock text has no size decrease and uses a bold face.
    		mClockProperty.setSizeDecrease(0);
    		mClockProperty.setRows(1);
    		mClockProperty.setStroke(true);
    		mClockProperty.setStyle(Typeface.BOLD);
        }
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // stopWork needs mHandler, which is created in onStart.
        stopWork();
    }
    
    @Override
    protected boolean isSandboxPlugin() 
    {
        return true;
    }
    
    @Override
    protected void startWork() 
    {
    	// Acts only after startPlugin has set mPluginRunning; a call before that does nothing.
    	if(mPluginRunning){
    		Log.d("LV ContactCall Plugin", "Start work.");
    		
    		// With the plugin switched off in preferences, the stop icon is shown instead of
    		// registering the receiver and listener.
    		if (mSharedPreferences.getBoolean("pluginEnabled", true)) {
                vibrate(100);
                
                setServiceReceiver(true);
                setPhoneListener(true);
                // sendStart sets contact mode and loads the first group on a worker thread, which
                // then posts the first contact frame.
                sendStart();
            } else {
                sendStop();
            }
    	}
    }
    
    @Override
    protected void stopWork() 
    {
    	Log.d("LV ContactCall Plugin", "Stop work.");
        
    	// Cursors, the receiver, the listener and the clock alarm are released before pending
    	// draws are removed; the stop icon is sent only while the plugin is marked running.
    	stopResources();
        stopUpdates();
    	
    	if(mPluginRunning){
    		sendStop();
    	}
    }

    @Override
    protected void onServiceConnectedExtended(ComponentName className, IBinder service) 
    {
    }

    @Override
    protected void onServiceDisconnectedExtended(ComponentName className) 
    {
    }

    @Override
    protected void onSharedPreferenceChangedExtended(SharedPreferences prefs, String key) 
    {
		//Check what preference has changed and update accordingly.
		if(key.equals(PREFERENCES_GROUP_COLOR)){
			mGroupProperty.setColor(prefs.getInt(PREFERENCES_GROUP_COLOR, 0xFF999999));
		}

		if(key.equals(PREFERENCES_GROUP_SIZE)){
			mGroupProperty.setInitFontSize(prefs.getInt(PREFERENCES_GROUP_SIZE, 12));
		}

		if(key.equals(PREFERENCES_GROUP_POSITION)){
			mGroupProperty.setPosY(prefs.getInt(PREFERENCES_GROUP_POSITION, 1));
		}

		if(key.equals(PREFERENCES_GROUP_ALIGN)){
			mGroupProperty.setAlign(Integer.parseInt(prefs.getString(PREFERENCES_GROUP_ALIGN, "1")));
		}

		if(key.equals(PREFERENCES_GROUP_BORDER)){
			mGroupProperty.setBorder(prefs.getString(PREFERENCES_GROUP_BORDER, "top"));
		}

		if(key.equals(PREFERENCES_GROUP_SIZE_DECREASE)){
			mGroupProperty.setSizeDecrease(prefs.getInt(PREFERENCES_GROUP_SIZE_DECREASE, 10));
		}

		if(key.equals(PREFERENCES_CONTACT_COLOR)){
			mContactProperty.setColor(prefs.getInt(PREFERENCES_CONTACT_COLOR, 0xFF00FF00));
		}

		if(key.equals(PREFERENCES_CONTACT_SIZE)){
			mContactProperty.setInitFontSize(prefs.getInt(PREFERENCES_CONTACT_SIZE, 20));
		}

		if(key.equals(PREFERENCES_CONTACT_POSITION)){
			mContactProperty.setPosY(prefs.getInt(PREFERENCES_CONTACT_POSITION, 40));
		}

		if(key.equals(PREFERENCES_CONTACT_ALIGN)){
			mContactProperty.setAlign(Integer.parseInt(prefs.getString(PREFERENCES_CONTACT_ALIGN, "1")));
		}

		if(key.equals(PREFERENCES_CONTACT_BORDER)){
			mContactProperty.setBorder(prefs.getString(PREFERENCES_CONTACT_BORDER, "top"));
		}

		if(key.equals(PREFERENCES_CONTACT_SIZE_DECREASE)){
			mContactProperty.setSizeDecrease(prefs.getInt(PREFERENCES_CONTACT_SIZE_DECREASE, 10));
		}

		if(key.equals(PREFERENCES_CONTACT_ROWS)){
			mContactProperty.setRows(Integer.parseInt(prefs.getString(PREFERENCES_CONTACT_ROWS, "2")));
		}

		if(key.equals(PREFERENCES_PHONE_COLOR)){
			mPhoneProperty.setColor(prefs.getInt(PREFERENCES_PHONE_COLOR, 0xFFFF0000));
		}

		if(key.equals(PREFERENCES_PHONE_SIZE)){
			mPhoneProperty.setInitFontSize(prefs.getInt(PREFERENCES_PHONE_SIZE, 17));
		}

		if(key.equals(PREFERENCES_PHONE_POSITION)){
			mPhoneProperty.setPosY(prefs.getInt(PREFERENCES_PHONE_POSITION, 127));
		}

		if(key.equals(PREFERENCES_PHONE_ALIGN)){
			mPhoneProperty.setAlign(Integer.parseInt(prefs.getString(PREFERENCES_PHONE_ALIGN, "1")));
		}

		if(key.equals(PREFERENCES_PHONE_BORDER)){
			mPhoneProperty.setBorder(prefs.getString(PREFERENCES_PHONE_BORDER, "bottom"));
		}

		if(key.equals(PREFERENCES_PHONE_SIZE_DECREASE)){
			mPhoneProperty.setSizeDecrease(prefs.getInt(PREFERENCES_PHONE_SIZE_DECREASE, 20));
		}

		if(key.equals(PREFERENCES_CLOCK_COLOR)){
			mClockProperty.setColor(prefs.getInt(PREFERENCES_CLOCK_COLOR, 0xFF999999));
		}

		if(key.equals(PREFERENCES_CLOCK_SIZE)){
			mClockProperty.setInitFontSize(prefs.getInt(PREFERENCES_CLOCK_SIZE, 30));
		}

		if(key.equals(PREFERENCES_CLOCK_POSITION)){
			mClockProperty.setPosY(prefs.getInt(PREFERENCES_CLOCK_POSITION, 49));
		}

		if(key.equals(PREFERENCES_CLOCK_ALIGN)){
			mClockProperty.setAlign(Integer.parseInt(prefs.getString(PREFERENCES_CLOCK_ALIGN, "1")));
		}

		if(key.equals(PREFERENCES_CLOCK_BORDER)){
			mClockProperty.setBorder(prefs.getString(PREFERENCES_CLOCK_BORDER, "top"));
		}
		
		// A screen timing change is applied at once only while contact mode is shown; other modes
		// read the key when they next enter contact mode.
		if(mUserMode == MODE_CONTACT && key.equals(PREFERENCES_AUTOSCREENOFF)){
			if (prefs.getBoolean(PREFERENCES_AUTOSCREENOFF, true)) {
                mLiveViewAdapter.screenOnAuto(mPluginId);
            } else {
            	mLiveViewAdapter.screenOn(mPluginId);
            }
		}
		
		// Turning clock mode off while the clock is shown blanks the screen.
		if(mUserMode == MODE_CLOCK && key.equals(PREFERENCES_CLOCK_MODE)){
			if(!prefs.getBoolean(PREFERENCES_CLOCK_MODE, true)){
				mLiveViewAdapter.screenOff(mPluginId);
			}
		}
    }
    
    @Override
    protected void startPlugin(){
    	Log.d("LV ContactCall Plugin", "Start plugin.");
    	
    	// Set some initial data at start
    	mUserMode = MODE_CONTACT;
    	// Clears every selection and call field so nothing from an earlier session is drawn, then
    	// checks the licence, replaces mTextData and starts work.
    	mPluginRunning = true;
    	mGroupId = 0;
    	mGroupName = null;
    	mContactId = 0;
    	mContactName = null;
    	mPhone = null;
    	mPhoneType = 0;
    	mPhoneIsPrimary = 0;
    	mPhoneCount = 0;
    	mCallContactName = null;
    	mCallPhone = null;
    	mCallPhoto = null;
    	mPhoto = null;
    	mIsCalling = false;
    	mInternalCall = false;
    	mStartCallTime = 0L;
    	mPreviousUserMode = MODE_CONTACT;
    	mLastCallIsCurrent = false;
        mLastButtonTime = 0L;
        mLastButton = null;
        mLastButtonLong = false;
        
        // Check if the user is registered for advanced features
        mAdvancedUser = checkUser(this);
        // Reset the text data
        mTextData = new TextData();
        
    	startWork();
    }
    
    @Override
    protected void stopPlugin(){
    	Log.d("LV ContactCall Plugin", "Stop plugin.");
    	
    	// stopWork runs while mPluginRunning is still true, so the stop icon is still sent.
    	stopWork();
    	mPluginRunning = false;
    	mUserMode = MODE_OFF;
    	mPreviousUserMode = MODE_OFF;
    	mLiveViewAdapter.screenOnAuto(mPluginId);
    }
    
    /**
     * Synchronized on the service like the move methods, so cursors are not closed while a worker
     * thread is stepping through them.
     */
    private synchronized void stopResources(){
    	if(mContactsCursor != null){
    		mContactsCursor.close();
    	}
    	
    	if(mPhoneCursor != null){
    		mPhoneCursor.close();
    	}
    	
    	if(mGroupCursor != null){
    		mGroupCursor.close();
    	}
    	
    	if(mCallsCursor != null){
    		mCallsCursor.close();
    	}
    	
    	setServiceReceiver(false);
    	setPhoneListener(false);
    	stopClock();
    }
    
    @Override
    protected void button(String buttonType, boolean doublepress, boolean longpress) 
    {
    	Log.d("LV ContactCall Plugin", "Button pressed - type " + buttonType + ", doublepress " + doublepress + ", longpress " + longpress);
    	
    	// While the plugin is disabled, any button only shows the stop icon.
    	if (!mSharedPreferences.getBoolean("pluginEnabled", true)) {
    		sendStop();
    	} else {
    		// In contact mode, a long left or right press that matches the last acted-upon press
    		// and comes within 2000 ms is dropped. A dropped press does not refresh the time, so
    		// with presses at 0, 1500 and 2100 ms the first and third are acted on.
    		if (
    				mUserMode == MODE_CONTACT && (
    						buttonType.equalsIgnoreCase("right") || 
    						buttonType.equalsIgnoreCase("left")
    						) &&
					mLastButton != null && 
					mLastButton.equalsIgnoreCase(buttonType) &&
					longpress &&
					mLastButtonLong == longpress &&
					System.currentTimeMillis() - mLastButtonTime < 2000L
					){
    			// Ignore a repeated long press of left/right within two seconds
    		} else {
    			// Recorded before dispatch, so the next press is compared against this one.
    			mLastButtonTime = System.currentTimeMillis();
    			mLastButton = buttonType;
    			mLastButtonLong = longpress;
    			buttonAction(buttonType, longpress);
    		}
    	}
    }
    
    @Override
    protected void displayCaps(int displayWidthPx, int displayHeightPx) 
    {
    	Log.d("LV ContactCall Plugin", "Display caps - width " + displayWidthPx + ", height " + displayHeightPx);
    }
    
    @Override
    protected void onUnregistered() throws RemoteException 
    {
    	Log.d("LV ContactCall Plugin", "Service onUnregistered().");
    	stopWork();
    }
    
    @Override
    protected void openInPhone(String openInPhoneAction) 
    {
    }
    
    @Override
    protected void screenMode(int mode)
    {
    	// A mode value of 0 means the screen went off; any other value is treated as on.
    	Log.d("LV ContactCall Plugin", "Screen Mode - screen is now " + (mode == 0 ? "OFF" : "ON"));
    	
    	// Screen off: contact and call modes fall to the clock if it is enabled, or else to off.
    	// The clock falls to off, and stop mode sends the stop icon again. A screen-on event
    	// matters only from off mode.
    	if(mode == 0) {
    		// The screen is now turned off
    		quickClear();
    		
    		if (mUserMode == MODE_CONTACT ||
    			mUserMode == MODE_CALL) {
    			if(mSharedPreferences.getBoolean(PREFERENCES_CLOCK_MODE, true)) {
    				mUserMode = MODE_CLOCK;
        			startClock();
    			} else {
    				mUserMode = MODE_OFF;
    				stopUpdates();
    			}
    		} else if (mUserMode == MODE_CLOCK) {
    			mUserMode = MODE_OFF;
				stopClock();
				stopUpdates();
    		} else if (mUserMode == MODE_STOP) {
    			sendStop();
    		}
    	} else if (mUserMode == MODE_OFF) {
    		if(mSharedPreferences.getBoolean(PREFERENCES_CLOCK_MODE, true)) {
    			mUserMode = MODE_CLOCK;
    			startClock();
    		} else if (mIsCalling && mAdvancedUser && mSharedPreferences.getBoolean(PREFERENCES_CALL_SCREEN, true)) {
    			mUserMode = MODE_CALL;
    			mLiveViewAdapter.screenOn(mPluginId);
    			scheduleCallMode();
    		} else {
    			mUserMode = MODE_CONTACT;
    			if (mSharedPreferences.getBoolean(PREFERENCES_AUTOSCREENOFF, true)) {
    				mLiveViewAdapter.screenOnAuto(mPluginId);
    			} else {
    				mLiveViewAdapter.screenOn(mPluginId);
    			}
    			scheduleContactMode();
    		}
    		
    	}
    }
    
    /**
     * Removes pending messages of every kind. Each schedule method that starts a new screen calls
     * this first, so only one frame kind stays queued.
     */
    private void stopUpdates(){
    	mHandler.removeMessages(MSG_TYPE_CALLMODE);
		mHandler.removeMessages(MSG_TYPE_CONTACTMODE);
		mHandler.removeMessages(MSG_TYPE_CLEAR);
		mHandler.removeMessages(MSG_TYPE_VOLUME);
		mHandler.removeMessages(MSG_TYPE_CLOCK);
		mHandler.removeMessages(MSG_TYPE_CALLSIGN);
    }
    
    private void scheduleClock(){
    	stopUpdates();
    	// Message.obtain with a Runnable makes it the callback, so the handler runs the Runnable
    	// and `what` only tags the message for removal.
    	Message msg = Message.obtain(mHandler, mClock);
    	msg.what = MSG_TYPE_CLOCK;
    	mHandler.sendMessage(msg);
    }
    
    private void scheduleContactMode(){
    	stopUpdates();
    	Message msg = Message.obtain(mHandler, mContactMode);
    	msg.what = MSG_TYPE_CONTACTMODE;
    	mHandler.sendMessage(msg);
    }
    
    private void scheduleCallMode() {
    	stopUpdates();
    	Message msg = Message.obtain(mHandler, mCallMode);
    	msg.what = MSG_TYPE_CALLMODE;
    	mHandler.sendMessage(msg);
    }
    
    /**
     * Does not call stopUpdates; the call-screen and volume Runnables use it to queue the next
     * call frame 1000 ms after drawing, which keeps the refresh loop going.
     */
    private void scheduleCallMode(int delay) {
    	Message msg = Message.obtain(mHandler, mCallMode);
    	msg.what = MSG_TYPE_CALLMODE;
    	mHandler.sendMessageDelayed(msg, delay);
    }
    
    /**
     * Posted without stopUpdates so it follows the frame just sent, as with the 2000 ms delay in
     * sendStop.
     */
    private void scheduleClear(int delay){
    	Message msg = Message.obtain(mHandler, mClear);
    	msg.what = MSG_TYPE_CLEAR;
    	mHandler.sendMessageDelayed(msg, delay);
    }
    
    /**
     * The button code is stored on the shared Volume instance before posting: 1 raises the volume,
     * 2 lowers it.
     */
    private void scheduleVolume(int button){
    	stopUpdates();
    	mVolume.volumeButton = button;
    	Message msg = Message.obtain(mHandler, mVolume);
    	msg.what = MSG_TYPE_VOLUME;
    	mHandler.sendMessage(msg);
    }
    
    /**
     * The bitmap is stored on the shared CallSign instance before posting.
     */
    private void scheduleCallSign(Bitmap bitmap){
    	stopUpdates();
    	mCallSign.bitmap = bitmap;
    	Message msg = Message.obtain(mHandler, mCallSign);
    	msg.what = MSG_TYPE_CALLSIGN;
    	mHandler.sendMessage(msg);
    }
    
    private void buttonVolume(int mode){
    	scheduleVolume(mode);
    }
    
    /**
     * Each call runs the query on a new thread. The move methods are synchronized, so overlapping
     * presses run one after another, and each thread posts a contact frame when done. Actions: 0
     * selects the default group, 1 the previous group and 2 the next group.
     */
    private void startGroupData(final int _action)
    {
    	Thread t = new Thread()
    	{    	
    		public void run()
    		{
    			moveGroupCursor(_action);
    			
    			scheduleContactMode();
    		}
    	};
    	t.start();
    }
    
    /**
     * Actions: 1 previous, 2 next, 3 five back and 4 five forward, wrapping as in
     * moveContactCursor.
     */
    private void startContactData(final int _action)
    {
    	Thread t = new Thread()
    	{    	
    		public void run()
    		{
    			moveContactCursor(_action, true);
    			
    			scheduleContactMode();
    		}
    	};
    	t.start();
    }
    
    /**
     * Action 1 steps to the previous number and 2 to the next number of the current contact,
     * wrapping at the ends.
     */
    private void startPhoneData(final int _action)
    {
    	Thread t = new Thread()
    	{    	
    		public void run()
    		{
    			movePhoneCursor(_action, true);
    			
    			scheduleContactMode();
    		}
    	};
    	t.start();
    }
    
    /**
     * Fills the call-screen fields, then starts the call-screen loop. For a call started here the
     * browsing selection is copied. For any other call the dialled number is looked up; with no
     * match the name is empty and the photo lookup uses contact id 0.
     */
    private void startOutgoingCallData(final String _phone)
    {
    	Thread t = new Thread()
    	{    	
    		public void run()
    		{
    			if(mInternalCall){
    				mCallPhone = mPhone;
    				mCallContactName = mContactName;
    				mCallPhoto = mPhoto;
    			} else {
    				// Get data from the phone number
    				String[] data = getCallData(_phone);

    				mCallPhone = _phone;
    				mCallContactName = data[0];
    				
    				if(mSharedPreferences.getBoolean(PREFERENCES_SHOW_PHOTO, true)){
    					// Get photo data from the phone number
    					mCallPhoto = contactPhoto(Integer.parseInt(data[1]));
    				} else {
    					mCallPhoto = null;
    				}
    			}
    			
    			scheduleCallMode();
    		}
    	};
    	t.start();
    }
    
    /**
     * Runs on its own thread and checks the vibrate preference there, so a preference change
     * applies to the next vibration.
     */
    private void vibrate(final int _time){
    	Thread t = new Thread()
    	{    	
    		public void run()
    		{
    			if (mSharedPreferences.getBoolean(PREFERENCES_VIBRATE, true)) {
	                mLiveViewAdapter.vibrateControl(mPluginId, 0, _time);
	            }
    		}
    	};
    	t.start();
    }
    
    private void startClock(){
    	Log.d("LV ContactCall Plugin", "Clock started.");
    	
    	// Turn screen on just in case the screen has been turned off accidentally.
    	mLiveViewAdapter.screenOn(mPluginId);
    	// Start clock mode
    	scheduleClock();
        
    	// Schedule clock updates so they happen exactly at every full minute
    	if(mAlarmManager != null){
	        // The first alarm fires at the next full minute, counted in whole seconds, and then
	        // every 60000 ms. At second 45 the first alarm comes 15000 ms later; milliseconds past
	        // the current second are not subtracted, so it can land up to a second after the
	        // minute. RTC_WAKEUP fires even while the device sleeps.
	        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (60 - Calendar.getInstance().get(Calendar.SECOND)) * 1000, 60000, alarmIntent());
    	}
    }
    
    private void stopClock(){
    	Log.d("LV ContactCall Plugin", "Clock stopped.");
    	if(mAlarmManager != null){
	        // cancel matches the PendingIntent built by alarmIntent, which is equal each time
	        // because the action and request code are the same.
	        mAlarmManager.cancel(alarmIntent());
    	}
    }
    
    private PendingIntent alarmIntent(){
    	// Broadcast used for the clock updates
        Intent intent = new Intent(INTENT_CLOCK);
        // FLAG_UPDATE_CURRENT reuses the existing PendingIntent for this action and request code
        // 0.
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * Contact mode browses and calls, clock mode leaves on select, and call mode adjusts the
     * volume or hangs up. Buttons not listed for a mode are ignored, and stop and off modes ignore
     * every button.
     */
    private void buttonAction(String buttonType, boolean longPress){
    	if(mUserMode == MODE_CONTACT){
    		// Long left and right change group, and long up and down jump five contacts. Short up
    		// and down step one contact, and short left and right step numbers.
    		if(longPress && buttonType.equalsIgnoreCase("left")){
    			startGroupData(1);
    		} else if (longPress && buttonType.equalsIgnoreCase("right")){
    			startGroupData(2);
    		} else if (longPress && buttonType.equalsIgnoreCase("up")){
    			startContactData(3);
    		} else if (longPress && buttonType.equalsIgnoreCase("down")){
    			startContactData(4);
    		} else if(buttonType.equalsIgnoreCase("up")){
    			startContactData(1);
    		} else if (buttonType.equalsIgnoreCase("down")){
    			startContactData(2);
    		} else if(buttonType.equalsIgnoreCase("left")){
    			// Each last-calls entry holds exactly one number, so number stepping is skipped.
    			if(!mLastCallIsCurrent){
    				startPhoneData(1);
    			}
    		} else if (buttonType.equalsIgnoreCase("right")){
    			if(!mLastCallIsCurrent){
    				startPhoneData(2);
    			}
    		} else if (buttonType.equalsIgnoreCase("select")){
    			// Select dials when the phone is idle and hangs up when a call is active; while
    			// the phone is ringing it does nothing.
    			if(mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE){
    				if(mPhone != null && !mPhone.equals("")){
    					try{
    						// Set before startActivity, so the outgoing-call broadcast already
    						// sees this call as started here.
    						mInternalCall = true;
    						Intent callIntent = new Intent(Intent.ACTION_CALL);
    						callIntent.setData(Uri.parse("tel:" + mPhone));
    						callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    						startActivity(callIntent);
    					} catch (ActivityNotFoundException e){
    						// Cleared on failure so that a later call dialled elsewhere is not
    						// taken for one started here.
    						mInternalCall = false;
    						Log.e("LV ContactCall Plugin", "Failed to call phone.");
    					}
    				}
    			} else if(mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK){
    				cancelCall();
    			}
    		}
    	} else if (mUserMode == MODE_CLOCK){
    		if(buttonType.equalsIgnoreCase("select")){
    			// The alarm is stopped before leaving the clock so that no further clock frames
    			// are posted.
    			stopClock();
    			
    			// Check if we're calling with the call screen on, enter CALL mode
    			// otherwise go to CONTACT mode.
    			
    			if (mIsCalling && mAdvancedUser && mSharedPreferences.getBoolean(PREFERENCES_CALL_SCREEN, true)) {
        			mUserMode = MODE_CALL;
        			mLiveViewAdapter.screenOn(mPluginId);
        			scheduleCallMode();
        		} else {
        			mUserMode = MODE_CONTACT;
        			if (mSharedPreferences.getBoolean(PREFERENCES_AUTOSCREENOFF, true)) {
        				mLiveViewAdapter.screenOnAuto(mPluginId);
        			} else {
        				mLiveViewAdapter.screenOn(mPluginId);
        			}
        			scheduleContactMode();
        		}
    		}
    	} else if (mUserMode == MODE_CALL){
    		if (buttonType.equalsIgnoreCase("up")) {
    			if(mSharedPreferences.getBoolean(PREFERENCES_INCALL_VOLUME, true)){
    				buttonVolume(1);
    			}
    		} else if (buttonType.equalsIgnoreCase("down")) {
    			if(mSharedPreferences.getBoolean(PREFERENCES_INCALL_VOLUME, true)){
    				buttonVolume(2);
    			}
    		} else if (buttonType.equalsIgnoreCase("select")){
    			if(mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK){
    				cancelCall();
    			}
    		}
    	}
    }
    
    private void cancelCall() {
    	try {
	    	// Finds the hidden getITelephony method on the runtime class of the TelephonyManager
	    	// by reflection, makes it callable and ends the active call through it; any failure
	    	// along this chain is only logged.
	    	Class<?> c = Class.forName(mTelephonyManager.getClass().getName());
	        Method m = c.getDeclaredMethod("getITelephony");
	        m.setAccessible(true);
	        ITelephony telephonyService = (ITelephony)m.invoke(mTelephonyManager);
	        telephonyService.endCall();
    	} catch(Exception e) {
    		Log.e("LV ContactCall Plugin", "Failed to cancel phone call.");
    	} 
    }
    
    private void revertPreviousState() {
    	// The previous mode is used up and reset to contact, so a second revert lands in contact
    	// mode. Previous modes other than contact, clock and off set the mode but schedule
    	// nothing.
    	mUserMode = mPreviousUserMode;
		mPreviousUserMode = MODE_CONTACT;
		
		if(mUserMode == MODE_CONTACT) {
			if (mSharedPreferences.getBoolean(PREFERENCES_AUTOSCREENOFF, true)) {
				mLiveViewAdapter.screenOnAuto(mPluginId);
			} else {
				mLiveViewAdapter.screenOn(mPluginId);
			}
			scheduleContactMode();
		} else if(mUserMode == MODE_CLOCK) {
			startClock();
		} else if(mUserMode == MODE_OFF) {
			mLiveViewAdapter.screenOff(mPluginId);
			stopUpdates();
		}
    }
    
    /**
     * Shows the stop icon for 2000 ms and then clears the display. The mode becomes MODE_STOP, so
     * the next screen-off event repeats this.
     */
    private void sendStop(){
    	Log.d("LV ContactCall Plugin", "Service sendStop().");
    	
		mUserMode = MODE_STOP;
        // Turn screen on just in case the screen has been turned off accidentally.
        mLiveViewAdapter.screenOn(mPluginId);
        
    	// Every frame in this class follows the same order: init, then add bitmaps and text, then
    	// sendMultiTextBitmap.
    	mTextData.init(mSharedPreferences);
    	mTextData.addBitmapCenter(mStop);
       	
        mTextData.sendMultiTextBitmap(mLiveViewAdapter, mPluginId);
        
        // Wait two seconds before clearing the display.
        // This allows the stop icon to show.
        scheduleClear(2000);
    }
    
    private void sendStart(){
    	Log.d("LV ContactCall Plugin", "Service sendStart().");
    	
    	mUserMode = MODE_CONTACT;
    	mPreviousUserMode = MODE_CONTACT;
    	if (mSharedPreferences.getBoolean(PREFERENCES_AUTOSCREENOFF, true)) {
			mLiveViewAdapter.screenOnAuto(mPluginId);
		} else {
			mLiveViewAdapter.screenOn(mPluginId);
		}
    	
    	// Action 0 selects the default group, then its first contact and that contact's first
    	// number.
    	startGroupData(0);
    }
    
    // Clear the display immediately
    private void quickClear(){
    	 // init followed directly by send, with nothing added in between.
    	 mTextData.init(mSharedPreferences);
    	 mTextData.sendMultiTextBitmap(mLiveViewAdapter, mPluginId);
    }
    
    /**
     * Steps through contacts, or through the last-calls list while that is the current group.
     * Modes: 0 first, 1 previous, 2 next, 3 five back, 4 five forward, each wrapping at the ends;
     * fromTable false skips the move and clears the selection. With 12 rows at position 2,
     * move(-5) would reach -3 and fails, so the cursor jumps to the last row, 11, rather than
     * stopping at 0.
     */
    private synchronized void moveContactCursor(int mode, boolean fromTable){
    	boolean ret = false;
    	if(fromTable){
			if(!mLastCallIsCurrent){
				if(mContactsCursor == null || mContactsCursor.isClosed()){
					mContactsCursor = getContacts(mGroupId);
				}
			} else {
				if(mCallsCursor == null || mCallsCursor.isClosed()){
					mCallsCursor = getCalls();
				}
			}
			if(mode == 0){
				ret = mContactsCursor.moveToFirst();
			} else if(mode == 1){
				if(!mLastCallIsCurrent){
					ret = mContactsCursor.moveToPrevious();
					if(!ret){
						ret = mContactsCursor.moveToLast();
					}
				} else {
					ret = mCallsCursor.moveToPrevious();
					if(!ret){
						ret = mCallsCursor.moveToLast();
					}
				}
			} else if(mode == 2){
				if(!mLastCallIsCurrent){
					ret = mContactsCursor.moveToNext();
					if(!ret){
						ret = mContactsCursor.moveToFirst();
					}
				} else {
					ret = mCallsCursor.moveToNext();
					if(!ret){
						ret = mCallsCursor.moveToFirst();
					}
				}
			} else if(mode == 3){
				if(!mLastCallIsCurrent){
					ret = mContactsCursor.move(-5);
					if(!ret){
						ret = mContactsCursor.moveToLast(); 
					}
				} else {
					ret = mCallsCursor.move(-5);
					if(!ret){
						ret = mCallsCursor.moveToLast(); 
					}
				}
			} else if(mode == 4){
				if(!mLastCallIsCurrent){
					ret = mContactsCursor.move(5);
					if(!ret){
						ret = mContactsCursor.moveToFirst(); 
					}
				} else {
					ret = mCallsCursor.move(5);
					if(!ret){
						ret = mCallsCursor.moveToFirst(); 
					}
				}
			}
    	}

		// After a successful move the phone cursor is replaced for the new contact and its first
		// number is loaded. With no contact, movePhoneCursor gets false and clears the number
		// fields.
		if(!mLastCallIsCurrent){
			contactData(ret);
			if(ret){
				if(mPhoneCursor != null){
					mPhoneCursor.close();
				}
				mPhoneCursor = getPhone(mContactId);
				// The count is cached here for the arrow hint in sendContactData.
				mPhoneCount = mPhoneCursor.getCount();
			}
    		movePhoneCursor(0, ret);
		} else {
			lastCallsData();
		}
    }
    
    /**
     * Mode 0 selects the first number, and modes 1 and 2 the previous and next with wrap-around.
     * On an empty cursor the move fails and phoneData clears the number fields.
     */
    private synchronized void movePhoneCursor(int mode, boolean fromTable){
    	boolean ret = false;
    	if(fromTable){
			if(mPhoneCursor == null || mPhoneCursor.isClosed()){
				mPhoneCursor = getPhone(mContactId);
				mPhoneCount = mPhoneCursor.getCount();
			}
			if(mode == 0){
				ret = mPhoneCursor.moveToFirst();
			} else if(mode == 1){
				ret = mPhoneCursor.moveToPrevious();
				if(!ret){
					ret = mPhoneCursor.moveToLast();
				}
			} else if(mode == 2){
				ret = mPhoneCursor.moveToNext();
				if(!ret){
					ret = mPhoneCursor.moveToFirst();
				}
			}
    	}
    	phoneData(ret);
    }
    
    /**
     * Selects a group. With groups disabled, or none left after exclusions, all contacts that have
     * a phone number are listed. Otherwise mode 0 picks the stored default group or the first
     * group, and modes 1 and 2 step through groups with a last-calls entry placed between the last
     * and the first group.
     */
    private synchronized void moveGroupCursor(int mode){
    	boolean ret = false;
    	boolean useLastCalls = mSharedPreferences.getBoolean(PREFERENCES_LAST_CALLS, true);
    	if(mGroupCursor == null || 
			mGroupCursor.isClosed()){
				mGroupCursor = getGroup();
		}
		if(!mSharedPreferences.getBoolean(PREFERENCES_USE_GROUPS, true)
		   || mGroupCursor.getCount() == 0){
			mLastCallIsCurrent = false;
			groupData(false);
			if(mContactsCursor != null){
				mContactsCursor.close();
			}
			mContactsCursor = getContacts(mGroupId);
			moveContactCursor(0, true);
		} else {
			if(mode == 0){
				// The default is stored as a string id and compared after Integer.parseInt. When
				// no row matches, the loop ends past the last row and the first group is used.
				String defaultGroup = mSharedPreferences.getString(PREFERENCES_DEFAULT_GROUP, null);
				mLastCallIsCurrent = false;
				if(defaultGroup != null){
					if(mGroupCursor.moveToFirst()){
						do{
							int id = mGroupCursor.getColumnIndex(Groups._ID);
							int i = mGroupCursor.getInt(id);
							if(i == Integer.parseInt(defaultGroup)){
								ret = true;
							}
						}while(!ret && mGroupCursor.moveToNext());
					}
		    	}
				if(!ret){
					ret = mGroupCursor.moveToFirst();
				}
			} else if(mode == 1){
				// Trace with groups A and B and a non-empty call log: at A, left cannot move back
				// and opens last calls, leaving the group cursor before the first row. Left again
				// also cannot move and wraps to B. Right from B opens last calls the same way, and
				// right again wraps to A.
				ret = mGroupCursor.moveToPrevious();
				if(!ret){
					if(useLastCalls && !mLastCallIsCurrent){
						if(mCallsCursor != null){
							mCallsCursor.close();
						}
						mCallsCursor = getCalls();
						// An empty call log skips the last-calls entry and wraps directly to the
						// other end.
						ret = mCallsCursor.moveToFirst();
						if(!ret){
							ret = mGroupCursor.moveToLast();
						} else {
							mLastCallIsCurrent = true;
						}
					} else {
						ret = mGroupCursor.moveToLast();
						mLastCallIsCurrent = false;
					}
				} else {
					mLastCallIsCurrent = false;
				}
			} else if(mode == 2){
				ret = mGroupCursor.moveToNext();
				if(!ret){
					if(useLastCalls && !mLastCallIsCurrent){
						if(mCallsCursor != null){
							mCallsCursor.close();
						}
						mCallsCursor = getCalls();
						ret = mCallsCursor.moveToFirst();
						if(!ret){
							ret = mGroupCursor.moveToFirst();
						} else {
							mLastCallIsCurrent = true;
						}
					} else {
						ret = mGroupCursor.moveToFirst();
						mLastCallIsCurrent = false;
					}
				} else {
					mLastCallIsCurrent = false;
				}
			}
			if(useLastCalls && mLastCallIsCurrent){
				lastCallsData();
			} else {
				groupData(ret);
				if(ret){
					if(mContactsCursor != null){
						mContactsCursor.close();
					}
					mContactsCursor = getContacts(mGroupId);
				}
				// Runs even when no group was selected, so the contact and number fields are
				// cleared in that case.
				moveContactCursor(0, ret);
			}
		}
    }
    
    /**
     * The column names depend on the query that built the cursor: group membership rows when
     * mGroupId is non-zero, and contacts rows otherwise, as in getContacts. A cursor not
     * positioned on a row throws CursorIndexOutOfBoundsException, which clears the fields.
     */
    private void contactData(boolean fromTable){
		if(fromTable){
			try {
				if(mGroupId != 0){
					int id = mContactsCursor.getColumnIndex(CommonDataKinds.GroupMembership.CONTACT_ID);
					mContactId = mContactsCursor.getInt(id);
					id = mContactsCursor.getColumnIndex(CommonDataKinds.GroupMembership.DISPLAY_NAME);
					mContactName = mContactsCursor.getString(id);
				} else {
					int id = mContactsCursor.getColumnIndex(Contacts._ID);
					mContactId = mContactsCursor.getInt(id);
					id = mContactsCursor.getColumnIndex(Contacts.DISPLAY_NAME);
					mContactName = mContactsCursor.getString(id);
				}
				
				if(mSharedPreferences.getBoolean(PREFERENCES_SHOW_PHOTO, true)){
					mPhoto = contactPhoto(mContactId);
				} else {
					mPhoto = null;
				}
			} catch (CursorIndexOutOfBoundsException e) {
				mContactId = 0;
				mContactName = null;
				mPhoto = null;
			}
		} else {
			mContactId = 0;
			mContactName = null;
			mPhoto = null;
		}
    }
    
    private void phoneData(boolean fromTable){
		if(fromTable){
			try {
				int id = mPhoneCursor.getColumnIndex(Phone.NUMBER);
				mPhone = mPhoneCursor.getString(id);
				id = mPhoneCursor.getColumnIndex(Phone.TYPE);
				mPhoneType = mPhoneCursor.getInt(id);
				id = mPhoneCursor.getColumnIndex(Phone.IS_PRIMARY);
				mPhoneIsPrimary = mPhoneCursor.getInt(id);
			} catch (CursorIndexOutOfBoundsException e) {
				mPhone = null;
				mPhoneType = 0;
				mPhoneIsPrimary = 0;
			}
		} else {
			mPhone = null;
			mPhoneType = 0;
			mPhoneIsPrimary = 0;
		}
    }
    
    /**
     * Last-calls entries have no type, primary flag or number count, so those are zeroed and the
     * arrows are hidden. The name and photo come from a phone lookup of the logged number.
     */
    private void lastCallsData(){
		mPhoneType = 0;
		mPhoneIsPrimary = 0;
		mGroupName = getString(R.string.lastCalls);
		mPhoneCount = 0;
		try {
			int id = mCallsCursor.getColumnIndex(CallLog.Calls.NUMBER);
			mPhone = mCallsCursor.getString(id);
			String[] data = getCallData(mPhone);
			mContactName = data[0];
			
			if(mSharedPreferences.getBoolean(PREFERENCES_SHOW_PHOTO, true)){
				mPhoto = contactPhoto(Integer.parseInt(data[1]));
			} else {
				mPhoto = null;
			}
		} catch (CursorIndexOutOfBoundsException e) {
			mPhone = null;
			mContactName = null;
			mPhoto = null;
		}
    }
    
    /**
     * The group name is taken from SYSTEM_ID and falls back to TITLE when that is null.
     */
    private void groupData(boolean fromTable){
		if(fromTable){
			try {
				int id = mGroupCursor.getColumnIndex(ContactsContract.Groups._ID);
				mGroupId = mGroupCursor.getInt(id);
				id = mGroupCursor.getColumnIndex(ContactsContract.Groups.SYSTEM_ID);
				mGroupName = mGroupCursor.getString(id);
				if(mGroupName == null){
					id = mGroupCursor.getColumnIndex(ContactsContract.Groups.TITLE);
					mGroupName = mGroupCursor.getString(id);
				}
			} catch (CursorIndexOutOfBoundsException e) {
				mGroupId = 0;
				mGroupName = null;
			}
		} else {
			mGroupId = 0;
			mGroupName = null;
		}
    }
	
	/**
	 * With a non-zero group: membership rows from the data table whose DATA1 holds the group id.
	 * With zero: all contacts that have at least one phone number. Both are sorted by display name
	 * with localized collation, ascending.
	 */
	private Cursor getContacts(int groupId){
		Uri uri;
		String[] projection;
		String selection;
		String[] selectionArgs = null;
		String sortOrder;
		
		if(groupId != 0){
			uri = Data.CONTENT_URI;
			selection = Data.DATA1 + "=? AND "
		              + Data.MIMETYPE + "='" + GroupMembership.CONTENT_ITEM_TYPE + "'";
			selectionArgs = new String[]{Integer.toString(groupId)};
			projection = new String[] {CommonDataKinds.GroupMembership.CONTACT_ID, CommonDataKinds.GroupMembership.DISPLAY_NAME};
			sortOrder = CommonDataKinds.GroupMembership.DISPLAY_NAME+" COLLATE LOCALIZED ASC";
		} else {
			uri = Contacts.CONTENT_URI;
			selection = "has_phone_number=1";
			projection = new String[] {Contacts._ID, Contacts.DISPLAY_NAME};
			sortOrder = Contacts.DISPLAY_NAME+" COLLATE LOCALIZED ASC";
		}
		
		
		ContentResolver contentResolver = getContentResolver();
        Cursor contactsCursor = contentResolver.query(uri, 
        											 projection, 
        											 selection, 
        											 selectionArgs, 
        											 sortOrder);
        
        return contactsCursor;
	}
	
	/**
	 * Returns at most 10 rows, one per distinct number, newest date first.
	 */
	private Cursor getCalls(){
		Uri uri = Calls.CONTENT_URI;
		String[] projection;
		String selection;
		String[] selectionArgs = null;
		String sortOrder;
			
		projection = new String[] {Calls.NUMBER};
		// The selection closes the provider's WHERE clause to group, order and limit the results
		selection = Calls.NUMBER + "!='-1') GROUP BY " + Calls.NUMBER + " ORDER BY " + Calls.DATE + " DESC LIMIT 10 --";
		sortOrder = null;
		
		ContentResolver contentResolver = getContentResolver();
        Cursor callsCursor = contentResolver.query(uri, 
        											 projection, 
        											 selection, 
        											 selectionArgs, 
        											 sortOrder);
        
        return callsCursor;
	}
	
	/**
	 * One row per phone entry of the contact, in provider order.
	 */
	private Cursor getPhone(int contactId)
	{
		Uri uri = Phone.CONTENT_URI;
		String[] projection;
		String selection;
		String[] selectionArgs = null;
		String sortOrder;
		
		projection = new String[] {Phone.NUMBER, Phone.TYPE, Phone.IS_PRIMARY};
		selection = Phone.CONTACT_ID + "=?";
		selectionArgs = new String[]{Integer.toString(contactId)};
		sortOrder = null;
		
		ContentResolver contentResolver = getContentResolver();
        Cursor phoneCursor = contentResolver.query(uri, 
        											 projection, 
        											 selection, 
        											 selectionArgs, 
        											 sortOrder);
        
        return phoneCursor;
	}
	
	/**
	 * Returns groups with at least one member, minus the ids chosen in the exclude preference.
	 * Excluded ids 3 and 7 give the selection SUMMARY_COUNT>0 AND _ID!=3 AND _ID!=7. A null result
	 * from parseStoredValue adds no exclusions.
	 */
	private Cursor getGroup()
    {
    	String exclude = mSharedPreferences.getString(PREFERENCES_EXCLUDE_GROUP, null);
    	String[] excludeGroups = ListPreferenceMultiSelect.parseStoredValue(exclude); 
    	
    	Uri uri;
    	String[] projection;
    	String selection;
    	String[] selectionArgs = null;
    	String sortOrder;
    	
    	uri = ContactsContract.Groups.CONTENT_SUMMARY_URI;
    	projection = new String[] {ContactsContract.Groups.SUMMARY_COUNT,ContactsContract.Groups._ID, ContactsContract.Groups.TITLE, ContactsContract.Groups.SYSTEM_ID};
    	selection = ContactsContract.Groups.SUMMARY_COUNT + ">" + 0;
    	sortOrder = null;
    	
    	if(excludeGroups != null){
	    	for(String excludeGroup : excludeGroups){
	    		// Ids are appended as raw text rather than as bound arguments.
	    		selection += " AND " + ContactsContract.Groups._ID + "!=" + excludeGroup;
	    	}
    	}
    	
    	final ContentResolver contentResolver = getContentResolver();
    	Cursor groupCursor = contentResolver.query(uri, 
    											 projection, 
    											 selection, 
    											 selectionArgs, 
    											 sortOrder);
    	
        return groupCursor;
    }
	
	/**
	 * The same group query without exclusions, usable with any ContentResolver and without a
	 * service instance.
	 */
	public static Cursor getGroup(ContentResolver resolver)
    {
    	Uri uri;
    	String[] projection;
    	String selection;
    	String[] selectionArgs = null;
    	String sortOrder;
    	
    	uri = ContactsContract.Groups.CONTENT_SUMMARY_URI;
    	projection = new String[] {ContactsContract.Groups.SUMMARY_COUNT,ContactsContract.Groups._ID, ContactsContract.Groups.TITLE, ContactsContract.Groups.SYSTEM_ID};
    	selection = ContactsContract.Groups.SUMMARY_COUNT + ">" + 0;
    	sortOrder = null;

    	Cursor groupCursor = resolver.query(uri, 
    											 projection, 
    											 selection, 
    											 selectionArgs, 
    											 sortOrder);
    	
        return groupCursor;
    }
	
	private void sendClockData(){
		mTextData.init(mSharedPreferences);
		// The hint background is drawn for unlicensed users regardless of the hints preference.
		if(!mAdvancedUser || mSharedPreferences.getBoolean(PREFERENCES_HINTS, true)){
			mTextData.addBitmapCenter(mClockBkg);
		}
		
		mClockProperty.setText(TextData.time());
		mTextData.composeMultiRow(mClockProperty);
		mTextData.sendMultiTextBitmap(mLiveViewAdapter, mPluginId);
	}
	
	private void sendContactData(){
		mTextData.init(mSharedPreferences);
		BitmapProperty bitmapProperty = new BitmapProperty();
		
		if(!mAdvancedUser || mSharedPreferences.getBoolean(PREFERENCES_HINTS, true)){
			mTextData.addBitmapCenter(mReadyBkg);
		}
		
		// Photo size, alignment, position and border are read from preferences on every draw; a
		// null mPhoto is passed on as it is.
		bitmapProperty.setBitmap(mPhoto);
		bitmapProperty.setBitmapHeight(mSharedPreferences.getInt(PREFERENCES_PHOTO_SIZE, 96));
		bitmapProperty.setBitmapWidth(mSharedPreferences.getInt(PREFERENCES_PHOTO_SIZE, 96));
		bitmapProperty.setBitmapAlign(Integer.parseInt(mSharedPreferences.getString(PREFERENCES_PHOTO_ALIGN, "1")));
		bitmapProperty.setBitmapTopPosition(mSharedPreferences.getInt(PREFERENCES_PHOTO_POSITION, 16));
		bitmapProperty.setBitmapBorder(mSharedPreferences.getString(PREFERENCES_PHOTO_BORDER, "top"));
		
		mTextData.add(bitmapProperty);
		
		String groupName;
		if(mGroupName != null && mSharedPreferences.getBoolean(PREFERENCES_SHOW_GROUP_NAMES, true)){
			groupName = mGroupName;
		} else {
			groupName = "";
		}
		
		mGroupProperty.setText(groupName);
		mTextData.composeMultiRow(mGroupProperty);
		
		// Without a photo the name is always shown. With a photo it is shown only when the
		// show-names preference, which defaults to false, is on.
		String contactName;
		if (mPhoto == null){
			contactName = "";
			if(mContactName != null){
				contactName = mContactName;
			}
		} else if (mContactName != null && mSharedPreferences.getBoolean(PREFERENCES_SHOW_CONTACT_NAMES, false)){
			contactName = mContactName;
		} else {
			contactName = "";
		}
		mContactProperty.setText(contactName);
		mTextData.composeMultiRow(mContactProperty);
		
		// With two stored numbers and the selected one a primary mobile, the text is "< M " +
		// number + " >"; with a single number there are no arrows.
		String phoneType = getPhoneType(mPhoneType, mPhoneIsPrimary);
		String s;
		if (mPhone != null){
			if(mPhoneCount > 1){
				 s = "< " + phoneType + mPhone + " >";
			} else {
				 s = phoneType + mPhone;
			}
		} else {
			s = "";
		}
		mPhoneProperty.setText(s);
		mTextData.composeMultiRow(mPhoneProperty);
		
		mTextData.sendMultiTextBitmap(mLiveViewAdapter, mPluginId);
	}
	
	/**
	 * Maps home, mobile and work to a letter followed by a space, uppercased when the number is
	 * primary; other types give an empty prefix. TYPE_WORK that is not primary gives "w ".
	 */
	private String getPhoneType(int _phoneType, int _primary){
		String type = "";
		
		switch(_phoneType){
			case CommonDataKinds.Phone.TYPE_HOME:
				type = "h ";
				break;
			case CommonDataKinds.Phone.TYPE_MOBILE:
				type= "m ";
				break;
			case CommonDataKinds.Phone.TYPE_WORK:
				type= "w ";
				break;
			default:
				break;
		}
		
		if(_primary != 0){
			type = type.toUpperCase();
		}
		
		return type;
	}
	
	/**
	 * Redrawn every second by CallMode. Call time starts at the first frame that sees MODE_IN_CALL
	 * and shows zero until then.
	 */
	private void sendCallData(){
		mTextData.init(mSharedPreferences);
		
		if(mStartCallTime == 0L && mAudioManager.getMode() == AudioManager.MODE_IN_CALL){
			mStartCallTime = System.currentTimeMillis();
		}
		
		if(!mAdvancedUser || mSharedPreferences.getBoolean(PREFERENCES_HINTS, true)){
			mTextData.addBitmapCenter(mCallBkg);
		}
		
		BitmapProperty bitmapProperty = new BitmapProperty();
		
		bitmapProperty.setBitmap(mCallPhoto);
		bitmapProperty.setBitmapHeight(mSharedPreferences.getInt(PREFERENCES_PHOTO_SIZE, 96));
		bitmapProperty.setBitmapWidth(mSharedPreferences.getInt(PREFERENCES_PHOTO_SIZE, 96));
		// The photo is centred vertically; the name, number and timer use fixed white styles at
		// positions 45, 85 and 54.
		bitmapProperty.setBitmapTopPosition(TextData.centerY(bitmapProperty.getBitmapHeight()));
		
		mTextData.add(bitmapProperty);
		
		TextDataProperty textProperty = new TextDataProperty();
		String contactName;
		if(mCallContactName != null){
			contactName = mCallContactName;
		} else {
			contactName = "";
		}
		textProperty.setText(contactName);
		textProperty.setColor(Color.WHITE);
		textProperty.setInitFontSize(12);
		textProperty.setBorder("bottom");
		textProperty.setPosY(45);
		textProperty.setSizeDecrease(10);
		textProperty.setRows(2);
		textProperty.setStroke(true);
		mTextData.composeMultiRow(textProperty);

		textProperty = new TextDataProperty();
		String phone;
		if(mCallPhone != null){
			phone = mCallPhone;
		} else {
			phone = "";
		}
		textProperty.setText(phone);
		textProperty.setColor(Color.WHITE);
		textProperty.setInitFontSize(12);
		textProperty.setBorder("top");
		textProperty.setPosY(85);
		textProperty.setSizeDecrease(10);
		textProperty.setRows(1);
		textProperty.setStroke(true);
		mTextData.composeMultiRow(textProperty);

		textProperty = new TextDataProperty();
		String callTime;
		if(mStartCallTime != 0L){
			callTime = TextData.timeWithSec(System.currentTimeMillis() - mStartCallTime);
		} else {
			callTime = TextData.timeWithSec(0L);
		}
		textProperty.setText(callTime);
		textProperty.setColor(Color.WHITE);
		textProperty.setInitFontSize(20);
		textProperty.setBorder("top");
		textProperty.setPosY(54);
		textProperty.setSizeDecrease(10);
		textProperty.setRows(1);
		textProperty.setStroke(true);
		mTextData.composeMultiRow(textProperty);
		
		mTextData.sendMultiTextBitmap(mLiveViewAdapter, mPluginId);
	}
	
	/**
	 * Opens the contact's photo stream and returns null when no stream is available.
	 */
	private Bitmap contactPhoto(int contactId)
	{
		ContentResolver contentResolver = getContentResolver();
		Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);

		Bitmap photo = null;

		InputStream inputStream = Contacts.openContactPhotoInputStream(contentResolver, uri);

		if (inputStream != null) 
		{
			photo = BitmapFactory.decodeStream(inputStream);
		}

		return photo;
	}
	
	/**
	 * Returns the name, contact id and phone type as strings. Without a match the defaults "", "0"
	 * and "0" remain. Used by the call screen and the last-calls list.
	 */
	private String[] getCallData(String phone){
		String[] ret = new String[]{"", "0", "0"};

		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phone));
		Cursor nameCursor = getContentResolver().query(
				uri,
				new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID, PhoneLookup.TYPE},
				null, null, null);

		// Only the first match is used when several contacts share the number.
		if(nameCursor.moveToFirst()){
			ret[0] = nameCursor.getString(nameCursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
			ret[1] = Integer.toString(nameCursor.getInt(nameCursor.getColumnIndex(PhoneLookup._ID)));
			ret[2] = Integer.toString(nameCursor.getInt(nameCursor.getColumnIndex(PhoneLookup.TYPE)));
		}
		nameCursor.close();

		return ret;
	}
	
	/**
	 * Registers a fresh receiver for the clock alarm and outgoing-call broadcasts, or unregisters
	 * it. Unregistering one that is not registered throws IllegalArgumentException, which is
	 * ignored so that stopResources can run more than once.
	 */
	private void setServiceReceiver(boolean doSet)
    {
    	if(doSet){
        	mServiceReceiver = new ServiceReceiver();
        	IntentFilter filter = new IntentFilter(INTENT_CLOCK);
        	filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        	registerReceiver(mServiceReceiver, filter);
        	Log.d("LV ContactCall Plugin", "Service receiver registered.");
    	} else {
    		try{
    			unregisterReceiver(mServiceReceiver);
    			Log.d("LV ContactCall Plugin", "Service receiver unregistered.");
    		} catch (IllegalArgumentException e) {
			}
        	mServiceReceiver = null;
    	}
    }
    
    /**
     * Passing the same listener with LISTEN_NONE stops the call-state updates.
     */
    private void setPhoneListener(boolean doSet){
    	
    	if(mTelephonyManager != null){
    		if(doSet){
        		mTelephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        		Log.d("LV ContactCall Plugin", "Call listener registered.");
    		} else {
    			mTelephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
    			Log.d("LV ContactCall Plugin", "Call listener unregistered.");
    		}
    	}
    }
    
    /**
     * Reads the first line of account.lic under external storage. A "1*" prefix, or no prefix,
     * selects the device's Google account names as keys; "2*" selects the device id; the prefix is
     * stripped before comparison. Without a readable file there are no keys and crypts holds null.
     * The result is whatever Repository.checkString returns.
     */
    public static boolean checkUser(Context _context) {
    	final ArrayList<String> userKeys = new ArrayList<String>(); //all keys on phone
		final String[] crypts = new String[1];
		int fileType = 0;
		
		try
	    {
	      File f =
	        new File(Environment.getExternalStorageDirectory() + "/.LVPlugins/account.lic");
	      BufferedReader buf = new BufferedReader(new FileReader(f));
	      crypts[0] = buf.readLine();
	      buf.close();
	    }
	    catch (FileNotFoundException e)
	    {
	      Log.e("LV ContactCall Plugin", "A key file not found.");
	    }
	    catch (IOException e)
	    {
	      Log.e("LV ContactCall Plugin", "A key file not found.");
	    }
		
		if(crypts[0] != null){
			if(crypts[0].startsWith("1*")){
				crypts[0] = crypts[0].substring(2);
				fileType = 1;
			} else if(crypts[0].startsWith("2*")){
				crypts[0] = crypts[0].substring(2);
				fileType = 2;
			} else {
				fileType = 1;
			}
		}
		
		if(fileType == 1){
			Account[] accounts = AccountManager.get(_context).getAccountsByType("com.google");
			for (Account account : accounts) {
				userKeys.add(account.name);
			}
		} else if(fileType == 2){
			TelephonyManager telephonyManager = (TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
			userKeys.add(telephonyManager.getDeviceId());
		}
		
		String[] plains = new String[userKeys.size()];
		userKeys.toArray(plains);
		
		return Repository.checkString(crypts, plains, "LV ContactCall Plugin");
    }
    
    /**
     * Handles only the return to idle of a call tracked through the outgoing-call broadcast. With
     * the call screen in use, it resets the timer and restores the earlier mode. Otherwise, a call
     * started here shows the stop icon for a second.
     */
    public class PhoneListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) 
		{
			if(mIsCalling){
				switch (state) {                
                	case TelephonyManager.CALL_STATE_IDLE: 

                		vibrate(100);
                		mIsCalling = false;
                		if(mAdvancedUser && mSharedPreferences.getBoolean(PREFERENCES_CALL_SCREEN, true)){
                			Log.d("LV ContactCall Plugin", "Call state changed - CALL_STATE_IDLE");
                			
                			mStartCallTime = 0L;
                			revertPreviousState();
                		} else if(mInternalCall){
                			scheduleCallSign(mStop);
                		}
                		mInternalCall = false;
                		
                		break;
				}
			}
		}
	}
    
    /**
     * Receives the minute alarm and the outgoing-call broadcast registered in setServiceReceiver.
     */
    public class ServiceReceiver extends BroadcastReceiver {

		@Override
        public void onReceive(Context context, Intent intent) 
		{
			// Alarms outside clock mode are ignored; the repeating alarm itself ends only through
			// stopClock.
			if(intent.getAction().equals(INTENT_CLOCK)) {
				if(mUserMode == MODE_CLOCK){

		        	// Acquire lock
		        	PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		        	// The partial wake lock is held while the clock frame is posted. It is
		        	// released right after posting, before the frame is drawn on the handler
		        	// thread.
		        	PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LV ContactCall Plugin");
		        	wakeLock.acquire();
		        	
		        	Log.d("LV ContactCall Plugin", "Alarm received.");
		        	scheduleClock();
		        	
		        	// Release lock
		        	wakeLock.release();
				}
			} else if(intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
				// Ignored while stopped or already on the call screen. Licensed users with the
				// call screen enabled get the call screen, with the current mode saved for the
				// revert. Otherwise only calls started by select get a brief call-start icon.
				if(mUserMode != MODE_STOP && mUserMode != MODE_CALL) {
					if(mAdvancedUser && mSharedPreferences.getBoolean(PREFERENCES_CALL_SCREEN, true)){
						Bundle bundle = intent.getExtras();
				        if (bundle != null) {
				        	Log.d("LV ContactCall Plugin", "Outgoing call received.");
				        	if(bundle.containsKey(Intent.EXTRA_PHONE_NUMBER)){
				        		mLiveViewAdapter.screenOn(mPluginId);
				                vibrate(100);
				                if(mUserMode == MODE_CLOCK) {
				                	stopClock();
				                }
				                mPreviousUserMode = mUserMode;
				                mUserMode = MODE_CALL;
				                mIsCalling = true;
			                	startOutgoingCallData(bundle.getString(Intent.EXTRA_PHONE_NUMBER));
				        	}
				        }
					} else if(mInternalCall){
						vibrate(100);
		                mIsCalling = true;
		                scheduleCallSign(mCallStart);
					}
				}
			}
        }
	}
    
    private class Clock implements Runnable {
    	@Override
    	public void run() {
    		sendClockData();
    	}
    }
    
    private class ContactMode implements Runnable {
    	@Override
    	public void run() {
    		sendContactData();
    	}
    }
    
    /**
     * Draws the call screen and queues itself again after 1000 ms, so the timer updates once a
     * second until stopUpdates removes the pending message.
     */
    private class CallMode implements Runnable {
    	@Override
    	public void run() {
    		sendCallData();
    		
    		scheduleCallMode(1000);
    	}
    }
    
    private class Clear implements Runnable {
    	@Override
    	public void run() {
    		quickClear();
    	}
    }
    
    /**
     * Adjusts the voice call stream and shows one of six level images, chosen from the ratio of
     * current to maximum volume. With a maximum of 5 and a current value of 3 the ratio is 0.6,
     * which is not above 0.6, so mVol3 is shown. After 1000 ms the call screen resumes.
     */
    private class Volume implements Runnable {
    	int volumeButton = 0;
    	
    	@Override
    	public void run() {
    		final double maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
	    	
    		if(volumeButton == 1) {
	    		mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	    	} else if(volumeButton == 2) {
	    		mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
	    	}
	    	double nextVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
	    	final double factor = nextVolume/maxVolume;
			
	    	mTextData.init(mSharedPreferences);
	    	if(!mAdvancedUser || mSharedPreferences.getBoolean(PREFERENCES_HINTS, true)){
	    		mTextData.addBitmapCenter(mVolumeBkg);
			}
	    	
			if (factor > 0.8) {
		    	mTextData.addBitmapCenter(mVol5);
		    } else if (factor > 0.6) {
		    	mTextData.addBitmapCenter(mVol4);
		    } else if (factor > 0.4) {
		    	mTextData.addBitmapCenter(mVol3);
		    } else if (factor > 0.2) {
		    	mTextData.addBitmapCenter(mVol2);
		    } else if (factor > 0.0) {
		    	mTextData.addBitmapCenter(mVol1);
		    } else {
		    	mTextData.addBitmapCenter(mVol0);
		    }
	    	
	    	mTextData.sendMultiTextBitmap(mLiveViewAdapter, mPluginId);
	    	
	    	scheduleCallMode(1000);
    	}
    }
    
    /**
     * Shows the given bitmap, waits 1000 ms and then draws contact mode. The sleep runs on the
     * handler's thread, so other queued messages wait until it returns.
     */
    private class CallSign implements Runnable {
    	
    	Bitmap bitmap = null;
    	
    	@Override
    	public void run() {
	    	mTextData.init(mSharedPreferences);
	    	mTextData.addBitmapCenter(bitmap);
	    	
	    	mTextData.sendMultiTextBitmap(mLiveViewAdapter, mPluginId);
    		
	    	// Wait to show the call sign.
	        SystemClock.sleep(1000);
	        
	        sendContactData();
    	}
    }
}
