package com.cyrivik.nigisapps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import org.apache.http.HttpResponse;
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
    JSONObject json = null;
    public String str= "";
    Context context;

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

    public static searchSignedC_of_O newInstance(String param1, String param2) {
        searchSignedC_of_O fragment = new searchSignedC_of_O();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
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
                mTxtSearchFile = text.getText().toString().trim();
                Log.e("landapp",mTxtSearchFile);
                hideKeyboard(getActivity());

                if(!mTxtSearchFile.equals("")){
                    if (isNetworkAvailable()) {
                        new searchSignedC_of_O$GetTextViewData(searchSignedC_of_O.this, context).execute();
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

}
