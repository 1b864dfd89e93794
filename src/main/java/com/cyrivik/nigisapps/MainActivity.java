/*
 * Shows one screen at a time in the container with id screen. onCreate sends the four buttons'
 * taps to this activity, and each tap builds a new fragment and swaps it in for the one shown
 * before.
 */
package com.cyrivik.nigisapps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The launcher: one button per screen; a tap shows that screen's fragment below the buttons.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The activity is the only listener, so onClick tells the buttons apart by their view id.
        findViewById(R.id.open_area_offices).setOnClickListener(this);
        findViewById(R.id.open_processing_procedures).setOnClickListener(this);
        findViewById(R.id.open_search_signed_cof_o).setOnClickListener(this);
        findViewById(R.id.open_track_file).setOnClickListener(this);
    }

    @Override
    public void onClick(View button) {
        Fragment screen;
        switch (button.getId()) {
            case R.id.open_area_offices:
                screen = new area_offices();
                break;
            case R.id.open_processing_procedures:
                screen = new processingProcedures();
                break;
            case R.id.open_search_signed_cof_o:
                screen = new searchSignedC_of_O();
                break;
            // Only the four buttons above are registered, so the remaining id here is the
            // track-file button.
            default:
                screen = new trackFile();
        }
        // replace drops whatever fragment the container held, and no back-stack entry is added.
        getSupportFragmentManager().beginTransaction().replace(R.id.screen, screen).commit();
    }
}
