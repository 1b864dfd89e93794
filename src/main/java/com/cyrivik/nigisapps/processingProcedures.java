/*
 * Shows eight procedure steps as an accordion, where tapping a step's header TextView shows or
 * hides the LinearLayout of details under it. onCreateView finds each header and details panel,
 * hides every panel, fills the headers array and gives each header its own click listener. Opening
 * a step hides the other seven panels and calls showClosed to reset their arrows, so at most one
 * step is open at a time. Closing the open step hides only its panel. onCreate separately copies
 * two optional strings from the fragment's arguments.
 */
package com.cyrivik.nigisapps;

import static android.view.View.GONE;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The headers field is filled only in onCreateView, and showClosed loops over it, so showClosed
 * must not run before the view has been created.
 */
public class processingProcedures extends Fragment {

    /**
     * Bundle keys that newInstance writes and onCreate reads; both sides must use the same
     * constant or the value comes back null.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Both hold whatever onCreate read from the arguments, and stay null when there are no
     * arguments or a key is absent.
     */
    private String mParam1;
    private String mParam2;

    // The step headers, so that opening one step can put the closed arrow back on the others.
    private TextView[] headers;

    public processingProcedures() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ProcessingProcedures.
     */
    public static processingProcedures newInstance(String param1, String param2) {
        // The arguments Bundle is attached before the fragment is shown, and it travels with the
        // fragment when the system recreates it through the empty constructor.
        processingProcedures fragment = new processingProcedures();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built with the plain constructor has no arguments, so this guard keeps both
        // fields null instead of dereferencing a null Bundle.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_installation_procedures, container, false);
        // findViewById returns null when an id is missing from the inflated layout, and the
        // setVisibility and setOnClickListener calls below would then throw a
        // NullPointerException.
        final TextView s1 = (TextView) view.findViewById(R.id.s1pp);
        final TextView s2 = (TextView) view.findViewById(R.id.s2pp);
        final TextView s3 = (TextView) view.findViewById(R.id.s3pp);
        final TextView s4 = (TextView) view.findViewById(R.id.s4pp);
        final TextView s5 = (TextView) view.findViewById(R.id.s5pp);
        final TextView s6 = (TextView) view.findViewById(R.id.s6pp);
        final TextView s7 = (TextView) view.findViewById(R.id.s7pp);
        final TextView s8 = (TextView) view.findViewById(R.id.s8pp);
        // Panel N holds the details for header sN, and each listener below relies on that pairing
        // when it picks which panel to show.
        final LinearLayout s1details = (LinearLayout) view.findViewById(R.id.ppdetail1);
        final LinearLayout s2details = (LinearLayout) view.findViewById(R.id.ppdetail2);
        final LinearLayout s3details = (LinearLayout) view.findViewById(R.id.ppdetail3);
        final LinearLayout s4details = (LinearLayout) view.findViewById(R.id.ppdetail4);
        final LinearLayout s5details = (LinearLayout) view.findViewById(R.id.ppdetail5);
        final LinearLayout s6details = (LinearLayout) view.findViewById(R.id.ppdetail6);
        final LinearLayout s7details = (LinearLayout) view.findViewById(R.id.ppdetail7);
        final LinearLayout s8details = (LinearLayout) view.findViewById(R.id.ppdetail8);
        // Order follows the step numbers, and showClosed compares by reference, so each header
        // must appear exactly once here.
        headers = new TextView[] {s1, s2, s3, s4, s5, s6, s7, s8};
        // Every step starts closed, which matches the zero flag each listener starts with, so the
        // first tap on any header opens it.
        s1details.setVisibility(GONE);
        s2details.setVisibility(GONE);
        s3details.setVisibility(GONE);
        s4details.setVisibility(GONE);
        s5details.setVisibility(GONE);
        s6details.setVisibility(GONE);
        s7details.setVisibility(GONE);
        s8details.setVisibility(GONE);

        // Each listener keeps its own open flag in expanded[0]. Java zero-fills a new int array,
        // so the first tap opens. Another step's tap hides these details without touching the
        // flag, so each tap first clears it while the details are hidden.
        s1.setOnClickListener(new View.OnClickListener() {
            //0 close; 1 open
            private int[] expanded = new int[2];

            @Override
            public void onClick(View v) {
                // Example: open step 1 (flag 1), then tap step 3, which hides step 1's panel but
                // leaves this flag at 1; the next tap on step 1 finds the panel hidden, resets the
                // flag to 0 and opens it, instead of trying to close a panel that is already
                // hidden.
                if (s1details.getVisibility() != View.VISIBLE) {
                    expanded[0] = 0;
                }
                // Closing touches only this step; the other headers already show the closed arrow,
                // set when this step was opened.
                if (expanded[0] == 1) {
                    s1details.setVisibility(GONE);
                    expanded[0] = 0;
                    Drawable img = getContext().getResources().getDrawable(R.drawable.rightsign);
                    // setCompoundDrawables draws a drawable at its current bounds, which start
                    // empty, so without this 50 by 50 pixel box the arrow would not appear.
                    img.setBounds(0, 0, 50, 50);
                    // The arrow goes in the right-hand slot, and passing null for the other three
                    // clears any drawable there.
                    s1.setCompoundDrawables(null, null, img, null);
                } else if (expanded[0] == 0) {
                    // Opening swaps this header's arrow to the down sign before the panels are
                    // switched.
                    Drawable img = getContext().getResources().getDrawable(R.drawable.downsign);
                    img.setBounds(0, 0, 50, 50);
                    s1.setCompoundDrawables(null, null, img, null);
                    // All eight panels are set on every open, because the listener does not know
                    // which step, if any, was open before.
                    s1details.setVisibility(View.VISIBLE);
                    s2details.setVisibility(GONE);
                    s3details.setVisibility(GONE);
                    s4details.setVisibility(GONE);
                    s5details.setVisibility(GONE);
                    s6details.setVisibility(GONE);
                    s7details.setVisibility(GONE);
                    s8details.setVisibility(GONE);
                    // showClosed skips s1, so the down arrow set above survives whatever order
                    // these calls run in.
                    showClosed(s1);
                    // The flag is set last, once the panel is really visible, so the visibility
                    // check at the top of the next tap agrees with it.
                    expanded[0] = 1;
                }
            }
        });
        // click to expand step2
        s2.setOnClickListener(new View.OnClickListener() {
            //0 close; 1 open
            private int[] expanded = new int[2];

            @Override
            public void onClick(View v) {
                // Step 2 follows the same pattern as step 1, with its own flag and only its own
                // panel left visible.
                if (s2details.getVisibility() != View.VISIBLE) {
                    expanded[0] = 0;
                }
                if (expanded[0] == 1) {
                    s2details.setVisibility(GONE);
                    expanded[0] = 0;
                    Drawable img = getContext().getResources().getDrawable(R.drawable.rightsign);
                    img.setBounds(0, 0, 50, 50);
                    s2.setCompoundDrawables(null, null, img, null);
                } else if (expanded[0] == 0) {
                    Drawable img = getContext().getResources().getDrawable(R.drawable.downsign);
                    img.setBounds(0, 0, 50, 50);
                    s2.setCompoundDrawables(null, null, img, null);
                    s1details.setVisibility(GONE);
                    // Only step 2's panel becomes visible; setting GONE on panels that are already
                    // hidden changes nothing.
                    s2details.setVisibility(View.VISIBLE);
                    s3details.setVisibility(GONE);
                    s4details.setVisibility(GONE);
                    s5details.setVisibility(GONE);
                    s6details.setVisibility(GONE);
                    s7details.setVisibility(GONE);
                    s8details.setVisibility(GONE);
                    showClosed(s2);
                    expanded[0] = 1;
                }
            }
        });
        // click to expand step3
        s3.setOnClickListener(new View.OnClickListener() {
            //0 close; 1 open
            private int[] expanded = new int[2];

            @Override
            public void onClick(View v) {
                // A hidden panel forces the flag back to 0, so a tap after another step opened
                // always reopens step 3.
                if (s3details.getVisibility() != View.VISIBLE) {
                    expanded[0] = 0;
                }
                if (expanded[0] == 1) {
                    s3details.setVisibility(GONE);
                    expanded[0] = 0;
                    Drawable img = getContext().getResources().getDrawable(R.drawable.rightsign);
                    img.setBounds(0, 0, 50, 50);
                    s3.setCompoundDrawables(null, null, img, null);
                } else if (expanded[0] == 0) {
                    Drawable img = getContext().getResources().getDrawable(R.drawable.downsign);
                    img.setBounds(0, 0, 50, 50);
                    s3.setCompoundDrawables(null, null, img, null);
                    s1details.setVisibility(GONE);
                    s2details.setVisibility(GONE);
                    // Step 3 is the single panel made visible, and any step that was open before
                    // is hidden along with the rest.
                    s3details.setVisibility(View.VISIBLE);
                    s4details.setVisibility(GONE);
                    s5details.setVisibility(GONE);
                    s6details.setVisibility(GONE);
                    s7details.setVisibility(GONE);
                    s8details.setVisibility(GONE);
                    showClosed(s3);
                    expanded[0] = 1;
                }
            }
        });
        // click to expand step4
        s4.setOnClickListener(new View.OnClickListener() {
            //0 close; 1 open
            private int[] expanded = new int[2];

            @Override
            public void onClick(View v) {
                // Step 4 keeps its own flag in its own listener, so its state does not affect the
                // other headers' flags.
                if (s4details.getVisibility() != View.VISIBLE) {
                    expanded[0] = 0;
                }
                if (expanded[0] == 1) {
                    s4details.setVisibility(GONE);
                    expanded[0] = 0;
                    Drawable img = getContext().getResources().getDrawable(R.drawable.rightsign);
                    img.setBounds(0, 0, 50, 50);
                    s4.setCompoundDrawables(null, null, img, null);
                } else if (expanded[0] == 0) {
                    Drawable img = getContext().getResources().getDrawable(R.drawable.downsign);
                    img.setBounds(0, 0, 50, 50);
                    s4.setCompoundDrawables(null, null, img, null);
                    s1details.setVisibility(GONE);
                    s2details.setVisibility(GONE);
                    s3details.setVisibility(GONE);
                    // Only step 4's panel is shown; showClosed below then restores the closed
                    // arrow on the header whose panel this hid.
                    s4details.setVisibility(View.VISIBLE);
                    s5details.setVisibility(GONE);
                    s6details.setVisibility(GONE);
                    s7details.setVisibility(GONE);
                    s8details.setVisibility(GONE);
                    showClosed(s4);
                    expanded[0] = 1;
                }
            }
        });
        // click to expand step5
        s5.setOnClickListener(new View.OnClickListener() {
            //0 close; 1 open
            private int[] expanded = new int[2];

            @Override
            public void onClick(View v) {
                // Step 5 resets the flag whenever its panel is hidden, whichever step did the
                // hiding.
                if (s5details.getVisibility() != View.VISIBLE) {
                    expanded[0] = 0;
                }
                if (expanded[0] == 1) {
                    s5details.setVisibility(GONE);
                    expanded[0] = 0;
                    Drawable img = getContext().getResources().getDrawable(R.drawable.rightsign);
                    img.setBounds(0, 0, 50, 50);
                    s5.setCompoundDrawables(null, null, img, null);
                } else if (expanded[0] == 0) {
                    Drawable img = getContext().getResources().getDrawable(R.drawable.downsign);
                    img.setBounds(0, 0, 50, 50);
                    s5.setCompoundDrawables(null, null, img, null);
                    s1details.setVisibility(GONE);
                    s2details.setVisibility(GONE);
                    s3details.setVisibility(GONE);
                    s4details.setVisibility(GONE);
                    // Step 5 alone becomes visible; the down arrow was put on s5 just above.
                    s5details.setVisibility(View.VISIBLE);
                    s6details.setVisibility(GONE);
                    s7details.setVisibility(GONE);
                    s8details.setVisibility(GONE);
                    showClosed(s5);
                    expanded[0] = 1;
                }
            }
        });

        // click to expand step6
        s6.setOnClickListener(new View.OnClickListener() {
            //0 close; 1 open
            private int[] expanded = new int[2];

            @Override
            public void onClick(View v) {
                // Step 6 uses the same reset rule, so its flag can be stale only while its panel
                // is hidden, and is cleared before being read.
                if (s6details.getVisibility() != View.VISIBLE) {
                    expanded[0] = 0;
                }
                if (expanded[0] == 1) {
                    s6details.setVisibility(GONE);
                    expanded[0] = 0;
                    Drawable img = getContext().getResources().getDrawable(R.drawable.rightsign);
                    img.setBounds(0, 0, 50, 50);
                    s6.setCompoundDrawables(null, null, img, null);
                } else if (expanded[0] == 0) {
                    Drawable img = getContext().getResources().getDrawable(R.drawable.downsign);
                    img.setBounds(0, 0, 50, 50);
                    s6.setCompoundDrawables(null, null, img, null);
                    s1details.setVisibility(GONE);
                    s2details.setVisibility(GONE);
                    s3details.setVisibility(GONE);
                    s4details.setVisibility(GONE);
                    s5details.setVisibility(GONE);
                    // Only step 6's panel is visible after this block, keeping at most one step
                    // open.
                    s6details.setVisibility(View.VISIBLE);
                    s7details.setVisibility(GONE);
                    s8details.setVisibility(GONE);
                    showClosed(s6);
                    expanded[0] = 1;
                }
            }
        });

        // click to expand step7
        s7.setOnClickListener(new View.OnClickListener() {
            //0 close; 1 open
            private int[] expanded = new int[2];

            @Override
            public void onClick(View v) {
                // Step 7's check runs before the branch, so a panel hidden by another step's tap
                // is treated as closed.
                if (s7details.getVisibility() != View.VISIBLE) {
                    expanded[0] = 0;
                }
                if (expanded[0] == 1) {
                    s7details.setVisibility(GONE);
                    expanded[0] = 0;
                    Drawable img = getContext().getResources().getDrawable(R.drawable.rightsign);
                    img.setBounds(0, 0, 50, 50);
                    s7.setCompoundDrawables(null, null, img, null);
                } else if (expanded[0] == 0) {
                    Drawable img = getContext().getResources().getDrawable(R.drawable.downsign);
                    img.setBounds(0, 0, 50, 50);
                    s7.setCompoundDrawables(null, null, img, null);
                    s1details.setVisibility(GONE);
                    s2details.setVisibility(GONE);
                    s3details.setVisibility(GONE);
                    s4details.setVisibility(GONE);
                    s5details.setVisibility(GONE);
                    s6details.setVisibility(GONE);
                    // Step 7 is shown and the other seven panels are hidden, including step 8,
                    // which comes after it.
                    s7details.setVisibility(View.VISIBLE);
                    s8details.setVisibility(GONE);
                    showClosed(s7);
                    expanded[0] = 1;
                }
            }
        });
        // click to expand step8
        s8.setOnClickListener(new View.OnClickListener() {
            //0 close; 1 open
            private int[] expanded = new int[2];

            @Override
            public void onClick(View v) {
                // Step 8, the last header, repeats the same check and toggle as the others.
                if (s8details.getVisibility() != View.VISIBLE) {
                    expanded[0] = 0;
                }
                if (expanded[0] == 1) {
                    s8details.setVisibility(GONE);
                    expanded[0] = 0;
                    Drawable img = getContext().getResources().getDrawable(R.drawable.rightsign);
                    img.setBounds(0, 0, 50, 50);
                    s8.setCompoundDrawables(null, null, img, null);
                } else if (expanded[0] == 0) {
                    Drawable img = getContext().getResources().getDrawable(R.drawable.downsign);
                    img.setBounds(0, 0, 50, 50);
                    s8.setCompoundDrawables(null, null, img, null);
                    s1details.setVisibility(GONE);
                    s2details.setVisibility(GONE);
                    s3details.setVisibility(GONE);
                    s4details.setVisibility(GONE);
                    s5details.setVisibility(GONE);
                    s6details.setVisibility(GONE);
                    s7details.setVisibility(GONE);
                    // Step 8's panel is the only one shown; the lines above hide steps 1 to 7.
                    s8details.setVisibility(View.VISIBLE);
                    showClosed(s8);
                    expanded[0] = 1;
                }
            }
        });
        // Each listener captures the final local views, so it keeps working with these same views
        // after this method returns.
        return view;
    }

    /**
     * Puts the closed arrow on every header but the given one, whose step a tap has just opened
     * and so hidden all the others.
     */
    private void showClosed(TextView open) {
        // Reference comparison is enough because headers holds the exact TextView objects passed
        // in by the listeners.
        for (TextView header : headers) {
            if (header != open) {
                // A drawable is loaded and given bounds for each header, the same way the
                // listeners do it, so every closed arrow has the same 50 by 50 size.
                Drawable img = getContext().getResources().getDrawable(R.drawable.rightsign);
                img.setBounds(0, 0, 50, 50);
                header.setCompoundDrawables(null, null, img, null);
            }
        }
    }
}
