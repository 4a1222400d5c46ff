/*
 * Runs a jigsaw puzzle entirely through static state: it cuts an asset picture into square pieces
 * with edge shapes from PieceShape, scatters and rotates them, and draws them through a pan and
 * zoom transform with overlay buttons. Touch input picks zoom buttons, the rating icon, a piece to
 * drag or tap-rotate, or otherwise pans the view. Pieces that land near their true grid neighbours
 * at the same rotation snap together into numbered collections that then move and rotate as one.
 * Layout, edge flags, draw order, progress percent and rating are stored in SharedPreferences
 * under keys prefixed by the picture number. init must run before draw or touch handling, and
 * initBmps and initScreen set up the overlay icons and their positions.
 */
package jigsaw.engine.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.InputStream;

public class Game {
	/**
	 * One puzzle piece: x,y is the top-left of its cell body in field coordinates, rotate counts
	 * quarter turns 0 to 3, collection 0 means loose and any other value is the id of a snapped
	 * group, and col,row is its home cell in the picture grid.
	 */
	private static class Piece{
		float x,y;
		int rotate;
		int collection;
		Bitmap bmp;
		int col;
		int row;
		public Piece(){
			rotate=0;
		}

		public void draw() {
			matrix.reset();
			matrix.postRotate(rotate*90,bmp.getWidth()/2,bmp.getHeight()/2);
			matrix.postScale(zoom, zoom);
			// The bitmap is 4/3 of a cell wide, so bmp width/8 equals cell/6, the tab margin
			// around the body; with a 150 cell the bitmap is 200 wide and is shifted back 25 so
			// the body sits at x.
			float realx = x-bmp.getWidth()/8;
			float realy = y-bmp.getHeight()/8;
			float scaledx=scaleX(realx);
			float scaledy=scaleY(realy);
			matrix.postTranslate(scaledx, scaledy);
			canvas.drawBitmap(bmp, matrix, null);
		}
	}
	
	/**
	 * Overlay icon count, followed by each icon's slot in bmp.
	 */
	static final int nBmp=4;
	static final int nbmpZoomPlus=0;
	static final int nbmpZoomMinus=1;
	static final int nbmpZoomOriginal=2;
	static final int nbmpRate=3;
	
	/**
	 * Set by draw on every frame; Piece.draw and drawVoter paint onto it.
	 */
	static Canvas canvas;
	static Bitmap[] bmp=new Bitmap[nBmp];
	/**
	 * Rating icon width; rateX,rateY is its screen top-left.
	 */
	static float rateDX;
	static float rateX,rateY;
	static int nPic;
	/**
	 * Index of the piece being dragged and the grab offset from its x,y in field coordinates.
	 */
	static int tfNum;
	static float tfX,tfY;
	/**
	 * Field point that was under the finger when the pan began.
	 */
	static float panX,panY;
	static float zoom;
	/**
	 * Field coordinate shown at the screen's top-left corner.
	 */
	static float windowX,windowY;
	/**
	 * Top-left of the column of three zoom buttons and the side of one button.
	 */
	static float ZBx,ZBy,ZBSize;
	/**
	 * Shared by every draw call and reset before each use.
	 */
	static Matrix matrix=new Matrix();
	static Piece[] piece;
	static int row=0;
	static int col=0;
	/**
	 * One flag per horizontally adjacent pair, row*(col-1) entries, index (col-1)*r+c for the pair
	 * between columns c and c+1; the Y array holds (row-1)*col entries, index col*r+c for rows r
	 * and r+1.
	 */
	private static boolean[] connectFishkaX;
	private static boolean[] connectFishkaY;
	/**
	 * Cell size in picture pixels; generateFishka makes the two equal.
	 */
	static float fishkaDX,fishkaDY;
	static boolean panMode=false;
	static boolean tfMode=false;
	/**
	 * A value of 0 or less means not yet rated, which is when the rating icon is shown.
	 */
	static int rate=0;
	/**
	 * Last collection id handed out; ids only grow, and an id dropped in a merge is not reused.
	 */
	static int nCollections;
	/**
	 * Draw order as a permutation of piece indices; the last entry is drawn on top and hit-tested
	 * first.
	 */
	static int[] visibility;
	
	
	/**
	 * An IOException stops loading at that icon and leaves the later slots unchanged.
	 */
	static void initBmps() { 
		AssetManager am=PuzzleLib.app.getAssets();
		InputStream is;
		try {
			is = am.open("plus.png");
			bmp[nbmpZoomPlus]=BitmapFactory.decodeStream(is);
			is.close();
			
			is = am.open("minus.png");
			bmp[nbmpZoomMinus]=BitmapFactory.decodeStream(is);
			is.close();
			
			is = am.open("original.png");
			bmp[nbmpZoomOriginal]=BitmapFactory.decodeStream(is);
			is.close();
			
			is = am.open("rate.png");
			bmp[nbmpRate]=BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			
		}
	}

