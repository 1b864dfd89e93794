package com.cyrivik.nigisapps;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class searchSignedC_of_O$GetTextViewData extends AsyncTask<Void, Void, Void> {

    final searchSignedC_of_O outer;

    public Context context;
    public searchSignedC_of_O$GetTextViewData(searchSignedC_of_O outer, Context context){
        this.outer = outer;
        this.context = context;

    }

    protected void onPreExecute() {
        super.onPreExecute();
        outer.progressbar.setVisibility(View.VISIBLE);
        // A failed request must not leave the previous search's answer to be parsed again.
        outer.str = "";
        outer.json = null;
    }

    protected Void doInBackground(Void... arg0) {
        // Issue HttpGet to retrieve JSON from server
        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet("http://www.land-records.example/apps/getData.php?txtSearchFile="+Uri.encode(outer.mTxtSearchFile));

        try {
            // Execute the request

            outer.response = client.execute(get);
            // Get a response back from the service


            outer.str = EntityUtils.toString(outer.response.getEntity(), "UTF-8");
            // Drop the first two characters before parsing
            outer.str = outer.str.substring(2);
            Log.e("landapp",outer.str);



        }
        catch (ClientProtocolException cpe) {
            cpe.printStackTrace();
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
        try {
            outer.json = new JSONObject(outer.str);

            String arrayvalue= outer.json.getString("error");
            if(arrayvalue.equals("FALSE")) {


                JSONArray jArray = outer.json.getJSONArray("file_msg");
                outer.json = jArray.getJSONObject(0);

            }
            else
            {
                outer.json = null;
                outer.mRoot.post(new Runnable() {
                    public void run() {
                        Snackbar snackbar = Snackbar.make(outer.mRoot,"Sorry, the File Number you supply is either incorrect or it's not signed.", Snackbar.LENGTH_LONG);
                        View snackBarView = snackbar.getView();
                        snackbar.show();
                    }
                });
            }

        }
        catch(JSONException e) {
            // Handle a malformed JSON response
            e.printStackTrace();
        } catch (Exception e) {
            // Handle other exceptions
            e.printStackTrace();
        }

        return null;
    }
    protected void onPostExecute(Void result) {
        try {
            outer.progressbar.setVisibility(View.GONE);
            if (outer.json == null) {
                // No file was found: the previous file's details go too.
                outer.textview.setText("");
                outer.txtDate.setText("");
                outer.txtPurpose.setText("");
                outer.txtLocation.setText("");
                outer.txtSize.setText("");
                return;
            }
            outer.textview.setText(outer.json.getString("name"));
            String txtDateValue = "DATE OF APPLICATION:     " +outer.json.getString("date_of_application");
            String txtPurposeValue = "PURPOSE:     " +outer.json.getString("purpose");
            String txtLocationValue = "LOCATION:     " +outer.json.getString("location");
            String txtSizeValue = "SIZE (Hect):     " +outer.json.getString("size");
            outer.txtDate.setText(txtDateValue);
            outer.txtPurpose.setText(txtPurposeValue);
            outer.txtLocation.setText(txtLocationValue);
            outer.txtSize.setText(txtSizeValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
