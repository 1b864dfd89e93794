/*
 * Shows the area offices screen as twelve collapsible sections, each a tappable title above a
 * panel; after any tap, at most one panel is visible. onCreateView inflates the layout, hides
 * every panel, records the titles in an array and attaches one numbered listener class to each
 * title. Those listeners change panel visibility and call back into collapseArrows to turn down
 * the arrows on the titles they did not open. The titles array is the only fragment state the
 * listeners reach, so it is filled before any title can be tapped. newInstance and onCreate carry
 * two optional strings through the fragment's argument Bundle.
 */
package com.cyrivik.nigisapps;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Fragment listing the area offices as twelve collapsible sections.
 */
public class area_offices extends Fragment {
    
    /**
     * Keys under which newInstance stores its two strings and onCreate reads them back; both sides
     * must use the same key.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    
    /**
     * Null unless the fragment was given arguments holding these keys, since Bundle.getString
     * returns null for a missing key.
     */
    private String mParam1;
    private String mParam2;
    
    // The section titles, so that opening one section can put the down arrow back on the others.
    private TextView[] titles;
    
    public area_offices() {
        // Required empty public constructor
    }
    
    /**
     * Puts both values in the arguments Bundle rather than in fields, because the framework keeps
     * a fragment's arguments when it recreates the fragment through the empty constructor.
     */
    public static area_offices newInstance(String param1, String param2) {
        area_offices fragment = new area_offices();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when the fragment was built with the plain constructor, and the
        // two fields then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; container is passed only so the root's layout parameters are resolved.
        View view = inflater.inflate(R.layout.fragment_area_offices, container, false);
        
        // Button definitions
        final TextView title_1 = (TextView) view.findViewById(R.id.title_1);
        // findViewById returns null for an id the layout lacks, which would surface as a
        // NullPointerException at the first setVisibility or setOnClickListener below.
        final TextView title_2 = (TextView) view.findViewById(R.id.title_2);
        final TextView title_3 = (TextView) view.findViewById(R.id.title_3);
        final TextView title_4 = (TextView) view.findViewById(R.id.title_4);
        final TextView title_5 = (TextView) view.findViewById(R.id.title_5);
        final TextView title_6 = (TextView) view.findViewById(R.id.title_6);
        final TextView title_7 = (TextView) view.findViewById(R.id.title_7);
        final TextView title_8 = (TextView) view.findViewById(R.id.title_8);
        final TextView title_9 = (TextView) view.findViewById(R.id.title_9);
        final TextView title_10 = (TextView) view.findViewById(R.id.title_10);
        final TextView title_11 = (TextView) view.findViewById(R.id.title_11);
        final TextView title_12 = (TextView) view.findViewById(R.id.title_12);
        
        // Submenu definitions
        final LinearLayout sub_menu1 = (LinearLayout) view.findViewById(R.id.sub_menu_1);
        final LinearLayout sub_menu2 = (LinearLayout) view.findViewById(R.id.sub_menu_2);
        final LinearLayout sub_menu3 = (LinearLayout) view.findViewById(R.id.sub_menu_3);
        final LinearLayout sub_menu4 = (LinearLayout) view.findViewById(R.id.sub_menu_4);
        final LinearLayout sub_menu5 = (LinearLayout) view.findViewById(R.id.sub_menu_5);
        final LinearLayout sub_menu6 = (LinearLayout) view.findViewById(R.id.sub_menu_6);
        final LinearLayout sub_menu7 = (LinearLayout) view.findViewById(R.id.sub_menu_7);
        final LinearLayout sub_menu8 = (LinearLayout) view.findViewById(R.id.sub_menu_8);
        final LinearLayout sub_menu9 = (LinearLayout) view.findViewById(R.id.sub_menu_9);
        final LinearLayout sub_menu10 = (LinearLayout) view.findViewById(R.id.sub_menu_10);
        final LinearLayout sub_menu11 = (LinearLayout) view.findViewById(R.id.sub_menu_11);
        final LinearLayout sub_menu12 = (LinearLayout) view.findViewById(R.id.sub_menu_12);
        
        // Initially hide all submenus
        sub_menu1.setVisibility(View.GONE);
        // Starting every panel GONE matches each listener's flag starting at 0, so the first tap
        // on any title takes the expand branch.
        sub_menu2.setVisibility(View.GONE);
        sub_menu3.setVisibility(View.GONE);
        sub_menu4.setVisibility(View.GONE);
        sub_menu5.setVisibility(View.GONE);
        sub_menu6.setVisibility(View.GONE);
        sub_menu7.setVisibility(View.GONE);
        sub_menu8.setVisibility(View.GONE);
        sub_menu9.setVisibility(View.GONE);
        sub_menu10.setVisibility(View.GONE);
        sub_menu11.setVisibility(View.GONE);
        sub_menu12.setVisibility(View.GONE);
        
        // Filled before any listener is attached, because every expand calls collapseArrows, which
        // loops over this array; order within it does not matter since the loop compares by
        // reference.
        titles = new TextView[] {title_1, title_2, title_3, title_4, title_5, title_6, title_7, title_8, title_9,
                title_10, title_11, title_12};
        
        // Each listener takes its own panel and title first, then the other eleven panels in
        // ascending order; area_offices$2 also takes title_1 right after its own title. All panels
        // share the LinearLayout type, so a misordered argument still compiles and shows or hides
        // the wrong section.
        title_1.setOnClickListener(new area_offices$1(this, sub_menu1, title_1, sub_menu2, sub_menu3, sub_menu4,
                sub_menu5, sub_menu6, sub_menu7, sub_menu8, sub_menu9, sub_menu10, sub_menu11, sub_menu12));
        
        title_2.setOnClickListener(new area_offices$2(this, sub_menu2, title_2, title_1, sub_menu1, sub_menu3,
                sub_menu4, sub_menu5, sub_menu6, sub_menu7, sub_menu8, sub_menu9, sub_menu10, sub_menu11,
                sub_menu12));
        
        title_3.setOnClickListener(new area_offices$3(this, sub_menu3, title_3, sub_menu1, sub_menu2, sub_menu4,
                sub_menu5, sub_menu6, sub_menu7, sub_menu8, sub_menu9, sub_menu10, sub_menu11, sub_menu12));
        
        title_4.setOnClickListener(new area_offices$4(this, sub_menu4, title_4, sub_menu1, sub_menu2, sub_menu3,
                sub_menu5, sub_menu6, sub_menu7, sub_menu8, sub_menu9, sub_menu10, sub_menu11, sub_menu12));
        
        title_5.setOnClickListener(new area_offices$5(this, sub_menu5, title_5, sub_menu1, sub_menu2, sub_menu3,
                sub_menu4, sub_menu6, sub_menu7, sub_menu8, sub_menu9, sub_menu10, sub_menu11, sub_menu12));
        
        title_6.setOnClickListener(new area_offices$6(this, sub_menu6, title_6, sub_menu1, sub_menu2, sub_menu3,
                sub_menu4, sub_menu5, sub_menu7, sub_menu8, sub_menu9, sub_menu10, sub_menu11, sub_menu12));
        
        title_7.setOnClickListener(new area_offices$7(this, sub_menu7, title_7, sub_menu1, sub_menu2, sub_menu3,
                sub_menu4, sub_menu5, sub_menu6, sub_menu8, sub_menu9, sub_menu10, sub_menu11, sub_menu12));
        
        title_8.setOnClickListener(new area_offices$8(this, sub_menu8, title_8, sub_menu1, sub_menu2, sub_menu3,
                sub_menu4, sub_menu5, sub_menu6, sub_menu7, sub_menu9, sub_menu10, sub_menu11, sub_menu12));
        
        title_9.setOnClickListener(new area_offices$9(this, sub_menu9, title_9, sub_menu1, sub_menu2, sub_menu3,
                sub_menu4, sub_menu5, sub_menu6, sub_menu7, sub_menu8, sub_menu10, sub_menu11, sub_menu12));
        
        title_10.setOnClickListener(new area_offices$10(this, sub_menu10, title_10, sub_menu1, sub_menu2, sub_menu3,
                sub_menu4, sub_menu5, sub_menu6, sub_menu7, sub_menu8, sub_menu9, sub_menu11, sub_menu12));
        
        title_11.setOnClickListener(new area_offices$11(this, sub_menu11, title_11, sub_menu1, sub_menu2, sub_menu3,
                sub_menu4, sub_menu5, sub_menu6, sub_menu7, sub_menu8, sub_menu9, sub_menu10, sub_menu12));
        
        title_12.setOnClickListener(new area_offices$12(this, sub_menu12, title_12, sub_menu1, sub_menu2, sub_menu3,
                sub_menu4, sub_menu5, sub_menu6, sub_menu7, sub_menu8, sub_menu9, sub_menu10, sub_menu11));
        
        return view;
    }
    
    /**
     * Puts the down arrow on every title but the given one, whose section a tap has just opened
     * and so hidden all the others.
     */
    void collapseArrows(final TextView open) {
        // Compares by reference, so only the title passed in keeps the up arrow its listener has
        // just set. Example: after title_4 opens, the loop visits all 12 titles and replaces the
        // drawable on the 11 others, including ones whose arrow was already down.
        for (final TextView title : titles) {
            if (title != open) {
                // The icon is fetched and sized inside the loop, once per title; the 50 by 50
                // pixel bounds match the listeners and are needed because setCompoundDrawables
                // uses the bounds already on the drawable.
                final Drawable down = getContext().getResources().getDrawable(R.drawable.expand_down_icon);
                down.setBounds(0, 0, 50, 50);
                title.setCompoundDrawables(null, null, down, null);
            }
        }
    }
}