	/**
	 * Nulling each slot after recycling makes a repeated call skip it.
	 */
	static void recycleBmps() {
		for (int i=0;i<nBmp;i++) {
			if (bmp[i]!=null) {
				bmp[i].recycle();
				bmp[i]=null;
			}
		}
	}

	static void saveField() {
		SharedPreferences pref = PuzzleLib.app.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		save(editor);
		
		// commit writes synchronously, so the state is stored when this returns.
		editor.commit();
	}

	static void save(SharedPreferences.Editor editor) {
		// Every key starts with nPic, so each picture keeps its own saved game.
		editor.putInt(nPic+"Col", col);
		editor.putInt(nPic+"Row", row);

		editor.putInt(nPic+"nCollections",nCollections);
		int nf=col*row;
		
		for (int i=0;i<nf;i++) {
			String fname=nPic+"_fishka"+String.valueOf(i);
			editor.putInt(fname+"Collection", piece[i].collection);
			editor.putInt(fname+"Rotate",piece[i].rotate);
			editor.putFloat(fname+"X", piece[i].x);
			editor.putFloat(fname+"Y", piece[i].y);
		}

		for (int i=0;i<nf;i++) {
			editor.putInt(nPic+"Vis"+String.valueOf(i), visibility[i]);
		}
		
		for (int i=0;i<row*(col-1);i++) {
			editor.putBoolean(nPic+"ConX"+String.valueOf(i), connectFishkaX[i]);
		}
		
		for (int i=0;i<(row-1)*col;i++) {
			editor.putBoolean(nPic+"ConY"+String.valueOf(i), connectFishkaY[i]);
		}
		
		//Вычисление процента складывания
		int ncol=0;
		for (int i=0;i<nf;i++) {
			if (piece[i].collection!=0) {
				boolean flag=false;
				for (int j=0;j<i;j++) {
					if (piece[i].collection==piece[j].collection) {
						flag=true;
						break;
					}
				}
				if (!flag) ncol++;
			}else ncol++;
		}
		
		int perc=0;
		
		// All loose gives 0 and a single group gives 100; otherwise the example above gives
		// 100-600/20 = 70, clamped to 1..99 so partial progress never reads 0 or 100.
		if (ncol==nf) {
			perc=0;
		} else if (ncol==1) {
			perc=100;
		}else {
			perc=100-ncol*100/nf;
			if (perc>99) perc=99;
			if (perc<1) perc=1;
		}
		
		editor.putInt(nPic+"Percent", perc);

		editor.putInt(nPic+"Rate", rate);
	}

	/**
	 * Expects piece to hold col*row pieces from an earlier generateFishka.
	 */
	static void recycle() {
		int nf=col*row;
		for (int i=0;i<nf;i++) {
			piece[i].bmp.recycle();
		}
	}

	/**
	 * Restarts the puzzle with new edge shapes, placements and a fitted view, and clears the
	 * stored rating; the new layout reaches preferences only when save runs.
	 */
	static void breakPic() {
		recycle();
		
		generateFishka(true);
		
		zoomAll();
		
		//Сброс рейтинга
		SharedPreferences pref = PuzzleLib.app.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		rate=0;
		
		editor.putInt(nPic+"Rate", 0);
		
		editor.commit();
	}

	/**
	 * Each array is flattened pairs of grid sizes; calcRowCol tries both orientations of each
	 * pair.
	 */
	final static int[] group1={4,5,5,5,5,6,4,7,4,8};
	final static int[] group2={5,10,6,8,6,9,6,10,7,7,7,8,7,9};
	final static int[] group3={8,11,8,12,9,9,9,10,9,11,9,12};

	/**
	 * Picks the pair whose ratio, either way round, is closest to w/h. For 800x600 (1.333), 5/4 =
	 * 1.25 is nearest, giving col 5 and row 4; strict comparison lets an earlier pair win ties.
	 */
	static void calcRowCol(int w,int h) {
		col=5;
		row=5;
		int[] group=group1;
		if (nPic>3000) group=group3;
		else 
		if (nPic>2000) group=group2;
		float koef=(float)w/h;
		float delta=100000;
		int ng=group.length/2;
		for (int i=0;i<ng;i++) {
			float k1=(float)group[i*2]/group[i*2+1];
			float k2=(float)group[i*2+1]/group[i*2];
			float d1=Math.abs(k1-koef);
			float d2=Math.abs(k2-koef);
			if (d1<delta) {
				col=group[i*2];
				row=group[i*2+1];
				delta=d1;
			}
			if (d2<delta) {
				col=group[i*2+1];
				row=group[i*2];
				delta=d2;
			}
		}
	}
	
	/**
	 * Returns 0..max-1 from a random value below 10000, so results never reach 10000; max of zero
	 * or less gives 0.
	 */
	public static int rnd(int max){
		if (max<=0) return 0;
		else return ((int)(Math.random()*10000) % max);
	}
	
