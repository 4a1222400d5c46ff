/*
 * Reports a user's rating of one picture to the app's appspot server and fetches the ratings of
 * all pictures, each over HTTP in an AsyncTask. Both tasks parse a JSON reply and store ratings in
 * Start.rate as the server integer divided by 100. registerRate hands its arguments to RegRateTask
 * through the static fields nPic and rate, which the task reads when it runs in the background.
 */
package jigsaw.engine.lib;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class Statistic
{
   static int nPic = 0, rate = 0;   
   /**
    * nP is a picture number taken from PuzzleLib.picture, not a list index, and r is the rating
    * from 1 to 5.
    */
   static void registerRate(int nP, int r) 
   {
      nPic= nP; 
      rate = r;
      new RegRateTask().execute();
   }
   
   static void getSolves()
   {
      new GetRateTask().execute();
   }   
   
    public static class RegRateTask extends AsyncTask<String, Boolean, String> {
        @Override
        protected String doInBackground(String... params) {
           // Nothing is sent when no picture is set or when the rating falls outside 1..5.
           if (nPic == 0) return "";
           if (rate <= 0 || rate > 5) 
           {
              return "";
           }
              try
              {
                 // The request carries the puzzle id, picture number, rating and app version as
                 // query parameters.
                 URL urlROW = new URL("http://"+PuzzleLib.server+".appspot.com/addrate?&puzzle=" + PuzzleLib.id
                     + "&pic=" + nPic + "&rate="+rate + "&version=" + PuzzleLib.ver);
                 URLConnection conn = urlROW.openConnection(); 
                 InputStream in = conn.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream();
                 byte[] requestbytes = new byte[4096];
                 int len;
                 while ((len = in.read(requestbytes)) != -1)
                    out.write(requestbytes, 0, len);
                 in.close();
                 String jsontext = out.toString();
                 JSONObject gameDB = new JSONObject(jsontext);
                 // The reply holds the new average times 100, so 425 is stored as 4.25 in the row
                 // for that picture number.
                 int newrate = gameDB.getInt("newrate");
                 int n = PuzzleLib.picture.length;
                 for (int i = 0; i < n; i++)
                    if (PuzzleLib.picture[i]==nPic)
                    {
                       Start.rate[i] = newrate/100f;
                       break;
                    }
              }
              catch (Exception ex)
              {
              }
           // Any network or JSON error is swallowed, and Start.rate is then left unchanged.
           return null;
        }
        @Override
        protected void onPostExecute(String v) {
        }
    }   
    
    public static class GetRateTask extends AsyncTask<String, Boolean, Boolean> {
       @Override
       protected Boolean doInBackground(String... params) {
          URL urlROW;
          // Up to three attempts are made, and each failed download or unparseable reply uses one
          // up.
          int popytka = 3;
          while (popytka > 0)
          {
             try
             {
                urlROW = new URL("http://"+PuzzleLib.server+".appspot.com/getrate?&puzzle="+PuzzleLib.id+"&version="+PuzzleLib.ver);
                URLConnection conn = urlROW.openConnection();
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] requestbytes = new byte[4096];
                int n;
                while ((n = in.read(requestbytes)) != -1)
                   out.write(requestbytes, 0, n);
                in.close();
                String jsontext = out.toString();
                try
                {
                   JSONObject hstats = new JSONObject(jsontext);
                   int err = hstats.getInt("error");    
                   // A nonzero error field ends the task at once, without retrying.
                   if (err != 0) return false;  
                   int picCount = PuzzleLib.picture.length;
                   for (int i = 0; i < picCount; i++)
                   {
                      try
                      {
                         // Each picture's rating is read from the key "p" plus its number. A
                         // missing key sets 0, which hides the rating line in Start.draw.
                         Start.rate[i]  = hstats.getInt("p"+PuzzleLib.picture[i])/100f;
                      }
                      catch (JSONException ex)
                      {
                         Start.rate[i] = 0;
                      }
                   }
                   return true;
                }
                catch (JSONException ex)
                {
                   popytka--;
                   continue;
                }
             }
             catch (Exception ex)
             {
                popytka--;
                continue;
             }
          }
          // Returned only after all three attempts have failed.
          return false;
       }
       @Override
       protected void onPostExecute(Boolean v) {
       }
   }

}
