/*
 * Builds a work-order dashboard. Once the activity exists, it saves a default sort key, wires the
 * sort spinner and, if a network is up, fetches per-type order counts for the crew id kept in
 * shared preferences. Counts for known types go into fixed labels from the layout. Any other type
 * gets a label built at run time, each stacked below the previous one, and a nearby, an active and
 * a closed entry follow. Taps write the choice into the preferences file and then replace the
 * container with the matching fragment, pushing the change onto the back stack.
 */
package com.melrivan.asonsvendorportal;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Screen fragment whose fields hold the crew id, the label texts last shown and the view
 * references that GetWOCounts fills in.
 */
public class WOFragment extends Fragment {
    /**
     * Name of the preferences file that holds crewID and the orderType, orderCategory and orderBy
     * keys this class writes.
     */
    public static final String MyPREFERENCES = "MyPrefs";
    private static final String ARG_SECTION_NUMBER = "section_number";
    OnFragmentInteractionListener mListener;

    AsyncTask GetWOCountsTask;
    /**
     * Sent as iCrewID. It is loaded lazily from preferences and stays null if the key was never
     * stored.
     */
    String crewID;
    String openCount;
    String pdCount;
    String newCount;
    String dtCount;
    String dtomCount;
    String ndCount;
    String issuesCount;
    TextView dtText;
    TextView pdText;
    TextView newText;
    TextView dtomText;
    TextView ndText;
    TextView openText;
    TextView issuesText;
    /**
     * Holds the type of the most recently added category label only; the click handler works from
     * the tapped label's text instead.
     */
    String clickItem;
    /**
     * Tags passed to findFragmentByTag; a fragment found under a tag is reused, otherwise a new
     * instance is created.
     */
    String WOListFragment_Tag;
    String ActiveFragment_Tag;
    String ClosedFragment_Tag;
    /**
     * Category code taken from the tapped label; it is a field, so every category listener shares
     * and overwrites it.
     */
    String newstr;
    /**
     * Counts empty count responses. It is a field, so the count persists for the life of this
     * instance.
     */
    Integer retried = 0;
    /**
     * View id of the last run-time category label, used as the BELOW anchor for the next label and
     * as the base for the trailing labels' ids.
     */
    Integer lastUsed = 0;