	/**
	 * Nonzero saved col and row mean a game exists for this picture; otherwise a fresh one is
	 * generated.
	 */
	static void init(int nP) {
		windowX=0;
		windowY=0;
		zoom=1;
		panMode=false;
		nPic=nP;
		
		
		SharedPreferences pref = PuzzleLib.app.getPreferences(Context.MODE_PRIVATE);
		
		rate = pref.getInt(nPic+"Rate", 0);
		
		col =  pref.getInt(nPic+"Col", 0);
		row =  pref.getInt(nPic+"Row", 0);
		
		if (col!=0 && row!=0) {
			int nf=col*row;
			
			int nX=row*(col-1);
			connectFishkaX=new boolean[nX];
			for (int i=0;i<nX;i++) {
				connectFishkaX[i]=pref.getBoolean(nPic+"ConX"+String.valueOf(i), false);
			}
			int nY=(row-1)*col;
			connectFishkaY=new boolean[nY];
			for (int i=0;i<nY;i++) {
				connectFishkaY[i]=pref.getBoolean(nPic+"ConY"+String.valueOf(i), false);
			}

			// Runs after the edge flags load, since the shapes are cut from them, and before the
			// saved fields are applied, since it recreates every piece at a random spot.
			generateFishka(false);

			// Restored so ids given out later do not clash with saved ones; missing piece keys
			// fall back to random rotation and position and identity draw order.
			nCollections=pref.getInt(nPic+"nCollections",0);
			for (int i=0;i<nf;i++) {
				String fname=nPic+"_fishka"+String.valueOf(i);
				piece[i].collection =  pref.getInt(fname+"Collection", 0);
				piece[i].rotate =  pref.getInt(fname+"Rotate", rnd(4));
				piece[i].x = pref.getFloat(fname+"X",rnd(1000)+100);
				piece[i].y = pref.getFloat(fname+"Y",rnd(1000)+100);
				visibility[i] = pref.getInt(nPic+"Vis"+String.valueOf(i), i);
			}
			zoomAll();
		}else {
			generateFishka(true);
			zoomAll();
		}
	}

	/**
	 * Each shared edge gets a 50/50 flag that decides which side of it gets the outward shape.
	 */
	public static void generateFishkaRndMatrix() {
		int nX=row*(col-1);
		connectFishkaX=new boolean[nX];
		for (int i=0;i<nX;i++) {
			connectFishkaX[i]=false;
			if (rnd(2)!=0) connectFishkaX[i]=true;
		}
		int nY=(row-1)*col;
		connectFishkaY=new boolean[nY];
		for (int i=0;i<nY;i++) {
			connectFishkaY[i]=false;
			if (rnd(2)!=0) connectFishkaY[i]=true;
		}
	}

	/**
	 * Besides decoding the picture it recomputes row and col from its size; on IOException it
	 * returns null and the grid is left unchanged.
	 */
	static Bitmap getCurBitmap() {
		String fileName = "picture/"+nPic+".jpg";
		AssetManager am=PuzzleLib.app.getAssets();
		InputStream istr = null;
		Bitmap bmp=null;
		try {
			istr = am.open(fileName);
			bmp=BitmapFactory.decodeStream(istr);
			istr.close();
			calcRowCol(bmp.getWidth(),bmp.getHeight());
		} catch (IOException e) {
			
		}
		return bmp;
	}
	
	/**
	 * Returns the open stream or null if it could not be opened; closing it is up to the caller.
	 */
	static InputStream getStreamCurPic() {
		String fileName = "picture/"+nPic+".jpg";
		AssetManager am=PuzzleLib.app.getAssets();
		InputStream istr = null;
		try {
			istr = am.open(fileName);
		} catch (IOException e) {
			
		}
		return istr;
	}
	
