/*
 * Looks up one file number on a server and shows that record's name, application date, purpose,
 * location and size. onCreateView wires the submit button. The button reads the trimmed,
 * upper-cased entry into mTxtSearchFile, hides the keyboard, checks for text and a network, and
 * then starts GetTextViewData. The task talks to the fragment only through its fields.
 * onPreExecute clears str and json on the UI thread, doInBackground fetches and parses into json
 * off that thread, and onPostExecute fills or blanks the views depending on whether json is null.
 */
package com.cyrivik.nigisapps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class searchSignedC_of_O extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private View v;
    RelativeLayout mRoot;
    ProgressBar progressbar;
    String mTxtSearchFile;
    TextView textview;
    private Button buttonGet;
    TextView txtDate, txtPurpose, txtLocation, txtSize;
    HttpResponse response;
    /**
     * Holds either the first file_msg entry of a good reply or null, and onPostExecute reads it to
     * choose between filling and clearing the views.
     */
    JSONObject json = null;
    /**
     * Reply body with its leading two characters cut off. It is written and then parsed within the
     * same doInBackground call.
     */
    public String str= "";
    Context context;

    /**
     * Hides the soft keyboard for whatever view has focus. When nothing has focus, a new View is
     * used so getWindowToken is never called on null.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();
        if (currentFocusedView == null) {
            currentFocusedView = new View(activity);
        }
        inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(),
                0);
    }

    /**
     * Packs both parameters into the argument Bundle, so they come back through getArguments in
     * onCreate even when the system re-creates the fragment with the empty constructor.
     */
    public static searchSignedC_of_O newInstance(String param1, String param2) {
        searchSignedC_of_O fragment = new searchSignedC_of_O();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Needs an attached fragment because it calls getActivity. Returns false when there is no
     * active network at all, and true once one is connecting, not only when it is fully connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public searchSignedC_of_O() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the fragment is built through newInstance. With the plain
        // constructor, mParam1 and mParam2 stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_search_signed_cof_o, container, false);


        final EditText text = (EditText) v.findViewById(R.id.message);
        // Typed letters are upper-cased as they are entered, so the query always carries capitals,
        // for example ab12 is sent as AB12.
        text.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        progressbar = (ProgressBar) v.findViewById(R.id.progressbar);
        progressbar.setVisibility(View.GONE);
        buttonGet = (Button) v.findViewById(R.id.submit_send);
        mRoot = (RelativeLayout) v.findViewById(R.id.listContainer);

        textview = (TextView) v.findViewById(R.id.responsetext);
        txtDate = (TextView) v.findViewById(R.id.txtDate);
        txtPurpose = (TextView) v.findViewById(R.id.txtPurpose);
        txtLocation = (TextView) v.findViewById(R.id.txtLocation);
        txtSize = (TextView) v.findViewById(R.id.txtSize);

        buttonGet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming makes an entry of only spaces count as empty, so it gets the
                // type-a-file-number Snackbar instead of a request.
                mTxtSearchFile = text.getText().toString().trim();
                Log.e("landapp",mTxtSearchFile);
                hideKeyboard(getActivity());

                if(!mTxtSearchFile.equals("")){
                    if (isNetworkAvailable()) {
                        // A fresh task is built on every click because an AsyncTask instance can
                        // be executed only once.
                        new GetTextViewData(searchSignedC_of_O.this, context).execute();
                    }else{
                        Snackbar snackbar = Snackbar.make(mRoot,"Please Check your Internet Connection and try again.", Snackbar.LENGTH_LONG);
                        View snackBarView = snackbar.getView();
                        snackBarView.setBackgroundColor(Color.BLUE);
                        snackbar.show();
                    }
                }
                else{
                    Snackbar snackbar = Snackbar.make(mRoot,"Please make sure you type a File Number.", Snackbar.LENGTH_LONG);
                    View snackBarView = snackbar.getView();
                    snackBarView.setBackgroundColor(Color.BLUE);
                    snackbar.show();
                }



            }
        });
        return v;
    }

    /**
     * Static nested task that reaches the fragment's views and fields through the explicit outer
     * reference.
     */
    static class GetTextViewData extends AsyncTask<Void, Void, Void> {

        final searchSignedC_of_O outer;

        public Context context;
        public GetTextViewData(searchSignedC_of_O outer, Context context){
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
            // Uri.encode escapes the file number for the query string, so AB 12/3 is sent as
            // AB%2012%2F3 and cannot break the URL.
            HttpGet get = new HttpGet("http://www.land-records.example/apps/getData.php?txtSearchFile="+Uri.encode(outer.mTxtSearchFile));

            // A network failure is only printed. In that case str keeps the empty value set in
            // onPreExecute, and the parse below then fails.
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
            // This runs even after a failed request. An empty str makes the JSONObject constructor
            // throw, so json stays null and onPostExecute clears the views.
            try {
                outer.json = new JSONObject(outer.str);

                String error= outer.json.getString("error");
                // Only the exact text FALSE selects the success path. Any other value, including
                // lower-case false, takes the not-found branch.
                if(error.equals("FALSE")) {


                    JSONArray jArray = outer.json.getJSONArray("file_msg");
                    // Only the first entry of file_msg is shown. json is replaced by that entry so
                    // onPostExecute can read name and the other keys from it directly.
                    outer.json = jArray.getJSONObject(0);

                }
                else
                {
                    outer.json = null;
                    // doInBackground runs off the UI thread, so the Snackbar is posted to mRoot to
                    // be built and shown on the UI thread.
                    outer.mRoot.post(new Runnable() {
                        public void run() {
                            Snackbar snackbar = Snackbar.make(outer.mRoot,"Sorry, the File Number you supply is either incorrect or it's not signed.", Snackbar.LENGTH_LONG);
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
        /**
         * Runs on the UI thread after doInBackground has finished, so it sees the final value of
         * json.
         */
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
                // Each value gets its label as a prefix, for example a purpose of RESIDENTIAL is
                // shown as PURPOSE: followed by spaces and RESIDENTIAL.
                String txtDateValue = "DATE OF APPLICATION:     " +outer.json.getString("date_of_application");
                String txtPurposeValue = "PURPOSE:     " +outer.json.getString("purpose");
                String txtLocationValue = "LOCATION:     " +outer.json.getString("location");
                String txtSizeValue = "SIZE (Hect):     " +outer.json.getString("size");
                outer.txtDate.setText(txtDateValue);
                outer.txtPurpose.setText(txtPurposeValue);
                outer.txtLocation.setText(txtLocationValue);
                outer.txtSize.setText(txtSizeValue);
            } catch (JSONException e) {
                // If a key is missing, filling stops at that point. For example, when name is
                // present but size is absent, the name view is updated while the four labels keep
                // their previous text.
                e.printStackTrace();
            }
        }

    }
}