    /**
     * Stores the section number in the arguments bundle, which the framework keeps when it
     * re-creates the fragment.
     */
    public static WOFragment newInstance(int sectionNumber) {
        WOFragment fragment = new WOFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through a public no-argument constructor, so this must
     * stay.
     */
    public WOFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Fetches subtotals, fills the fixed labels and appends the extra labels. It uses
     * getActivity() throughout, so it must run while the fragment is attached and the activity's
     * views exist.
     */
    private void GetWOCounts() {
        // Only null triggers a reload here, whereas onCreateView also reloads on an empty string.
        if (crewID == null) {
            SharedPreferences sharedpreferences = this.getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
            if (sharedpreferences.contains("crewID")) {
                crewID = sharedpreferences.getString("crewID", "");
            }
        }
        // A LinkedHashMap keeps the parameters in insertion order for the request.
        LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
        parameters.put("iCrewID", crewID);
        // The request runs inline on the calling thread, and the code below waits for its result.
        final String webresponse = WebRequestHandler.ReturnStringFromService("GetAllWorkOrderSubTotals", parameters);
        openText = (TextView) getActivity().findViewById(R.id.textViewAll);
        newText = (TextView) getActivity().findViewById(R.id.textViewNew);
        pdText = (TextView) getActivity().findViewById(R.id.textViewPD);
        dtText = (TextView) getActivity().findViewById(R.id.textViewDT);
        dtomText = (TextView) getActivity().findViewById(R.id.textViewDTom);
        ndText = (TextView) getActivity().findViewById(R.id.textViewND);
        issuesText = (TextView) getActivity().findViewById(R.id.textViewIssues);
        ArrayList<StackCounts> countList = CountXmlPullParser.getStackCountsFromFile(webresponse);
        final RelativeLayout listLayout = (RelativeLayout) getActivity().findViewById(R.id.woCountLayout);
        // Stays true until the first extra category label is placed, so that label anchors below
        // ndText and later ones anchor below each other.
        Boolean newID = true;

        if (countList.size() > 0) {
            for (int i = 0; i < countList.size(); i++) {
                // Type names are matched exactly and case-sensitively; a response type such as
                // "open" would fall through to the extra-label branch.
                if (countList.get(i).getOrderType().equals("Open")) {
                    openCount = "View All (" + countList.get(i).getOrderCount() + ")";
                    openText.setText(openCount);
                } else if (countList.get(i).getOrderType().equals("New")) {
                    newCount = "New (" + countList.get(i).getOrderCount() + ")";
                    newText.setText(newCount);
                } else if (countList.get(i).getOrderType().equals("OverDue")) {
                    pdCount = "Past Due (" + countList.get(i).getOrderCount() + ")";
                    pdText.setText(pdCount);
                } else if (countList.get(i).getOrderType().equals("Due Today")) {
                    dtCount = "Due Today (" + countList.get(i).getOrderCount() + ")";
                    dtText.setText(dtCount);
                } else if (countList.get(i).getOrderType().equals("Due Tomorrow")) {
                    dtomCount = "Due Tomorrow (" + countList.get(i).getOrderCount() + ")";
                    dtomText.setText(dtomCount);
                } else if (countList.get(i).getOrderType().equals("Due After Tomorrow")) {
                    ndCount = "Not Due Yet (" + countList.get(i).getOrderCount() + ")";
                    ndText.setText(ndCount);
                } else if (countList.get(i).getOrderType().equals("Issues")) {
                    issuesCount = "Issues (" + countList.get(i).getOrderCount() + ")";
                    issuesText.setText(issuesCount);
                } else {
                    TextView tv = new TextView(getActivity().getApplicationContext(), null, android.R.attr.textAppearanceMedium);
                    // Ids are offset by the list index, so an extra type at index 7 gets id 282.
                    tv.setId(i + 275);
                    tv.setTextColor(0xFF1F3CA0);
                    String categoryCount = countList.get(i).getOrderType() + " (" + countList.get(i).getOrderCount() + ")";
                    tv.setText(categoryCount);
                    clickItem = countList.get(i).getOrderType();
                    tv.setFocusable(true);
                    tv.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            TextView clickedText = (TextView) v;
                            String clickedstr = clickedText.getText().toString();
                            if (clickedstr.length() > 0) {
                                // Example: "Grass Cuts (12)" has its last "(" at index 11, and
                                // substring(0, 10) drops the space to give "Grass Cuts".
                                int endIndex = clickedstr.lastIndexOf("(");
                                if (endIndex > 0)
                                    newstr = clickedstr.substring(0, endIndex - 1);
                            }
                            // Display names map to the short codes used as orderCategory; any
                            // other name passes through unchanged.
                            switch (newstr) {
                                case "Construction":
                                    newstr = "CONST";
                                    break;
                                case "Grass Cuts":
                                    newstr = "MOW";
                                    break;
                                case "Cleans":
                                    newstr = "Clean";
                                    break;
                                case "Preservation":
                                    newstr = "PPR";
                                    break;
                                case "Inspections":
                                    newstr = "Inspection";
                                    break;
                                case "Snow Removal":
                                    newstr = "SNOW";
                                    break;
                            }

                            final ProgressBar spinner = (ProgressBar) getActivity().findViewById(R.id.progressBar1);
                            spinner.setVisibility(View.VISIBLE);

                            final SharedPreferences sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
                            final SharedPreferences.Editor editor = sharedpreferences.edit();
                            // Both keys are written before the transaction, and apply() saves them
                            // asynchronously.
                            editor.putString("orderType", "category");
                            editor.putString("orderCategory", newstr);
                            editor.apply();
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            Fragment fragment = fragmentManager.findFragmentByTag(WOListFragment_Tag);
                            if (fragment == null) {
                                fragment = WOListFragment.newInstance(1);
                                fragmentManager.beginTransaction()
                                        .replace(R.id.container, fragment)
                                        .addToBackStack(null)
                                        .commit();
                            } else {
                                fragmentManager.beginTransaction()
                                        .replace(R.id.container, fragment)
                                        .addToBackStack(null)
                                        .commit();
                            }
                        }
                    });
                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // Converts 8 dp to pixels for the current density; at density 2.0 this gives
                    // 16 px.
                    int px = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            8,
                            getResources().getDisplayMetrics()
                    );
                    p.setMargins(px, px, 0, 0);
                    // The first extra label hangs under ndText and records its id. Each later
                    // label hangs under lastUsed and then replaces it, forming a vertical chain.
                    if (newID) {
                        newID = false;
                        p.addRule(RelativeLayout.BELOW, ndText.getId());
                        tv.setLayoutParams(p);
                        lastUsed = tv.getId();
                    } else {
                        p.addRule(RelativeLayout.BELOW, lastUsed);
                        lastUsed = tv.getId();
                        tv.setLayoutParams(p);
                    }
                    listLayout.addView(tv);
                }
            }
            // Follows all counts. It is added only when the response had at least one entry.
            TextView nearbytv = new TextView(getActivity().getApplicationContext(), null, android.R.attr.textAppearanceMedium);
            // With no extra labels and a fresh instance, lastUsed is 0, so this gets 275, and the
            // two labels after it get 276 and 277.
            nearbytv.setId(lastUsed + 275);
            nearbytv.setTextColor(0xFF1F3CA0);
            nearbytv.setText(R.string.nearby_orders);
            nearbytv.setFocusable(true);
            nearbytv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final ProgressBar spinner = (ProgressBar) getActivity().findViewById(R.id.progressBar1);
                    spinner.setVisibility(View.VISIBLE);

                    final SharedPreferences sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString("orderType", "nearby");
                    editor.apply();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Fragment fragment = fragmentManager.findFragmentByTag(WOListFragment_Tag);
                    if (fragment == null) {
                        fragment = WOListFragment.newInstance(1);
                        fragmentManager.beginTransaction()
                                .replace(R.id.container, fragment)
                                .addToBackStack(null).commit();
                    } else {
                        fragmentManager.beginTransaction()
                                .replace(R.id.container, fragment)
                                .addToBackStack(null).commit();
                    }
                }
            });

            RelativeLayout.LayoutParams q = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            int px = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    8,
                    this.getContext().getResources().getDisplayMetrics()
            );
            // The top margin is three times the base gap, so with 16 px the nearby entry sits 48
            // px below its anchor.
            q.setMargins(px, px * 3, 0, 0);
            // With no extra labels the chain is empty, so the entry falls back to hanging under
            // ndText.
            if (newID) {
                q.addRule(RelativeLayout.BELOW, ndText.getId());
            } else {
                q.addRule(RelativeLayout.BELOW, lastUsed);
            }
            nearbytv.setLayoutParams(q);
            listLayout.addView(nearbytv);

            TextView tv = new TextView(getActivity().getApplicationContext(), null, android.R.attr.textAppearanceMedium);
            tv.setId(lastUsed + 276);
            tv.setTextColor(0xFF1F3CA0);
            tv.setText(R.string.active_props);
            tv.setFocusable(true);
            tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ProgressBar spinner = (ProgressBar) getActivity().findViewById(R.id.progressBar1);
                    spinner.setVisibility(View.VISIBLE);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Fragment fragment = fragmentManager.findFragmentByTag(ActiveFragment_Tag);
                    if (fragment == null) {
                        fragment = ActiveFragment.newInstance(1);
                        fragmentManager.beginTransaction()
                                .replace(R.id.container, fragment)
                                .addToBackStack(null).commit();
                    } else {
                        fragmentManager.beginTransaction()
                                .replace(R.id.container, fragment)
                                .addToBackStack(null).commit();
                    }
                }
            });
            RelativeLayout.LayoutParams q1 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Recomputes the same 8 dp value that the nearby entry used.
            px = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    8,
                    this.getContext().getResources().getDisplayMetrics()
            );
            q1.setMargins(px, px * 3, 0, 0);
            q1.addRule(RelativeLayout.BELOW, nearbytv.getId());
            tv.setLayoutParams(q1);
            listLayout.addView(tv);
            TextView tv2 = new TextView(getActivity().getApplicationContext(), null, android.R.attr.textAppearanceMedium);
            tv2.setId(lastUsed + 277);
            tv2.setTextColor(0xFF1F3CA0);
            tv2.setText(R.string.closed_props);
            tv2.setFocusable(true);
            tv2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ProgressBar spinner = (ProgressBar) getActivity().findViewById(R.id.progressBar1);
                    spinner.setVisibility(View.VISIBLE);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Fragment fragment = fragmentManager.findFragmentByTag(ClosedFragment_Tag);
                    if (fragment == null) {
                        fragment = ClosedFragment.newInstance(1);
                        fragmentManager.beginTransaction()
                                .replace(R.id.container, fragment)
                                .addToBackStack(null).commit();
                    } else {
                        fragmentManager.beginTransaction()
                                .replace(R.id.container, fragment)
                                .addToBackStack(null).commit();
                    }
                }
            });
            RelativeLayout.LayoutParams s = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            // Reuses px from above, giving a single gap rather than the tripled one.
            s.setMargins(px, px, 0, 0);
            s.addRule(RelativeLayout.BELOW, tv.getId());
            tv2.setLayoutParams(s);
            listLayout.addView(tv2);
        } else {
            // Empty result: retry up to 8 times
            retried++;
            // Retries by recursion; counting from zero, at most eight requests run before retried
            // reaches 8 and the recursion stops.
            if (retried < 8) {
                GetWOCounts();
            }
        }
        // Runs on both branches, and again in each outer call as the recursion unwinds.
        final ProgressBar spinner = (ProgressBar) getActivity().findViewById(R.id.progressBar1);
        spinner.setVisibility(View.GONE);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Resets the sort key to DueDate each time the activity is created, before the spinner is
        // wired.
        final SharedPreferences sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("orderBy", "DueDate");
        editor.apply();

        // With no network, the spinner is never set up and no counts are fetched; only a toast is
        // shown.
        if (isOnline()) {
            ProgressBar spinner = (ProgressBar) getActivity().findViewById(R.id.progressBar1);
            spinner.setVisibility(View.VISIBLE);
            Spinner sortSpinner = (Spinner) getActivity().findViewById(R.id.sort_spinner);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.sort_array, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sortSpinner.setAdapter(adapter);

            sortSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                    SharedPreferences sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    // The positions are expected to follow the order of R.array.sort_array. Any
                    // other position leaves the editor empty, so apply() changes nothing.
                    switch (position) {
                        case 0:
                            editor.putString("orderBy", "DueDate");
                            break;
                        case 1:
                            editor.putString("orderBy", "City");
                            break;
                        case 2:
                            editor.putString("orderBy", "State");
                            break;
                        case 3:
                            editor.putString("orderBy", "Zip");
                            break;
                    }
                    editor.apply();
                }

                public void onNothingSelected(android.widget.AdapterView<?> parent) {
                    SharedPreferences sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString("orderBy", "DueDate");
                    editor.apply();
                }
            });

            // Runs after the spinner listener is set, on the same thread.
            GetWOCounts();
        } else {
            Toast.makeText(getActivity(), "No network connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Also counts a network that is still connecting as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reloads when the id is null or empty. If preferences lack crewID, it stays unchanged.
        if (crewID == null || crewID.equals("")) {
            SharedPreferences sharedpreferences = this.getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
            if (sharedpreferences.contains("crewID")) {
                crewID = sharedpreferences.getString("crewID", "");
            }
        }
        return inflater.inflate(R.layout.fragment_wo, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels only a task that exists and has not finished, interrupting its thread, and then
        // drops the listener reference.
        if (GetWOCountsTask != null && GetWOCountsTask.getStatus() != AsyncTask.Status.FINISHED) {
            GetWOCountsTask.cancel(true);
        }
        mListener = null;
    }

    /**
     * Declares no methods.
     */
    public interface OnFragmentInteractionListener {
    }

}
