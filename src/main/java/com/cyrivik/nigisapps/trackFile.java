/*
 * Fetches the movement history of one file number and lays it out as a three-column table of date
 * received, file location and responsible officer. The submit button checks for a non-empty entry
 * and a network. It then runs GetDataFromDB.getDataFromDB on a plain background thread and stores
 * the reply text in data. Back on the UI thread, parseJSON turns that text into User objects and
 * addData draws them. addData rebuilds the table from scratch with the header first, so each
 * search replaces the previous result. The network call reads mTxtSearchFile from the fragment, so
 * that field has to be set before the thread starts.
 */
package com.cyrivik.nigisapps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class trackFile extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private View v;
    RelativeLayout mRoot;
    ProgressBar progressbar;
    String mTxtSearchFile;
    private Button buttonGet;
    /**
     * Found in onCreateView. addData and addHeader both add to it, so they must not run before the
     * view is created.
     */
    TableLayout tableLayout;
    /**
     * Scratch references reused while building rows. addHeader and addData overwrite them on every
     * row, so between calls they hold only the last row made.
     */
    TableRow tableRow;
    TextView label;


    /**
     * Hides the soft keyboard for whatever view has focus, using a new View when nothing is
     * focused so getWindowToken is never called on null.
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
     * Stores both parameters in the argument Bundle so they survive the system re-creating the
     * fragment through the empty constructor.
     */
    public static trackFile newInstance(String param1, String param2) {
        trackFile fragment = new trackFile();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public trackFile() {
        // Required empty public constructor
    }
    /**
     * Empties the table, adds the header row, then adds one row per list entry in list order.
     * Every element must be a User, or the cast inside the loop throws.
     */
    public void addData(ArrayList list){
        tableLayout.removeAllViews();
        addHeader();
        Iterator itr = list.iterator();
        while(itr.hasNext()){
            User user=(User)itr.next();
            {
                tableRow = new TableRow(getActivity());
                label= new TextView(getActivity());
                // Each cell's TextView sits inside its own LinearLayout so the LinearLayout
                // margins set below can space the cells.
                LinearLayout indexLayout;
                label.setText(user.getDatetime());
                label.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
                label.setPadding(5, 5, 5, 5);
                label.setBackgroundColor(Color.LTGRAY);
                indexLayout = new LinearLayout(getActivity());
                LinearLayout.LayoutParams indexParam = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // Only the first column gets a left margin of 5. Later columns use 0 on the left,
                // so the gap between cells comes from the 2-pixel right margin of the cell before.
                indexParam.setMargins(5, 2, 2, 2);
                indexLayout.addView(label, indexParam);
                tableRow.addView(indexLayout);


                TextView locationLabel = new TextView(getActivity());
                locationLabel.setText(user.getLocation());
                locationLabel.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
                locationLabel.setPadding(5, 5, 5, 5);
                locationLabel.setBackgroundColor(Color.LTGRAY);
                indexLayout = new LinearLayout(getActivity());
                indexParam = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                indexParam.setMargins(0, 2, 2, 2);
                indexLayout.addView(locationLabel, indexParam);
                tableRow.addView(indexLayout);


                TextView responsibleLabel = new TextView(getActivity());
                responsibleLabel.setText(user.getResponsible());
                responsibleLabel.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
                responsibleLabel.setPadding(5, 5, 5, 5);
                responsibleLabel.setBackgroundColor(Color.LTGRAY);
                indexLayout = new LinearLayout(getActivity());
                indexParam = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                indexParam.setMargins(0, 2, 2, 2);
                indexLayout.addView(responsibleLabel, indexParam);
                tableRow.addView(indexLayout);

                // The row is added only after all three cells are in it, so each row always has
                // date, location and officer in that order.
                tableLayout.addView(tableRow, new TableLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        }

    }
    /**
     * Builds the red header row with white text over the same three columns, and hides the scroll
     * view on every call. Any finished search therefore hides the scroll view, even one that
     * returns no history.
     */
    void addHeader(){
        ScrollView scroll = (ScrollView)v.findViewById(R.id.scrollView);
        scroll.setVisibility(View.GONE);
        tableRow = new TableRow(getActivity().getApplicationContext());

        LinearLayout indexLayout;

        label = new TextView(getActivity());
        label.setText("DATE RECEIVED");
        label.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        label.setPadding(5, 5, 5, 5);
        label.setBackgroundColor(Color.RED);
        label.setTextColor(Color.WHITE);
        indexLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams indexParam = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Header cells use margins of 5 on every side except the left of later columns, which is a
        // little more padding than the 2-pixel margins of the data rows.
        indexParam.setMargins(5, 5, 5, 5);
        indexLayout.addView(label, indexParam);
        tableRow.addView(indexLayout);

        TextView locationHeader = new TextView(getActivity());
        locationHeader.setText("LOCATION OF FILE");
        locationHeader.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        locationHeader.setPadding(5, 5, 5, 5);
        locationHeader.setBackgroundColor(Color.RED);
        locationHeader.setTextColor(Color.WHITE);
        indexLayout = new LinearLayout(getActivity());
        indexParam = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        indexParam.setMargins(0, 5, 5, 5);
        indexLayout.addView(locationHeader, indexParam);
        tableRow.addView(indexLayout);


        TextView responsibleHeader = new TextView(getActivity());
        responsibleHeader.setText("OFFICER RESPONSIBLE");
        responsibleHeader.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        responsibleHeader.setPadding(5, 5, 5, 5);
        responsibleHeader.setBackgroundColor(Color.RED);
        responsibleHeader.setTextColor(Color.WHITE);
        indexLayout = new LinearLayout(getActivity());
        indexParam = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        indexParam.setMargins(0, 5, 5, 5);
        indexLayout.addView(responsibleHeader, indexParam);
        tableRow.addView(indexLayout);

        tableLayout.addView(tableRow, new TableLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
    /**
     * Calls getActivity, so the fragment has to be attached. Returns true as soon as a network is
     * connecting, and false when there is no active network.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the fragment comes from newInstance, otherwise both params
        // stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_track_file, container, false);


        final EditText text = (EditText) v.findViewById(R.id.message);
        // Letters are upper-cased as typed, so the file number is always sent in capitals.
        text.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        tableLayout = (TableLayout) v.findViewById(R.id.my_table);

        progressbar = (ProgressBar) v.findViewById(R.id.progressbar);
        progressbar.setVisibility(View.GONE);
        buttonGet = (Button) v.findViewById(R.id.submit_send);
        mRoot = (RelativeLayout) v.findViewById(R.id.listContainer);

        buttonGet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed so an entry of only spaces is treated as empty and gets the Snackbar
                // instead of a request.
                mTxtSearchFile = text.getText().toString().trim();


                if(!mTxtSearchFile.equals("")){
                    if (isNetworkAvailable()) {
                        // The task keeps a reference to this fragment and reads mTxtSearchFile
                        // when it runs. The field has just been set above, before the thread
                        // starts.
                        final GetDataFromDB task = new GetDataFromDB(trackFile.this);
                        // The activity is captured on the UI thread before the thread starts,
                        // because getActivity returns null once the fragment is detached.
                        final Activity activity = getActivity();
                        Thread thread = new Thread(new Runnable(){
                            public void run() {
                                // The network call blocks this worker thread. data is written here
                                // and read only in the runnable posted after this assignment.
                                data= task.getDataFromDB();

                                System.out.println(data);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The screen may have been left while the request ran.
                                        if (!isAdded()) {
                                            return;
                                        }
                                        // Parsing and table building happen on the UI thread,
                                        // because addData creates and adds views.
                                        ArrayList list = parseJSON(data);
                                        addData(list);

                                    }
                                });
                            }
                        });
                        thread.start();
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
     * Last reply text from getDataFromDB, or the word error after a failure. Shared between the
     * worker thread and the UI-thread runnable.
     */
    String data="";
    /**
     * Returns an empty list when error is true, when history is absent, or when the reply is not
     * JSON. Users are added one by one and the exception is caught outside the loop, so a bad
     * entry keeps the ones before it. For example, with three history entries where the second
     * lacks responsible, the list holds only the first.
     */
    public  ArrayList parseJSON(String response){
        ArrayList<User> userList = new ArrayList<User>();
        try{
        JSONObject jObject = new JSONObject(response);
        // Read as a boolean, so a reply whose error value is neither a boolean nor true or false
        // text throws and yields an empty list.
        boolean error = jObject.getBoolean("error");
        if(!error){
            JSONArray feed = jObject.getJSONArray("history");
            if(feed.length() > 0){
                for (int i = 0; i < feed.length(); i++) {
                    JSONObject obj = feed.getJSONObject(i);
                    User user = new User();
                    user.setLocation(obj.getString("location"));
                    user.setResponsible(obj.getString("responsible"));
                    user.setDatetime(obj.getString("datetime"));

                    userList.add(user);
                }
            }
        }
    } catch (JSONException e) {
        // Logs the failure and falls through to return whatever users were collected before it.
        Log.e("log_tag", "Error parsing data " + e.toString());
    }

    return userList;
}

    /**
     * Plain synchronous helper with no threading of its own. Android refuses network calls on the
     * main thread, so callers run it on a worker thread as onClick does.
     */
    public static class GetDataFromDB {

        final trackFile file;

        public GetDataFromDB(trackFile file) {
            this.file = file;
        }

        /**
         * Returns the trimmed reply with its two leading characters removed, or the word error on
         * any failure.
         */
        public String getDataFromDB() {
            String result= "";
            try
            {
                Log.e("LANDAPP", "file should be here" + file.mTxtSearchFile);
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet("http://www.land-records.example/apps/new_track_file.php?txtSearchFile="+Uri.encode(file.mTxtSearchFile));
                // BasicResponseHandler returns the body as a string and throws for status codes of
                // 300 and above. That exception lands in the catch below.
                String response = httpClient.execute(httpGet,new BasicResponseHandler());
                // Drop the first two characters before parsing
                response = response.substring(2);
                Log.e("LANDAPP", response);
                result = response.trim();


            }
            catch (Exception e)
            {
                // Any failure lands here, including a body shorter than two characters. The result
                // becomes error, which parseJSON cannot read as JSON, so the table shows only its
                // header.
                System.out.println("ERROR : " + e.getMessage());
                result = "error";
            }
            return result;
        }
    }
}
