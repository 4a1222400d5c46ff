/*
 * Full-screen activity that shows the puzzle view over a chosen background, with a banner ad at
 * the top, and hides the ad for one hour after the user interacts with it. Subclasses shuffle the
 * static picture table and mark new pictures before they call onCreate here. An AdTimer handler
 * reloads the ad about every 40 seconds unless the bonus is active. checkAdBonus runs again on
 * resume, on screen changes and when the game menu is built. The click time and the bonus flags
 * are kept in the activity's private preferences, so the bonus survives restarts.
 */
package jigsaw.engine.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Calendar;

public class PuzzleLib extends Activity {     
	
	/**
	 * Used as the file-name prefix when a finished picture is saved.
	 */
	public static String name;
	public static String adid = "000";
	public static String sorce;
	public static String server;
	/**
	 * Picture ids, reordered in place by subclasses before the view starts; PuzzleLib30 reads at
	 * least 30 entries.
	 */
	public static int[] picture;
	public static int id;
	public static boolean debugMode;
	
	/**
	 * One flag per picture slot, set by subclasses for pictures counted as new.
	 */
	public static final boolean[] newPicture = new boolean[30];

	static AdView ad;
	static AdRequest req = new AdRequest();
	
	static FrameLayout flBG;
	static PuzzleView view;
	static ZoomCollector collector;
	/**
	 * Set in onCreate; the view and menu code use it as the activity and as the Context.
	 */
	static PuzzleLib app;
	
	public static int ver = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
    	try {
            PackageManager pm = getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(getPackageName(),0);
            ver = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) { 
    		// If the lookup fails, onCreate stops here, before app, the view or the ad exist.
    		return; 
    	}
    	
    	// Must be set before the view is built, because the PuzzleView constructor takes
    	// PuzzleLib.app as its context.
    	app = this;
        
        view = new PuzzleView();
        flBG = new FrameLayout(this);
        
        flBG.setBackgroundResource(R.drawable.bg1);
        
        flBG.addView(view);
        setContentView(flBG);
        
        ad = new AdView(this, AdSize.BANNER, adid);
        LayoutParams adLP = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        adLP.gravity = Gravity.TOP;
        // Added after the view, so the banner is drawn on top of it and pinned to the top edge.
        flBG.addView(ad, adLP);
        
        req.addKeyword("game");
        req.addKeyword("puzzle");
        req.addKeyword("economy");
        req.addKeyword("cinema");
        req.addKeyword("241543903");
        req.addKeyword("rock");
        req.addKeyword("card");
        req.addKeyword("casino");
        
        ad.loadAd(req);
        ad.setAdListener(new AdListener() {

			@Override
			public void onDismissScreen(Ad arg0) {}

			@Override
			public void onFailedToReceiveAd(Ad arg0, ErrorCode arg1) {

				// A failed load is retried after 40 seconds, since sleep takes its delay in
				// seconds.
				timer.sleep(40);
			}

			@Override
			public void onLeaveApplication(Ad arg0) {
		        // Interacting with the ad starts the one-hour ad-free bonus.
		        adClicked();
			}

			@Override
			public void onPresentScreen(Ad arg0) {
		        adClicked();
			}

			@Override
			public void onReceiveAd(Ad arg0) {

				timer.sleep(40);
			}
        	
        });
        