	public static void generateFishka(boolean genMatrix) {
		Bitmap bitmap=getCurBitmap();
		if (genMatrix) {
			//случайно генерируем соединения фишек
			generateFishkaRndMatrix();
		}
		//теперь пришла пора генерировать фишки изображения по маске
		Canvas cnv=new Canvas();
		piece=new Piece[row*col];
		visibility=new int[row*col];
		// Integer division: 800/5 = 160 and 600/4 = 150; the larger side is trimmed to make square
		// cells, here addAlignX = (160-150)*5/2 = 25 cut from each side.
		fishkaDX=bitmap.getWidth()/col;
		fishkaDY=bitmap.getHeight()/row;
		float addAlignX=0;
		float addAlignY=0;
		//фишки должны быть квадратными, лишнее по краям отрезаем поровну
		if (fishkaDX<fishkaDY) {
			addAlignY=(fishkaDY-fishkaDX)*row/2;
			fishkaDY=fishkaDX;
		}else{
			addAlignX=(fishkaDX-fishkaDY)*col/2;
			fishkaDX=fishkaDY;
		}
		
		// Adds cell/6 of margin on each side for tabs: a 150 cell gives a 200 bitmap.
		int bmpFX=(int)(fishkaDX*4/3);
		int bmpFY=(int)(fishkaDY*4/3);
		
		Bitmap.Config conf=Bitmap.Config.ARGB_8888;
		// Random spots fall within 1.3 times the picture's longer side.
		int fieldsize=(int)(bitmap.getWidth()*1.3f);
		if (bitmap.getHeight()*1.3f>fieldsize) fieldsize=(int)(bitmap.getHeight()*1.3f);
				
		for (int i=0;i<row;i++) {
			for (int j=0;j<col;j++) {
				int nf=col*i+j;
				if (piece[nf]==null) piece[nf]=new Piece();
				float fx=rnd(fieldsize);
				float fy=rnd(fieldsize);
				
				//проверка на пересечение с другими фишками
				for (int ii=0;ii<5;ii++) {
					boolean cross=false;
					for (int k=0;k<nf;k++) {
						if (fx>=piece[k].x-fishkaDX*0.75f &&
								fx<=piece[k].x+fishkaDX*0.75f &&
								fy>=piece[k].y-fishkaDY*0.75f &&
								fy<=piece[k].y+fishkaDY*0.75f) {
							cross=true;
							break;
						}
					}
					if (cross) {
						fx=rnd(fieldsize);
						fy=rnd(fieldsize);
					}else break;
				}

				piece[nf].x=fx;
				piece[nf].y=fy;
				piece[nf].rotate=rnd(4);
				// Lays pieces out on a grid with 10% gaps, unrotated, for debugging.
				if (PuzzleLib.debugMode) {
					piece[nf].x = j*1.1f*fishkaDX;
					piece[nf].y = i*1.1f*fishkaDX;
					piece[nf].rotate = 0;
				}
				
				piece[nf].col=j;
				piece[nf].row=i;

				piece[nf].collection=0;
				piece[nf].bmp=Bitmap.createBitmap(bmpFX, bmpFY, conf);
				cnv.setBitmap(piece[nf].bmp);
				// Edge signs for top, right, bottom and left, 0 on the picture border; both pieces
				// on a shared edge read the same flag with opposite signs, so one gets a tab and
				// the other the matching hole.
				int p1=0;
				int p2=0;
				int p3=0;
				int p4=0;
				if (i>0) {
					if (connectFishkaY[(i-1)*col+j]) p1=-1; else p1=1;
				}
				if (j<col-1) {
					if (connectFishkaX[(col-1)*i+j]) p2=1; else p2=-1;
				}					
				if (i<row-1) {
					if (connectFishkaY[col*i+j]) p3=1; else p3=-1;
				}					
				if (j>0) {
					if (connectFishkaX[(col-1)*i+j-1]) p4=-1; else p4=1;
				}
				Path path=PieceShape.generatePath(fishkaDX, fishkaDY, p1, p2, p3, p4);
				// Clip to the piece outline, then offset the picture so cell (i,j) starts at
				// cell/6 inside the bitmap, minus the trimmed border.
				cnv.clipPath(path);
				cnv.drawBitmap(bitmap, fishkaDX/6 - fishkaDX*j-addAlignX, fishkaDY/6 - fishkaDY*i-addAlignY,PuzzleView.bmpPaint);
				
				visibility[nf]=nf;
			}
		}
		nCollections=0;
		
		bitmap.recycle();
	}
	
	
	/**
	 * Field to screen is (x-windowX)*zoom and unscale reverses it: with windowX 100 and zoom 2,
	 * field 150 maps to 100 and back.
	 */
	static float scaleX(float x) {
		return (x-windowX)*zoom;
	}
	static float scaleY(float y) {
		return (y-windowY)*zoom;
	}
	static float unscaleX(float x) {
		return x/zoom+windowX;
	}
	static float unscaleY(float y) {
		return y/zoom+windowY;
	}
	
	/**
	 * Buttons are a tenth of the shorter side, capped at 50, stacked at the right edge so the
	 * three end at the screen bottom; the rating icon is a fifth, capped at 100, centred. For
	 * 480x800: ZBSize 48, ZBx 432, ZBy 656, rateX 192, rateY 704.
	 */
	static void initScreen(int w, int h) {
		float sx=w;
		float sy=h;
		
		ZBSize=sx>sy?sy/10:sx/10;
		if (ZBSize>50) ZBSize=50;
		ZBx=sx-ZBSize;
		ZBy=sy-ZBSize*3;
		
		rateDX=sx>sy?sy/5:sx/5;
		if (rateDX>100) rateDX=100;
		
		rateX=(w-rateDX)/2;
		rateY=ZBy+ZBSize;
	}
	
