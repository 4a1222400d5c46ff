/*
 * Single view that draws and routes input for two screens, the start screen (ST_START) and the
 * puzzle (ST_GAME), by handing each call to Start or Game according to the static state. Drawing
 * goes through an off-screen bitmap the size of the screen and schedules itself again every 100
 * ms. A screen switch frees the old screen's bitmaps, changes state, then loads the new ones, and
 * each switch checks the ad bonus again. The view also builds the options menu for each state and
 * saves a finished picture to external storage.
 */
package jigsaw.engine.lib;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PuzzleView extends View {

	static final int ST_START = 0;
	static final int ST_GAME = 1;
	
	static Paint bmpPaint = new Paint();
	/**
	 * Background index 0..4; changeBackGround maps it to bg1..bg5, with any other value giving
	 * bg1.
	 */
	static int selectedBG = 0;
	
	static int state = ST_START;
	static Bitmap buffer = null;
	static Matrix matrix = new Matrix();
	
	/**
	 * Both start at 1, so onDraw skips drawing until a real size arrives.
	 */
	static int scrWidth = 1;
	static int scrHeight = 1;
	
	public PuzzleView() {
		super(PuzzleLib.app);
		
		bmpPaint.setFilterBitmap(true);
		setFocusable(true);
	}
	
	@Override
	public void onDraw(Canvas canv) {

		super.onDraw(canv);
		
		// Skips drawing until a height of at least 10 pixels is known.
		if (scrHeight < 10) return;
		// The buffer is created at the first real size and again whenever the screen size changes.
		if (buffer == null || buffer.getWidth() != scrWidth || buffer.getHeight() != scrHeight) buffer = Bitmap.createBitmap(scrWidth, scrHeight, Config.ARGB_8888);
		
		Canvas canvBuffer = new Canvas(buffer);
		// Clears the reused buffer to fully transparent, so nothing from the previous frame
		// remains.
		canvBuffer.drawColor(1, PorterDuff.Mode.CLEAR);
		
		if (state == ST_START) Start.draw(canvBuffer);
		else if (state == ST_GAME) Game.draw(canvBuffer);
		
		canv.drawBitmap(buffer, 0, 0, null);
		
		// Keeps a redraw loop of about ten frames a second while the view is shown.
		postInvalidateDelayed(100);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);
		
		// Only a change in width runs the setup again; a change in height alone keeps the old
		// layout.
		if (scrWidth == w) return;
		
		initScreen(w, h);
		initBmps();
		changeBackGround();
	}
	
	void onStart() {
		
		initBmps();
	}
	
	void onStop() {
		
		recycleBmps();
	}
	
	void onPause() {
		
		// Only an active puzzle is saved when the activity pauses.
		if (state == ST_GAME) Game.saveField();
	}
	
	static void changeBackGround() {
		
		switch (selectedBG) {
		case 1: PuzzleLib.flBG.setBackgroundResource(R.drawable.bg2);break;
		case 2: PuzzleLib.flBG.setBackgroundResource(R.drawable.bg3);break;
		case 3: PuzzleLib.flBG.setBackgroundResource(R.drawable.bg4);break;
		case 4: PuzzleLib.flBG.setBackgroundResource(R.drawable.bg5);break;
		default: PuzzleLib.flBG.setBackgroundResource(R.drawable.bg1);break;
		}
	}
	
	void initScreen(int w, int h) {

		scrWidth = w;
		scrHeight = h;
		
		Start.initScreen(w, h);
		Game.initScreen(w, h);
	}
	
	/**
	 * Loads bitmaps for the current state only, so callers must set state first.
	 */
	static void initBmps() {
		
		if (state == ST_START) Start.initBmps();
		else if (state == ST_GAME) Game.initBmps();
		
		changeBackGround();
	}
	
	static void recycleBmps() {
		
		if (state == ST_START) Start.recycleBmps();
		else if (state == ST_GAME) Game.recycleBmps();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return 
			(state == ST_START)? Start.onTouchEvent(event) :
			((state == ST_GAME)? Game.onTouchEvent(event) : false);
	}
	
	/**
	 * Decodes the resource and wraps it with its own nine-patch chunk; the resource must be a
	 * compiled nine-patch.
	 */
	static NinePatch load9Patch(Resources res, int ninePatchBitmap) {

		Bitmap temp = BitmapFactory.decodeResource(res, ninePatchBitmap);
		return new NinePatch(temp, temp.getNinePatchChunk(), null);
	}

	static void startPic(int nPic) {
		
		// Frees the start screen's bitmaps before state changes, because recycleBmps acts on
		// whichever screen state names.
		recycleBmps();
		state = ST_GAME;
		Game.init(nPic);
		initBmps();
		// Checks the bonus again, so the banner's visibility is current for the new screen.
		PuzzleLib.app.checkAdBonus();
	}
	
	static boolean onBackPressed() {
		
		// On the start screen, back closes the activity; in a game, it saves the field and returns
		// to the start screen.
		switch (state) {
		case ST_START: 
			PuzzleLib.app.finish(); break;
		case ST_GAME:
			stopGame();
			break;
		}
		
		return true;
	}
	
	static void stopGame() {
		
		Game.saveField();
		recycleBmps();
		state = ST_START;
		initBmps();
		PuzzleLib.app.checkAdBonus();
	}

	static boolean generateMenu(Menu menu) {
		
		// The menu is cleared each time because this runs from onPrepareOptionsMenu before every
		// showing.
		menu.clear(); 
		
		OnMenuItemClickListener menuListener;
		SubMenu sm;

		switch (state) {
		case ST_START:
			menuListener = new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) { changeBG(0); return true; }
			};
			(sm = menu.addSubMenu(R.string.menuBackGround)).add(R.string.menuBG1).setOnMenuItemClickListener(menuListener);
			sm.add(R.string.menuBG2).setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) { changeBG(1); return true; }
			});
			sm.add(R.string.menuBG3).setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) { changeBG(2); return true; }
			});
			sm.add(R.string.menuBG4).setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) { changeBG(3); return true;}
			});
			sm.add(R.string.menuBG5).setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) { changeBG(4); return true; }
			});
			break;
		case ST_GAME:
			menu.add(R.string.menuRestart).setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) { Game.breakPic(); return true; }
			});
			(sm = menu.addSubMenu(R.string.menuBackGround)).add(R.string.menuBG1).setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) { changeBG(0); return true; }
			});
			sm.add(R.string.menuBG2).setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) { changeBG(1); return true; }
			});
			sm.add(R.string.menuBG3).setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) { changeBG(2); return true; }
			});
			sm.add(R.string.menuBG4).setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) { changeBG(3); return true; }
			});
			sm.add(R.string.menuBG5).setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) { changeBG(4); return true; }
			});
			// The save item is offered only while the ad bonus is active; checkAdBonus may also
			// end the bonus and show the banner.
			if (PuzzleLib.app.checkAdBonus()) menu.add(R.string.menuSavePic).setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) { savePic(); return true; }
			});
		
			break;
		}
		
		return true;
	}
	
	static void changeBG(int nBG) {

		selectedBG = nBG;
		changeBackGround();
	}

	/**
	 * Saves only a completed puzzle, to a file named from PuzzleLib.name and the picture number in
	 * a folder on external storage, then adds it to the media gallery.
	 */
	static void savePic() {

		if (!Game.isCollected()) {
			Toast.makeText(PuzzleLib.app, R.string.mesSaveWarning, Toast.LENGTH_LONG).show();
			
		}
		else {
			
			String filename = PuzzleLib.name + Game.nPic + ".jpg";
		    // This local holds the storage state and hides the view's state field within this
		    // block.
		    String state = Environment.getExternalStorageState();
		    if ( !Environment.MEDIA_MOUNTED.equals(state) ) {
		    	 
				Toast.makeText(PuzzleLib.app, R.string.mesSaveError, Toast.LENGTH_SHORT).show();
				 
		    }
		    else 
		    try {
				File path = Environment.getExternalStorageDirectory();
		        File jpath = new File(path, "hamster");
		        jpath.mkdirs();
			    
		        File file = new File(jpath, filename);
		        // An existing file is never overwritten; the user gets a warning instead.
		        if (file.exists()) {
		        	Toast.makeText(PuzzleLib.app, R.string.mesSaveError2, Toast.LENGTH_SHORT).show();
		        }
		        else {

			        try (InputStream is = Game.getStreamCurPic();
			             OutputStream os = new FileOutputStream(file)) {
		        	// Copies the data with a single read of available() bytes from the current
		        	// picture's stream; the try block closes both streams.
		        	byte[] data = new byte[is.available()];
		        	is.read(data);
		        	os.write(data);
			        }
		        	
	                Images.Media.insertImage(PuzzleLib.app.getContentResolver(), file.toString(), file.toString(), "Hamster Jigsaw save");
	
		        	Toast.makeText(PuzzleLib.app, R.string.mesSaveOk, Toast.LENGTH_SHORT).show();
		        }
                
			} catch (IOException e) {

				// Any I/O failure ends in a short generic message.
				Toast.makeText(PuzzleLib.app, "Error", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