        // Hides the banner at once if a bonus from an earlier run is still within its hour.
        checkAdBonus();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	view.onStart();
    }
    
    @Override
    protected void onStop() {
   
    	super.onStop();
    	view.onStop();
    }
    
    @Override
    protected void onPause() {

    	super.onPause();
    	// Cancels any pending reload, so no ad request is made while paused.
    	timer.stop();
    	
    	collector.running = false;
    	view.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	timer.sleep(40);
    	
    	// A new collector is made on every resume, with running set before start, because onPause
    	// only clears the flag on the old one.
    	collector = new ZoomCollector();
    	collector.running = true;
    	collector.start();
    	
    	if (PuzzleView.state == PuzzleView.ST_START) Statistic.getSolves();
    	
        checkAdBonus();
    }
    
    @Override
    public void onDestroy() {

    	ad.destroy();
    	
    	super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

    	// Back is always consumed here, because PuzzleView.onBackPressed returns true in every
    	// case.
    	return (keyCode == KeyEvent.KEYCODE_BACK)? PuzzleView.onBackPressed() : super.onKeyDown(keyCode, event);
    }
    
    static final int DIA_RATE = 1;
    static final int DIA_BONUSONLY = 2;
    static final int DIA_HINT = 3;
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	
    	Dialog dia = null;
 
    	// The chosen index goes to Game.ratePicture, and index 0 may also trigger the one-time
    	// hint; ids other than the three constants leave dia null.
    	if (id == DIA_RATE) dia = new AlertDialog.Builder(app)
            .setTitle(R.string.diaRate)
            .setItems(R.array.rates,
            		new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							Game.ratePicture(which);
							if (which == 0) hint();
						}
            		}).create();
    	else if (id == DIA_BONUSONLY) dia = new AlertDialog.Builder(this)
         	.setTitle(R.string.diaBonus)
         	.setMessage(R.string.diaBonusMes)
         	.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
         		public void onClick(DialogInterface dialog, int whichButton) {  }})
         	.create();
    	else if (id == DIA_HINT) dia = new AlertDialog.Builder(this)
         	.setTitle(R.string.diaHint)
         	.setMessage(R.string.diaHintText)
         	.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
         		public void onClick(DialogInterface dialog, int whichButton) { }})
         	.create();       
    	
    	return dia;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
    	return PuzzleView.generateMenu(menu);
    }

    /**
     * Stores the click time under "some" and sets inBonus and adclicker; checkAdBonus never clears
     * adclicker, so it keeps suppressing the hint dialog.
     */
    void adClicked() {

        // GONE rather than INVISIBLE, so the banner takes no space at all.
        ad.setVisibility(View.GONE);
        
        Calendar c = Calendar.getInstance();
		long time = c.getTimeInMillis();
		
        SharedPreferences pref = getPreferences(MODE_PRIVATE);     
        Editor editor = pref.edit();
        
        editor.putLong("some", time);
        editor.putBoolean("inBonus", true);
        editor.putBoolean("adclicker", true);
        editor.commit();
        
        isAdBonus = true;
    }
    
    public static boolean isAdBonus = false;
    /**
     * Returns true while the current time lies in [click time, click time + 1 hour). For example,
     * a click at T and a check at T + 30 min keep the banner hidden. A check at T + 61 min, or a
     * clock set before T, clears the stored time and inBonus, shows the banner and requests a new
     * ad.
     */
    boolean checkAdBonus() {
    	boolean b = false;
    	
    	SharedPreferences pref = getPreferences(MODE_PRIVATE);
    	boolean inBonus = pref.getBoolean("inBonus", false);
		if (!inBonus) {
	        return false;
		}
		
		long clickTime = pref.getLong("some", 0);
		// A stored time of 0 counts as no click, even when inBonus is set.
		if (clickTime == 0) return false;
		
		Calendar c = Calendar.getInstance();
		long time = c.getTimeInMillis();
		
		// One hour in milliseconds: 3,600,000.
		long btimer = 60*60*1000;
		
		if ((time >= clickTime) && (time < clickTime+btimer)) {
			b = true;
			isAdBonus = true;
			ad.setVisibility(View.GONE);
			
		} else {

	        Editor editor = pref.edit();
	        editor.putLong("some", 0);
	        editor.putBoolean("inBonus", false);
	        editor.commit();
	        
			b = false;
			isAdBonus = false;
			ad.setVisibility(View.VISIBLE);
	        ad.loadAd(req);
			
		}
    	
    	return b;
    }
    
    /**
     * Shows the hint dialog at most once, only to users who never clicked an ad, and only once at
     * least two entries of Start.perc equal 100. hintshowed is stored before the dialog, so it
     * will not repeat.
     */
    void hint() {
    	
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        boolean adClicker = pref.getBoolean("adclicker", false);
        boolean hintShowed = pref.getBoolean("hintshowed", false);
        
        if (!adClicker && !hintShowed) {
        	
	    	int count = 0;
	        for (int i : Start.perc) 
	        	if (i == 100) count++;
	        
	        if (count >= 2) {

	        	SharedPreferences.Editor editor = pref.edit();
	        	editor.putBoolean("hintshowed", true);
	        	editor.commit();
	        	
	        	showDialog(DIA_HINT);
	        }
        }
    }
    
	public static int rnd(int max) {

		// Scales Math.random to 0..999 and reduces it modulo max; for example, rnd(30) returns
		// 0..29, and a max of zero or less returns 0.
		return (max <= 0)? 0 : ((int)(Math.random()*1000)) % max;
	}

	private AdTimer timer = new AdTimer();
	
	/**
	 * Handler that drives the ad refresh: message 0 fires after the given delay, and each call
	 * first removes any pending message, so at most one is queued.
	 */
	class AdTimer extends Handler {

		@Override
		public void handleMessage(Message msg) {
	    	removeMessages(0);

	        // While the bonus lasts, no ad is requested; the check simply repeats in 40 seconds.
	        if (!checkAdBonus()) ad.loadAd(req);
	        else this.sleep(40);
	    }

	    public void sleep(long delay) {
	    	removeMessages(0);
	    	// The delay is in seconds, so sleep(40) waits 40,000 ms.
	    	sendMessageDelayed(obtainMessage(0), 1000 * delay);
	    }

	    public void stop() {
	    	removeMessages(0);
	    }
	}
}
