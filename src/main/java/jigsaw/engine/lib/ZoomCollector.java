/*
 * Polls Start.need while running and, on the start screen, calls initZoomBmp, which decodes at
 * most one requested thumbnail per call. That thumbnail is decoded from assets at a quarter of its
 * size, scaled so its longer side equals Start.zoomSize, and stored in Start.zoom. The thread
 * sleeps 50 ms after a decode and 100 ms otherwise.
 */
package jigsaw.engine.lib;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Background thread that decodes list thumbnails flagged in Start.need while the view state is
 * ST_START.
 */
public class ZoomCollector extends Thread
{
   /**
    * The loop in run keeps going only while this is true, so it must be set before start(), and
    * clearing it ends the thread.
    */
   boolean running = false;

   static BitmapFactory.Options sampleOptions = new BitmapFactory.Options();

   static
   {
      // Decodes at a quarter of the width and height, so a 1600x1200 asset becomes 400x300 before
      // scaling.
      sampleOptions.inSampleSize = 4;
   }

   boolean initZoomBmp()
   {
      boolean res = false;
      int n = Start.zoom.length;
      for (int i = 0; i < n; i++)
      {
         // Only pictures that draw has requested and that are not yet decoded get loaded.
         if (!Start.need[i]) continue;
         if (Start.zoom[i] != null) continue;
         AssetManager am = PuzzleLib.app.getAssets();
         try
         {
            InputStream is = am.open("picture/" + PuzzleLib.picture[i] + ".jpg");
            Bitmap bmpTmp = BitmapFactory.decodeStream(is, null, sampleOptions);
            is.close();
            int h, w, hTmp, wTmp;
            float scale;
            hTmp = bmpTmp.getHeight();
            wTmp = bmpTmp.getWidth();
            // The longer side is scaled to zoomSize. A 400x300 bitmap with zoomSize 200 gives a
            // scale of 0.5 and a 200x150 thumbnail.
            if (hTmp >= wTmp) scale = (float) Start.zoomSize / hTmp;
            else scale = (float) Start.zoomSize / wTmp;
            h = (int) (hTmp * scale);
            w = (int) (wTmp * scale);
            Start.zoom[i] = Bitmap.createScaledBitmap(bmpTmp, w, h, false);
            // At the target size createScaledBitmap returns bmpTmp itself, which is then kept.
            if (Start.zoom[i] != bmpTmp) bmpTmp.recycle();
            res = true;
         }
         catch (IOException ex)
         {
            // When the asset cannot be opened the slot stays null and need stays set, so the same
            // picture is tried again on the next call.
            Start.zoom[i] = null;
         }
         // Only one thumbnail is handled per call
         break;
      }
      return res;
   }

   @Override
   public void run()
   {
      boolean res;
      while (running)
      {
         // Off the start screen the thread only idles, every 100 ms.
         if (PuzzleView.state != PuzzleView.ST_START)
         {
            try
            {
               sleep(100);
            }
            catch (Exception e)
            {}
            continue;
         }
         try
         {
            res = initZoomBmp();
            if (res) 
               sleep(50);
            else
               sleep(100);
         }
         catch (Exception e)
         {}
      }
   }
}
