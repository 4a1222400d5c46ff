/*
 * Draws the start screen's scrollable list of puzzle pictures and handles touches on it.
 * initScreen sizes the rows and the bonus icon from the screen size, and initBmps loads the row
 * frame, the saved completion percentages and the bonus image. draw lays the rows out from the
 * scroll offset and flags visible rows that have no thumbnail in need, so that ZoomCollector can
 * decode them into zoom. onTouchEvent scrolls the list and turns a short tap into starting a
 * picture. All per-picture arrays are indexed by position in PuzzleLib.picture, and Statistic's
 * tasks write rate.
 */
package jigsaw.engine.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.InputStream;

public class Start
{
   static float Bonusx, Bonusy, BonusSize;
   /**
    * These arrays are sized once, when the class loads, from PuzzleLib.picture.length. zoom holds
    * one thumbnail per picture, which stays null until ZoomCollector decodes it or after
    * recycleBmps.
    */
   static Bitmap[]                     zoom                       = new Bitmap[PuzzleLib.picture.length];
   /**
    * draw sets a flag for each visible row that has no thumbnail, and clears it when the row
    * scrolls off screen.
    */
   static boolean[]                    need                       = new boolean[PuzzleLib.picture.length];
   /**
    * Completion percent read from preferences: 0 means not started and 100 means solved.
    */
   static int[]                        perc                       = new int[PuzzleLib.picture.length];
   /**
    * Rating per picture as a fraction (server value / 100); 0 means no rating and hides the rating
    * line.
    */
   static float[]                      rate                       = new float[PuzzleLib.picture.length];

   static final int                    nbmpBonus                  = 0;
   final static int                    nBmp                       = 1;
   static Bitmap[]                     bmp                        = new Bitmap[nBmp];
   static NinePatch                    zoomPlace                  = null;
   static Rect                         placeRect                  = new Rect();
   static Paint                        textPaint = new Paint();
   /**
    * zoomPosition is the scroll offset added to zoomInitPosition; onTouchEvent keeps it between
    * -listSize and 0.
    */
   static int                          zoomInitPosition, zoomSize, zoomPosition, zoomBorder;
   static int                          prevTouchY = 0, startY = 0;
   static boolean isTouch = true;
   static boolean isBonusTouch = false;

   static void initBmps()
   {
      // Until the screen size is known nothing is loaded, and every bitmap stays null.
      if (PuzzleView.scrHeight < 10) return;        //Screen size not initialized yet
      Resources res = PuzzleLib.app.getResources();
      zoomPlace = PuzzleView.load9Patch(res, R.drawable.picplace);
      
      fillPercentage();
      AssetManager am = PuzzleLib.app.getAssets();
      try
      {
         // If opening or decoding fails, bmp[nbmpBonus] stays null, and draw checks for that
         // before drawing the icon.
         InputStream is = am.open("bonus.png");
         bmp[nbmpBonus] = BitmapFactory.decodeStream(is);
         is.close();
      }
      catch (IOException ex)
      {}
   }

   static void recycleBmps()
   {
      int n = zoom.length;
      for (int i = 0; i < n; i++)
      {
         if (zoom[i] != null)
         {
            zoom[i].recycle();
            zoom[i] = null;
         }
      }
      for (int i = 0; i < nBmp; i++)
      {
         if (bmp[i] != null)
         {
            bmp[i].recycle();
            bmp[i] = null;
         }
      }
   }

   static void initScreen(int sw, int sh)
   {
      // Example: on a 480x800 screen each row is 200 px tall and the first row starts at y 200.
      // BonusSize is 48 (a tenth of the shorter side, capped at 50), so the icon sits at (432,
      // 752) in the bottom-right corner.
      zoomSize = sh / 4;
      zoomInitPosition = sh / 4;
      zoomPosition = 0;
      zoomBorder = 6;
      
      BonusSize = sw > sh ? sh/10f :sw/10f;
      if (BonusSize > 50f) BonusSize = 50f;
      Bonusx = sw - BonusSize;
      Bonusy = sh - BonusSize;
      
       // The text size is a quarter of the row height, so the three text lines fit in one row.
       textPaint.setTextSize(zoomSize / 4);
       textPaint.setTextAlign(Paint.Align.LEFT);
       textPaint.setColor(Color.WHITE);
   }