	static void draw(Canvas canv) {
		canvas=canv;
		
		int nf=col*row;
		
		//Просматриваем содержимое массива отображения
		for (int i=0;i<nf;i++)
			piece[visibility[i]].draw();
		
		//Draw zoom
		float k=ZBSize/50;
		matrix.reset();
		matrix.postScale(k,k);
		matrix.postTranslate(ZBx, ZBy);
		canvas.drawBitmap(bmp[nbmpZoomPlus], matrix, PuzzleView.bmpPaint);
		
		matrix.postTranslate(0, ZBSize);
		canvas.drawBitmap(bmp[nbmpZoomOriginal], matrix, PuzzleView.bmpPaint);

		matrix.postTranslate(0, ZBSize);
		canvas.drawBitmap(bmp[nbmpZoomMinus], matrix, PuzzleView.bmpPaint);

		drawVoter();
	}
	
	/**
	 * Shown only on a finished, unrated puzzle; k makes a 100-pixel icon span rateDX.
	 */
	static void drawVoter() {
		if (isCollected()) {
			if (rate<=0) {
				float k=rateDX/100;
				matrix.reset();
				matrix.postScale(k,k);
				matrix.postTranslate(rateX, rateY);
				canvas.drawBitmap(bmp[nbmpRate], matrix, PuzzleView.bmpPaint);
				
			}
		}
	}
	/**
	 * True when piece 0 is grouped and every piece shares its id.
	 */
	static boolean isCollected() {
		int cc=piece[0].collection;
		if (cc==0) return false;
		
		int nf=col*row;
		for (int i=1;i<nf;i++) {
			if (cc!=piece[i].collection) return false;
		}
		//Игра завершена
		//Поэтому покажи рейтинг
		return true;
	}
	
	/**
	 * On press the targets are tried in order zoom, rating, piece, then pan, and the press is
	 * always consumed; move and release go to whichever of pan or drag the press started.
	 */
	static boolean onTouchEvent(MotionEvent event) {
		boolean result=false;
		if (event.getAction()==MotionEvent.ACTION_DOWN) {
			result=tryTouchZoom(event);
			if (!result) result=tryTouchVote(event);
			if (!result) result=tryTouchFishka(event);
			if (!result) beginPan(event);
			result=true;
		}else if(event.getAction()==MotionEvent.ACTION_MOVE){
			if(panMode) {
				continuePan(event);
				result=true;
			}else if (tfMode) {
				continueTF(event);
				result=true;
			}
		}else if(event.getAction()==MotionEvent.ACTION_UP){
			if(panMode) {
				stopPan(event);
				result=true;
			} else if (tfMode) {
				stopTF(event);
				result=true;
			}
		}
		return result;
	}
	
	/**
	 * Zooms about the screen centre: the field point there is measured before and after and the
	 * window shifted by the difference. Zoom 1 to 1.1 with centre 240 and windowX 0 gives windowX
	 * about 21.8, and (240-21.8)*1.1 = 240.
	 */
	static boolean tryTouchZoom(MotionEvent event) {
		boolean result=false;
		float x=event.getX();
		float y=event.getY();
		if (x>=ZBx && x<=ZBx+ZBSize &&
				y>=ZBy && y<=ZBy+ZBSize*3) {
			//мы попали по кнопкам управления зумом
			float centerX=PuzzleView.scrWidth/2;
			float centerY=PuzzleView.scrHeight/2;
			float realCenterX=unscaleX(centerX);
			float realCenterY=unscaleY(centerY);
			if (y<ZBy+ZBSize) {
				//Зум увеличить
				zoom*=1.1f;
			}else if (y<ZBy+ZBSize*2) {
				//Зум 100%
				zoom=1;
			}else {
				//Зум уменьшить
				zoom/=1.1f;
			}
			// Zoom stays within 0.1 to 2.
			if (zoom<=0.1f) zoom=0.1f;
			if (zoom>=2f) zoom=2;
			
			float realCenterX2=unscaleX(centerX);
			float realCenterY2=unscaleY(centerY);
			
			float dx=realCenterX2-realCenterX;
			float dy=realCenterY2-realCenterY;
			windowX-=dx;
			windowY-=dy;
			
			result=true;
		}
		return result;
	}

	static boolean tryTouchVote(MotionEvent event) {
		boolean result=false;
		if (isCollected() && rate<=0) {
			float x=event.getX();
			float y=event.getY();
			// The hit area is rateDX wide and half that tall.
			if (x>=rateX && x<=rateX+rateDX &&
					y>=rateY && y<=rateY+rateDX/2) {
				//Звезды ПОЙМАНЫ!!!
				PuzzleLib.app.showDialog(PuzzleLib.DIA_RATE);
				result=true;
			}
		}
		return result;
	}
	
	/**
	 * Stores 5-r, so r = 1 gives 4; any result above 0 hides the icon and blocks tryTouchVote.
	 */
	static void ratePicture(int r) {
		rate=5-r;
		Statistic.registerRate(nPic, rate);
	}
	
	/**
	 * Remembers the field point under the finger; the view moves so it stays there.
	 */
	static void beginPan(MotionEvent event) {
		float x=event.getX();
		float y=event.getY();
		
		panX=unscaleX(x);
		panY=unscaleY(y);
		
		panMode=true;
	}
	
