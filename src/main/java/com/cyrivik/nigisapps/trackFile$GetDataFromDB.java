package com.cyrivik.nigisapps;

import android.net.Uri;
import android.util.Log;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class trackFile$GetDataFromDB {

   final trackFile file;

   public trackFile$GetDataFromDB(trackFile file) {
      this.file = file;
   }

   public String getDataFromDB() {
      String result= "";
      try
      {
         Log.e("LANDAPP", "file should be here" + file.mTxtSearchFile);
         HttpClient httpClient = new DefaultHttpClient();
         HttpGet httpPost = new HttpGet("http://www.land-records.example/apps/new_track_file.php?txtSearchFile="+Uri.encode(file.mTxtSearchFile));
         String response = (String) httpClient.execute(httpPost,new BasicResponseHandler());
         // Drop the first two characters before parsing
         response = response.substring(2);
         Log.e("LANDAPP", response);
         result = response.trim();


      }
      catch (Exception e)
      {
         System.out.println("ERROR : " + e.getMessage());
         result = "error";
      }
      return result;
   }
}
