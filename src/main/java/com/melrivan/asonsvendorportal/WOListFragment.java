/*
 * Loads a crew's work orders from the SOAP service and shows them in the activity's list, then
 * opens a comments screen for the tapped order. When the stored order type is "nearby", the list
 * loads only after location permission is granted and one location fix has filled points;
 * otherwise it loads as soon as the activity is created. A background task reads crew and ordering
 * settings from shared preferences, picks the service method and parameters, and builds mAdapter.
 * On the UI thread it binds that adapter, or starts a fresh task when the result is empty. Tapping
 * a row copies that order's fields into the same preferences before CommentsFragment replaces this
 * fragment.
 */
package com.melrivan.asonsvendorportal;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.LinkedHashMap;

public class WOListFragment extends Fragment  {

    /**
     * The fragment argument representing the section number for the
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Name of the private SharedPreferences file that holds the crew, ordering and selected-order
     * values read and written here.
     */
    public static final String MyPREFERENCES = "MyPrefs" ;
    String crewID;
    String orderType;
    String orderCategory;
    String orderBy;
    /**
     * Written unchanged into the "wostatus" preference for every tapped order; nothing in this
     * class assigns it another value.
     */
    String woStatus = "open";
    int permissionCheck;
    /**
     * The location callback fills this with "Latitude" and "Longitude" strings, and the nearby
     * request is built only once "Latitude" is present.
     */
    Hashtable<String, String> points = new Hashtable<>();
    ListView catList;
    /**
     * Counts automatic re-runs after an empty result; it is never reset in this class, so the
     * limit covers every load made by one fragment instance.
     */
    Integer retried = 0;
    /**
     * Holds the most recent task so onDetach can cancel it; each retry or location fix replaces
     * it.
     */
    AsyncTask GetWOListsTask;
    /**
     * Assigned on the background thread and read on the UI thread, both in onPostExecute and in
     * the row click listener.
     */
    SitesAdapter mAdapter;



    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static WOListFragment newInstance(int sectionNumber) {
        WOListFragment fragment = new WOListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_wolist, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The spinner and progress text belong to the activity's layout, not this fragment's view,
        // so they are looked up through getActivity().
        final ProgressBar spinner = (ProgressBar)getActivity().findViewById(R.id.progressBar1);
        spinner.setVisibility(View.VISIBLE);
        SharedPreferences sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        if (sharedpreferences.contains("orderType")) {
            orderType = sharedpreferences.getString("orderType", "");
        }
        // orderType stays null when the key is absent, so equals is called on the literal rather
        // than on the field.
        if("nearby".equals(orderType)) {
            final TextView tv = (TextView)getActivity().findViewById(R.id.myTextProgress);
            tv.setText("Waiting for location...");
            // Must equal case 50 in onRequestPermissionsResult, which is where the answer to this
            // request arrives.
            final int requestPermissionsCode = 50;
            permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION);
            // A request is made only when neither fine nor coarse location is granted, and it asks
            // only for fine location.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // Requesting the location access permission. The result will be received in onRequestPermissionsResult().
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        requestPermissionsCode);

            } else {
                // With only coarse location granted this branch is reached, but no fix is
                // requested and the toast is shown instead.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // We have the permission
                    getBestLocation();
                }
                else {
                    MessageClass.postToastMessage(getContext(), "You must allow location access to use this feature.");
                }
            }
        }
        else
        {
            GetWOListsTask = new getWOListsTask().execute();
        }
    }

    /**
     * Requests a single fix; the callback stores the coordinates in points and starts the list
     * task only when a latitude is stored and the fragment is still added.
     */
    public void getBestLocation(){
        LocationClass.requestSingleUpdate(getActivity().getApplicationContext(),
                new LocationClass.LocationCallback() {
                    @Override
                    public void onNewLocationAvailable(LocationClass.GPSCoordinates location) {
                        try {
                            if (location != null) {
                                points.put("Latitude", String.valueOf(location.latitude));
                                points.put("Longitude", String.valueOf(location.longitude));
                            }
                            else {
                              MessageClass.postToastMessage(getContext(), "Unable to get location at this time.");
                            }
                        } catch (Exception e) {
                        } finally {
                            // the fix may come after the user left the list
                            if (points != null && points.containsKey("Latitude") && isAdded()) {
                                GetWOListsTask = new getWOListsTask().execute();
                            }
                        }
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For the requestCode, check if permission was granted or denied and handle it appropriately
        switch (requestCode) {
            // Same code as requestPermissionsCode in onActivityCreated; an empty grantResults
            // array, as an interrupted request produces, counts as a denial.
            case 50: {

                // If the permission has been granted...
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getBestLocation();

                } else {

                    MessageClass.postToastMessage(getContext(), "You must allow location access to use this feature.");
                }

            }
        }
    }

    /**
     * Runs the service query off the UI thread and binds the result on it; doInBackground returns
     * null and hands its result over only through mAdapter.
     */
    private class getWOListsTask extends AsyncTask<String, String, String>
    {

        @Override
        protected String doInBackground(String... arg)
        {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

            //Read the crew and ordering preferences used for the request
            SharedPreferences sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
            if (sharedpreferences.contains("crewID")) {
                crewID = sharedpreferences.getString("crewID", "");
            }
            if (sharedpreferences.contains("orderType")) {
                orderType = sharedpreferences.getString("orderType", "");
            }
            else
            {
                orderType = "GetOpenWorkOrdersByCrewID";
            }
            // orderCategory is refreshed for both types, but only "category" has its own branch;
            // "dueCategory" goes to the final branch, which sends only crew and ordering.
            if(orderType.equals("category") || orderType.equals("dueCategory"))
            {
                if (sharedpreferences.contains("orderCategory")) {
                    orderCategory = sharedpreferences.getString("orderCategory", "");
                }
            }
            if (sharedpreferences.contains("orderBy")) {
                orderBy = sharedpreferences.getString("orderBy", "");
            }
            else
            {
                orderBy = "DueDate";
            }
            // Insertion order is kept, and WebRequestHandler writes the elements in that order.
            LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
            if(orderType.equals("category"))
            {
                parameters.put("iCrewID", crewID);
                parameters.put("sCategory", orderCategory);
                parameters.put("sOrderBy", orderBy);
                String webresponse = WebRequestHandler.ReturnStringFromService("GetWorkOrdersByCategoryAndCrewID", parameters);
                mAdapter = new SitesAdapter(getActivity().getApplicationContext(), -1, SitesXmlPullParser.getStackSitesFromFile(webresponse));
            }
            else if(orderType.equals("nearby"))
            {
                // Without coordinates no request is made and mAdapter keeps its earlier value,
                // which may be null.
                if(points.containsKey("Latitude")) {
                    parameters.put("iCrewID", crewID);
                    parameters.put("Latitude", points.get("Latitude"));
                    parameters.put("Longitude", points.get("Longitude"));
                    parameters.put("MilesAway", "30");
                    String webresponse = WebRequestHandler.ReturnStringFromService("GetNearbyWorkOrdersByCrewID", parameters);
                    mAdapter = new SitesAdapter(getActivity().getApplicationContext(), -1, SitesXmlPullParser.getStackSitesFromFile(webresponse));
                  }
            }
            else
            {
                parameters.put("iCrewID", crewID);
                parameters.put("sOrderBy", orderBy);
                // Any other orderType is itself the method name, e.g. the default
                // "GetOpenWorkOrdersByCrewID" sent with iCrewID and sOrderBy.
                String webresponse = WebRequestHandler.ReturnStringFromService(orderType, parameters);
                mAdapter = new SitesAdapter(getActivity().getApplicationContext(), -1, SitesXmlPullParser.getStackSitesFromFile(webresponse));
            }

            return null;
        }

        protected void onPostExecute(String result)
        {
            catList = (ListView) getActivity().findViewById(R.id.sitesList);
            // If the list view is missing, the adapter is not bound and no retry happens; only the
            // progress indicators are cleared below.
            if(catList != null) {
                catList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                        // Each field of the tapped row is read from mAdapter by position and
                        // stored in the shared preferences before CommentsFragment is opened.
                        String comments = mAdapter.getItem(pos).getComments();
                        String key = mAdapter.getItem(pos).getKey();
                        String lock = mAdapter.getItem(pos).getLock();
                        String startDate = mAdapter.getItem(pos).getstartDate();
                        String endDate = mAdapter.getItem(pos).getendDate();
                        String dueDate = mAdapter.getItem(pos).getDue();
                        String woID = mAdapter.getItem(pos).getwoID();
                        String workRequired = mAdapter.getItem(pos).getWork();
                        String picsArrive = mAdapter.getItem(pos).getPicsDate();
                        String streetAddr = mAdapter.getItem(pos).getStreet();
                        String cityAddr = mAdapter.getItem(pos).getCity();
                        String stateAddr = mAdapter.getItem(pos).getState();
                        String compDate = mAdapter.getItem(pos).getComp();
                        String clientName = mAdapter.getItem(pos).getClient();
                        SharedPreferences sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putString("comments", comments);
                        editor.putString("workReq", workRequired);
                        editor.putString("key", key);
                        editor.putString("lock", lock);
                        editor.putString("startDate", startDate);
                        editor.putString("endDate", endDate);
                        editor.putString("dueDate", dueDate);
                        editor.putString("woID", woID);
                        editor.putString("picsArrive", picsArrive);
                        editor.putString("compDate", compDate);
                        // The three address parts are joined with a comma and a space, so parts a,
                        // b and c are stored as "a, b, c".
                        editor.putString("propAddr", streetAddr + ", " + cityAddr + ", " + stateAddr);
                        editor.putString("wostatus", woStatus);
                        editor.putString("clientName", clientName);
                        editor.apply();

                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        Fragment fragment = CommentsFragment.newInstance(1);
                        fragmentManager.beginTransaction()
                                .replace(R.id.container, fragment)
                                .addToBackStack(null)
                                .commit();
                    }
                });

                // A null adapter or one with no rows leads to a retry instead of being bound to
                // the list.
                if(mAdapter != null && mAdapter.isEnabled(0) && mAdapter.getCount() > 0) {
                    catList.setAdapter(mAdapter);
                }
                else
                {
                    // Allows four extra runs: retried is 0, 1, 2 and 3 before each new task, and
                    // at 4 an empty result is left unbound; the increment happens on the UI
                    // thread, so the next onPostExecute already sees it.
                    if (retried < 4) {
                        this.cancel(true);
                        GetWOListsTask = new getWOListsTask().execute();
                        retried++;
                    }
                }
            }
            //Make spinner and text invisible again after done loading data
            final ProgressBar spinner = (ProgressBar) getActivity().findViewById(R.id.progressBar1);
            spinner.setVisibility(View.GONE);

            final TextView tv = (TextView) getActivity().findViewById(R.id.myTextProgress);
            tv.setText("");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the pending task
        // does not try to bind to the list after the fragment is detached.
        if (GetWOListsTask != null && GetWOListsTask.getStatus() != AsyncTask.Status.FINISHED) {
            GetWOListsTask.cancel(true);
        }
        final TextView tv = (TextView)getActivity().findViewById(R.id.myTextProgress);
        tv.setText("");
        mListener = null;
    }

    /**
     * Only ever set to null, in onDetach; nothing in this class assigns a listener.
     */
    OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {

    }

}