	static void continuePan(MotionEvent event) {
		float x=event.getX();
		float y=event.getY();
		
		float curX=unscaleX(x);
		float curY=unscaleY(y);

		// After the shift that same field point is under the finger again, so panX needs no
		// update.
		float dx=curX-panX;
		float dy=curY-panY;
		
		windowX-=dx;
		windowY-=dy;
	}
	
	static void stopPan(MotionEvent event) {
		continuePan(event);
		panMode=false;
	}
		
	
	static boolean tryTouchFishka(MotionEvent event) {
		boolean result=false;
		float x=event.getX();
		float y=event.getY();
		
		float curX=unscaleX(x);
		float curY=unscaleY(y);
		int nf=row*col;
		
		// Walks from the top of the draw order so the visible piece wins; the hit box is the cell
		// body, with sides swapped for odd rotations.
		for (int v=nf-1;v>=0;v--) {
			int i=visibility[v];
			if ((piece[i].rotate==0 || piece[i].rotate==2) &&
					curX>=piece[i].x &&
					curX<=piece[i].x+fishkaDX &&
					curY>=piece[i].y &&
					curY<=piece[i].y+fishkaDY
					||
				(piece[i].rotate==1 || piece[i].rotate==3) &&
						curX>=piece[i].x &&
						curX<=piece[i].x+fishkaDY &&
						curY>=piece[i].y &&
						curY<=piece[i].y+fishkaDX
					) {
				//Поймал фишку
				tfMode=true;
				tfNum=i;
				tfX=curX-piece[i].x;
				tfY=curY-piece[i].y;
				result=true;
				//Переместить фишки в конец массива отображения (рисуются поверх остальных)
				if (piece[i].collection==0) {
					moveVisibility(v);
				}else {
					moveCollectionVisibility(piece[i].collection);
				}
				// Starts a 200 ms timer; stopTF treats a release before it fires as a tap.
				timer.on(200);
				break;
			}
		}
		return result;
	}
	
	/**
	 * Moves members to the end in their current order; after each move slot i holds the next
	 * entry, so i is rechecked, and nf shrinks so moved entries are not seen again.
	 */
	static void moveCollectionVisibility(int cv) {
		int nf=col*row;
		for (int i=0;i<nf;i++) {
			int f=visibility[i];
			if (piece[f].collection==cv) {
				moveVisibility(i);
				i--;
				nf--;
			}
		}
	}
	
	/**
	 * Shifts later entries left by one and puts the chosen piece last, on top.
	 */
	static void moveVisibility(int v) {
		int i=visibility[v];
		int nf=col*row;
		for (int j=v+1;j<nf;j++) {
			visibility[j-1]=visibility[j];
		}
		visibility[nf-1]=i;
	}
	
	static void continueTF(MotionEvent event) {
		float x=event.getX();
		float y=event.getY();
		
		float curX=unscaleX(x);
		float curY=unscaleY(y);
		
		if (piece[tfNum].collection!=0) {
			//Совершить операцию со всей коллекцией
			int nf=col*row;
			int cc=piece[tfNum].collection;
			for (int i=0;i<nf;i++) {
				if (i!=tfNum && piece[i].collection==cc) {
					// Members keep their offset from the dragged piece. This runs before the lines
					// below move that piece, because the offset reads its old position.
					piece[i].x=curX-tfX+piece[i].x-piece[tfNum].x;
					piece[i].y=curY-tfY+piece[i].y-piece[tfNum].y;
				}
			}
		}
		
		piece[tfNum].x=curX-tfX;
		piece[tfNum].y=curY-tfY;
		
		tryConnectFishkaCollection(tfNum);
	}
	
	/**
	 * A release before the timer fires rotates the piece, or its whole group, a quarter turn, and
	 * alignCollection rebuilds the group around it; a drag released that quickly counts as a tap
	 * too.
	 */
	static void stopTF(MotionEvent event) {
		if (timer.tick==false) {
			piece[tfNum].rotate++;
			if (piece[tfNum].rotate>=4) piece[tfNum].rotate=0;
			if (piece[tfNum].collection>0) {
				int nf=row*col;
				for (int i=0;i<nf;i++) {
					if (piece[i].collection==piece[tfNum].collection) {
						piece[i].rotate=piece[tfNum].rotate;
					}
				}
				alignCollection(tfNum);
			}
		}
		
		tryConnectFishkaCollection(tfNum);
		
		tfMode=false;
	}

	/**
	 * Merges: two loose pieces get a new id, a loose piece joins the other's group, and two groups
	 * are merged by relabelling cur's whole group to etalon's id.
	 */
	static void doCollection(int cur,int etalon) {
		if (piece[etalon].collection==0 && piece[cur].collection==0) {
			nCollections++;
			piece[etalon].collection=nCollections;
			piece[cur].collection=nCollections;
		}else if(piece[etalon].collection==0){
			piece[etalon].collection=piece[cur].collection;
		}else if (piece[cur].collection==0) {
			piece[cur].collection=piece[etalon].collection;
		}else {
			int nf=col*row;
			int cc=piece[cur].collection;
			for (int i=0;i<nf;i++) {
				if (piece[i].collection==cc) {
					piece[i].collection=piece[etalon].collection;
				}
			}
		}
	}
	