   static void draw(Canvas canvas)
   {
      int n = PuzzleLib.picture.length;
      int pos = zoomPosition + zoomInitPosition;
      Matrix matrix = new Matrix();        
      Resources res = PuzzleLib.app.getResources();
      
      for (int i = 0; i < n; i++)
      {
         // Each row takes zoomSize pixels plus a zoomBorder gap. With pos 200, zoomSize 200 and
         // border 6, row 2 spans yUp 612 to yDown 812.
         int yUp = pos + i * (zoomSize + zoomBorder), yDown = yUp + zoomSize;
         // A row is drawn when either its top or its bottom edge lies strictly inside the screen.
         if ((yUp > 0 && yUp < PuzzleView.scrHeight) || (yDown > 0 && yDown < PuzzleView.scrHeight))
         {
            // The frame reaches 2 px beyond the row on every side.
            placeRect.set(zoomBorder-2, yUp-2, PuzzleView.scrWidth 
                  - zoomBorder + 2, yDown + 2);
            zoomPlace.draw(canvas, placeRect);  
            
            // The three baselines are spaced a third of the row apart. With zoomSize 200 they fall
            // at yUp+41, yUp+107 and yUp+173.
            int t1Y = yUp + zoomSize/3-zoomSize/8, t2Y = t1Y + zoomSize/3, t3Y = t2Y+zoomSize/3;
            // Text starts just right of the zoomSize thumbnail square, and maxTextW is the width
            // left before the right border.
            float tx = zoomBorder + zoomSize + 2, maxTextW = PuzzleView.scrWidth - zoomBorder-tx;
            
            String text; int  tid = 0;
            int np = PuzzleLib.picture[i];
            // The difficulty label comes from the picture number: above 3000 is level3, above 2000
            // is level2, and anything else is level1.
            if (np > 3000) 
            {
               tid = R.string.level3;
               textPaint.setARGB(255, 254, 206, 206);  
            }
            else 
               if (np > 2000) 
               { 
                  textPaint.setARGB(255, 254, 253, 206); 
                  tid = R.string.level2;
               } 
               else 
               {  
                  textPaint.setARGB(255, 221, 254, 206); 
                  tid = R.string.level1;
               }
                  text = res.getString(tid);
                  float textw = textPaint.measureText(text);
                  // Text wider than the space left is squeezed horizontally, and the scale is
                  // reset to 1 afterwards so that later lines are not affected.
                  if (textw > maxTextW) textPaint.setTextScaleX(maxTextW /textw);
                  canvas.drawText(text, tx, t1Y, textPaint);
                  textPaint.setTextScaleX(1);
            
            // The status line shows new or unsolved at 0%, depending on newPicture, solved at
            // 100%, and otherwise the percent itself.
            if (perc[i] == 0)
            {
               if (PuzzleLib.newPicture[i]) 
               {
                  tid = R.string.levelNew;
                  textPaint.setARGB(255, 246, 255, 0);   
               }
                  else 
                  {
                     tid = R.string.levelUnsolved;
                     textPaint.setARGB(150, 252, 179, 24);
                  }
                  text = res.getString(tid);
            }
               else 
               {
                  if (perc[i] == 100) 
                  { 
                     textPaint.setARGB(255, 0, 255, 0); 
                     text = res.getString(R.string.levelSolved);
                  }
                  else
                  {
                     textPaint.setARGB(255, 252, 179, 24);
                     text = perc[i] + "%";
                  }
               }
                  textw = textPaint.measureText(text);
                  if (textw > maxTextW) textPaint.setTextScaleX(maxTextW /textw);
                  canvas.drawText(text,tx, t2Y, textPaint);
                  textPaint.setTextScaleX(1);
            if (rate[i] != 0)
            {
               // The rating colour is chosen by bands: 4.5 and up, 4.0 and up, 3.0 and up, and
               // lower.
               if (rate[i] >= 4.5) textPaint.setARGB(255, 255, 65, 65); 
               else if (rate[i] >= 4.0) textPaint.setARGB(255, 65, 255, 65); 
               else if (rate[i] >= 3.0) textPaint.setARGB(255, 65, 65, 255);
               else  textPaint.setARGB(255, 172, 172, 172);
               text = res.getString(R.string.levelRate)+rate[i];
               textw = textPaint.measureText(text);
               if (textw > maxTextW) textPaint.setTextScaleX(maxTextW /textw);
               canvas.drawText(text,tx, t3Y, textPaint);
               textPaint.setTextScaleX(1);
            }

               // This request is what ZoomCollector polls. The thumbnail appears on a later frame,
               // once it has been decoded.
               if (zoom[i] == null)
            {
               need[i] = true;
            }
            else
            {
               // The thumbnail is centred inside the zoomSize square at the left of the row.
               int x = zoomBorder + (zoomSize - zoom[i].getWidth()) / 2;
               int y = yUp + (zoomSize - zoom[i].getHeight()) / 2;
               matrix.reset();
               matrix.postTranslate(x, y);
               canvas.drawBitmap(zoom[i], matrix, null);
            }
         }
         else 
         {
            // Rows that are off screen withdraw their request so the collector skips them, but a
            // thumbnail that is already decoded is kept.
            if (need[i] == true) 
            {
               need[i] = false;
            }
         }
      }
      if (PuzzleLib.isAdBonus)
      {
         // The bonus bitmap is scaled by BonusSize/50, which gives its natural size once BonusSize
         // reaches the cap of 50.
         float k = BonusSize/50f;
         matrix.reset();
         matrix.postScale(k,k);
         matrix.postTranslate(Bonusx, Bonusy);
         if (bmp[nbmpBonus] != null)
            canvas.drawBitmap(bmp[nbmpBonus], matrix, PuzzleView.bmpPaint);
      }
   }