	/**
	 * A grouped piece tries every member, so any edge of the group can snap.
	 */
	static void tryConnectFishkaCollection(int num) {
		if (piece[num].collection==0) {
			tryConnectFishka(num);
		}else {
			int nf=col*row;
			int cc=piece[num].collection;
			for (int i=0;i<nf;i++) {
				if (piece[i].collection==cc) {
					tryConnectFishka(i);
				}
			}
		}
	}
	
	/**
	 * Only home-grid neighbours are tried, so pieces join only where they meet in the picture; any
	 * join realigns the group around num.
	 */
	static void tryConnectFishka(int num) {
		int c=piece[num].col;
		int r=piece[num].row;
		int res=0;
		if (c>0) {
			int left=col*r+c-1;
			res+=tryConnectLeftRight(left,num);
		}
		if (c<col-1) {
			int right=col*r+c+1;
			res+=tryConnectLeftRight(num, right);
		}
		if (r>0) {
			int up=(r-1)*col+c;
			res+=tryConnectUpDown(up, num);
		}
		if (r<row-1) {
			int down=(r+1)*col+c;
			res+=tryConnectUpDown(num,down);
		}
		if (res>0) {
			//Произошло слияние коллекций,
			//выравниваем фишки коллекции относительно текущей
			alignCollection(num);
		}
	}
	
	/**
	 * Moves right next to left when rotations match and the gap is within 1/8 cell on both axes.
	 * With cell 150, left at (300,200) and right at (440,210) give dx 10 and dy -10, so right
	 * snaps to (450,200).
	 */
	static int tryConnectLeftRight(int left, int right) {
		int result=0;

		if (piece[left].collection!=0 &&
				piece[right].collection==piece[left].collection)
			return 0;
		
		if (piece[right].rotate!=piece[left].rotate) return result;
		
		float dx;
		float dy;
		
		if (piece[right].rotate==0) {
			dx=piece[left].x+fishkaDX-piece[right].x;
			dy=piece[left].y-piece[right].y;
			if (dx>-fishkaDX/8 && dx<fishkaDX/8 &&
					dy>-fishkaDY/8 && dy<fishkaDY/8) {
				//Соединяем фишки
				piece[right].x=piece[left].x+fishkaDX;
				piece[right].y=piece[left].y;
				doCollection(right,left);
				result=1;
			}
		} else
		if (piece[right].rotate==1) {
			dx=piece[left].x-piece[right].x;
			dy=piece[left].y+fishkaDX-piece[right].y;
			if (dx>-fishkaDX/8 && dx<fishkaDX/8 &&
					dy>-fishkaDY/8 && dy<fishkaDY/8) {
				//Соединяем фишки
				piece[right].x=piece[left].x;
				piece[right].y=piece[left].y+fishkaDX;
				doCollection(right,left);
				result=1;
			}
		} else
		if (piece[right].rotate==2) {
			dx=piece[left].x-piece[right].x-fishkaDX;
			dy=piece[left].y-piece[right].y;
			if (dx>-fishkaDX/8 && dx<fishkaDX/8 &&
					dy>-fishkaDY/8 && dy<fishkaDY/8) {
				//Соединяем фишки
				piece[right].x=piece[left].x-fishkaDX;
				piece[right].y=piece[left].y;
				doCollection(right,left);
				result=1;
			}
		} else
		if (piece[right].rotate==3) {
			dx=piece[left].x-piece[right].x;
			dy=piece[left].y-piece[right].y-fishkaDX;
			if (dx>-fishkaDX/8 && dx<fishkaDX/8 &&
					dy>-fishkaDY/8 && dy<fishkaDY/8) {
				//Соединяем фишки
				piece[right].x=piece[left].x;
				piece[right].y=piece[left].y-fishkaDY;
				doCollection(right,left);
				result=1;
			}
		}
		return result;
	}
	/**
	 * Same as tryConnectLeftRight for a vertical pair: down goes below up at rotation 0, then to
	 * its left, above and to its right for rotations 1 to 3.
	 */
	static int tryConnectUpDown(int up, int down) {
		int result=0;
		
		if (piece[up].collection!=0 &&
				piece[down].collection==piece[up].collection)
			return 0;
		
		if (piece[down].rotate!=piece[up].rotate) return 0;
		
		float dx;
		float dy;
		
		if (piece[down].rotate==0) {
			dx=piece[up].x-piece[down].x;
			dy=piece[up].y+fishkaDY-piece[down].y;
			if (dx>-fishkaDX/8 && dx<fishkaDX/8 &&
					dy>-fishkaDY/8 && dy<fishkaDY/8) {
				//Соединяем фишки
				piece[down].x=piece[up].x;
				piece[down].y=piece[up].y+fishkaDY;
				doCollection(down,up);
				result=1;
			}
		} else
		if (piece[down].rotate==1) {
			dx=piece[up].x-piece[down].x-fishkaDY;
			dy=piece[up].y-piece[down].y;
			if (dx>-fishkaDX/8 && dx<fishkaDX/8 &&
					dy>-fishkaDY/8 && dy<fishkaDY/8) {
				//Соединяем фишки
				piece[down].x=piece[up].x-fishkaDY;
				piece[down].y=piece[up].y;
				doCollection(down,up);
				result=1;
			}
		} else
		if (piece[down].rotate==2) {
			dx=piece[up].x-piece[down].x;
			dy=piece[up].y-piece[down].y-fishkaDY;
			if (dx>-fishkaDX/8 && dx<fishkaDX/8 &&
					dy>-fishkaDY/8 && dy<fishkaDY/8) {
				//Соединяем фишки
				piece[down].x=piece[up].x;
				piece[down].y=piece[up].y-fishkaDY;
				doCollection(down,up);
				result=1;
			}
		} else
		if (piece[down].rotate==3) {
			dx=piece[up].x-piece[down].x+fishkaDY;
			dy=piece[up].y-piece[down].y;
			if (dx>-fishkaDX/8 && dx<fishkaDX/8 &&
					dy>-fishkaDY/8 && dy<fishkaDY/8) {
				//Соединяем фишки
				piece[down].x=piece[up].x+fishkaDY;
				piece[down].y=piece[up].y;
				doCollection(down,up);
				result=1;
			}
		}
		
		
		return result;
	}
	
	/**
	 * Places each other member by its grid offset from num turned by the shared rotation; at
	 * rotation 1 a member one column right goes one cell below. Members share num's rotation since
	 * joins need equal rotation and stopTF turns groups together.
	 */
	static void alignCollection(int num) {
		int c=piece[num].col;
		int r=piece[num].row;
		int cc=piece[num].collection;
		int nf=col*row;
		for (int i=0;i<nf;i++) {
			if (i!=num && piece[i].collection==cc) {
				int ci=piece[i].col;
				int ri=piece[i].row;
				if (piece[i].rotate==0) {
					piece[i].x=piece[num].x+(ci-c)*fishkaDX;
					piece[i].y=piece[num].y+(ri-r)*fishkaDY;
				}else if (piece[i].rotate==1) {
					piece[i].x=piece[num].x-(ri-r)*fishkaDY;
					piece[i].y=piece[num].y+(ci-c)*fishkaDX;
				}else if (piece[i].rotate==2) {
					piece[i].x=piece[num].x-(ci-c)*fishkaDX;
					piece[i].y=piece[num].y-(ri-r)*fishkaDY;
				}else {
					piece[i].x=piece[num].x+(ri-r)*fishkaDY;
					piece[i].y=piece[num].y-(ci-c)*fishkaDX;
				}
			}
		}
	}
	
	static void zoomAll() {
		//Нужно найти минимум и максимум для x и для y
		float minx=piece[0].x;
		float miny=piece[0].y;
		float maxx=minx;
		float maxy=miny;
		
		int nf=col*row;
		// Bounds use piece x,y only; one piece size is added after the loop so the last piece's far
		// edge fits on screen. The zoom is the smaller of the two axis ratios so both axes fit.
		for (int i=1; i<nf;i++) {
			if (minx>piece[i].x) minx=piece[i].x;
			if (miny>piece[i].y) miny=piece[i].y;
			if (maxx<piece[i].x) maxx=piece[i].x;
			if (maxy<piece[i].y) maxy=piece[i].y;
		}
		
		maxx+=fishkaDX;
		maxy+=fishkaDY;
		
		// Pieces spanning x 0 to 850 with cell 150 give width 1000, so a 500-wide screen gets zoom
		// 0.5; the window is then centred on the bounds.
		float zoomx=PuzzleView.scrWidth/(maxx-minx);
		float zoomy=PuzzleView.scrHeight/(maxy-miny);
		
		if (zoomx<zoomy) zoom=zoomx; else zoom=zoomy;
		
		float centerx=(minx+maxx)/2;
		float centery=(miny+maxy)/2;
		
		windowX=centerx-PuzzleView.scrWidth/2/zoom;
		windowY=centery-PuzzleView.scrHeight/2/zoom;
	}

	/**
	 * Handler that sets tick once the delay passes; the press-to-release time in stopTF reads it.
	 */
	private static Timer timer=new Timer();
	
	static class Timer extends Handler {
		boolean tick=false;
		@Override
		public void handleMessage(Message msg) {
			tick=true;
	    }
		
		/**
		 * Clears tick and cancels any pending message, so each new press restarts the count.
		 */
		public void on(long delayMillis) {
			tick=false;
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}
}