   static boolean onTouchEvent(MotionEvent event)
   {
      // Only actions other than down, move and up return false.
      boolean done = true;
      float x = event.getX();
      float y = event.getY();
      
      if (event.getAction() == MotionEvent.ACTION_DOWN)
      {
         // A press on the bonus icon opens the dialog, and it disables both scrolling and tapping
         // for the rest of the gesture.
         isBonusTouch = checkTouchBonus(x, y);
         if (!isBonusTouch)
         {
            prevTouchY = (int) y;
            startY = prevTouchY;
            isTouch = true;
         }
         else isTouch = false;
      }
      else
         if (event.getAction() == MotionEvent.ACTION_MOVE)
         {
            // A gesture that begins on the bonus icon does not scroll the list.
            if (isBonusTouch) return done;
            int newY = (int) y;
            // The list moves 1.5 times as far as the finger, so a 20 px drag scrolls 30 px, and
            // the compound assignment truncates the result to an int.
            zoomPosition += (newY - prevTouchY) * 1.5;
            prevTouchY = newY;
            // Scrolling stops at the first row's start position, and at the bottom when the last
            // row reaches zoomInitPosition. With 10 pictures and 206-px rows, listSize is 1854.
            if (zoomPosition > 0) zoomPosition = 0;
            int listSize = (zoomSize + zoomBorder) * (PuzzleLib.picture.length - 1);
            if (zoomPosition < -listSize) zoomPosition = -listSize;
            // Once the finger moves more than 10 px from where it went down, the gesture no longer
            // counts as a tap.
            if (prevTouchY > startY +10 || prevTouchY < startY-10) isTouch = false;
         }
         else
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
               if (isTouch)
               {
                  int pos = zoomPosition + zoomInitPosition;
                  // The row index is the last touch y measured from the list top, divided by the
                  // row pitch. With pos 200 and touch 450, (450-200)/206 = 1.21, so row 1 is
                  // picked; a touch in a gap selects the row above it.
                  float nf = (float) (prevTouchY - pos) / (zoomSize + zoomBorder);
                  int n = (int) nf;
                  if (nf > 0 && nf < PuzzleLib.picture.length)
                  {
                     if (n >= 0 && n < PuzzleLib.picture.length)
                        PuzzleView.startPic(PuzzleLib.picture[n]);
                  }
               }
            }
            else 
               done = false;
      return done;
   }
      
   static void  fillPercentage() 
   {
      // Each key is the picture number followed by "Percent", and missing entries read as 0.
      SharedPreferences pref = PuzzleLib.app.getPreferences(Context.MODE_PRIVATE);
      int n = PuzzleLib.picture.length;
      for (int i = 0; i < n; i++)
      {
         perc[i] = pref.getInt(PuzzleLib.picture[i]+"Percent", 0);
      }    
   }
   
   /**
    * The hit test uses the square at (Bonusx, Bonusy) with side BonusSize, edges included, and
    * only while the ad bonus is on.
    */
   static boolean checkTouchBonus(float x, float y)
   {
      boolean res = false;
      if (PuzzleLib.isAdBonus)
      {
         if (x >= Bonusx && x <= Bonusx+BonusSize)
            if (y >= Bonusy && y <= Bonusy+BonusSize)
            {
               res = true;
               // A tap inside the bonus square opens the bonus dialog and is kept from starting a
               // scroll or tap.
               PuzzleLib.app.showDialog(PuzzleLib.DIA_BONUSONLY);
            }
      }
      return res;
   }
}
