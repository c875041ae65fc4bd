/*
 * Shows a work order's details: key and lock codes, start and end dates, comments and the current
 * location. When the activity is created it loads stored work-order values from the "MyPrefs"
 * preferences into fields and views. It then fetches the order from the RefreshWorkOrderByGldWoNum
 * service, shows its comments and writes its en-route, arrived and departed values back to the
 * same preferences. If an open order has no en-route value, it offers the AlertCreator dialog that
 * records en-route status. Last, it shows the current coordinates when location permission is
 * already held.
 */
package com.melrivan.asonsvendorportal;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CommentsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CommentsFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    String mParam1;
    String mParam2;

    SitesAdapter mAdapter;
    View createdView;
    String woNum;
    String crewID;
    String woStatus;
    String compDate;
    String enRoute;
    String arrived;
    String departed;
    TextView commentsText;
    TextView startdate;
    TextView enddate;

    OnFragmentInteractionListener mListener;

    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String MyPREFERENCES = "MyPrefs" ;
    /**
     * setArguments keeps the section number in a Bundle that the framework restores when it
     * re-creates the fragment.
     */
    public static CommentsFragment newInstance(int sectionNumber) {
        CommentsFragment fragment = new CommentsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }




    /**
     * Reads woStatus and fills views found in the activity, so it depends on onActivityCreated
     * having loaded the preferences first. Only the first parsed item is used.
     */
    public void getNewComments(String woID)
    {
        LinkedHashMap<String,String> parameters = new LinkedHashMap<>();
        parameters.put("iGldWoNum",woID);
        String webresponse = WebRequestHandler.ReturnStringFromService("RefreshWorkOrderByGldWoNum",parameters);
        // An empty response only shows a toast, and the views and stored flags keep their earlier
        // values.
        if(webresponse.length()>0)
        {
            mAdapter = new SitesAdapter(getActivity().getApplicationContext(),-1,SitesXmlPullParser.getStackSitesFromFile(webresponse));
            String comments = mAdapter.getItem(0).getComments();
            commentsText = (TextView)getActivity().findViewById(R.id.commentTxt);
            commentsText.setText(comments);

            // For any status other than "open", all three values are stored as "1" instead of the
            // values from the server.
            if(woStatus.equals("open")) {
                enRoute = mAdapter.getItem(0).getEnRoute();
                arrived = mAdapter.getItem(0).getArrived();
                departed = mAdapter.getItem(0).getDeparted();
            }
            else
            {
                enRoute = "1";
                arrived = "1";
                departed = "1";
            }
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a read made right after it sees the new values.
            SharedPreferences sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("enRoute",enRoute);
            editor.putString("arrived",arrived);
            editor.putString("departed",departed);
            editor.apply();

            // The prompt appears only for an open order whose en-route value is null, empty or
            // "0". For example, an open order with "0" shows it and one with "1" does not.
            // Choosing Yes sends status "6" through AlertCreator.
            if((enRoute == null || enRoute.equals("") || enRoute.equals("0")) && woStatus.equals("open"))
            {
                AlertCreator alert = new AlertCreator();
                alert.alertView(getContext(),"Are you going to the property now? If you press Yes, it will automatically mark you as En Route.","En Route to Property","Yes","No","markEnRoute");
            }
        }
        else
        {
            MessageClass.postToastMessage(getContext(),"Unable to retrieve work order information.");
        }
    }

    TextView lockText;
    TextView keyText;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These views are looked up in the activity's view hierarchy, which holds this fragment's
        // layout by the time onActivityCreated runs.
        keyText = (TextView)getActivity().findViewById(R.id.textViewKey);
        lockText = (TextView)getActivity().findViewById(R.id.textViewLock);
        startdate = (TextView)getActivity().findViewById(R.id.textViewStartDate);
        enddate = (TextView)getActivity().findViewById(R.id.textViewEndDate);
        SharedPreferences sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        if (sharedpreferences.contains("key")) {
            String keyCode = "KeyCode:"+sharedpreferences.getString("key", "");
            keyText.setText(keyCode);
        }

        if (sharedpreferences.contains("lock")) {
            String lockBox = "LockBox:"+sharedpreferences.getString("lock", "");
            lockText.setText(lockBox);
        }



        if(sharedpreferences.contains("wostatus")) {

            woStatus = sharedpreferences.getString("wostatus","");
            // A closed order dims and disables the processing button, while the future-start-date
            // check below only dims it.
            if(woStatus.equals("closed"))
            {
                Button moreButton = (Button)getActivity().findViewById(R.id.buttonProcessing);
                moreButton.setAlpha((float) 0.6);
                moreButton.setEnabled(false);
            }
        }

        if(sharedpreferences.contains("startDate"))
        {
            String startDate = sharedpreferences.getString("startDate","");
            if(!startDate.equals("")) {
                String startDateField = "Start Date:"+startDate;
                startdate.setText(startDateField);

                // The pattern accepts month and day with one or two digits; if the text does not
                // parse, the date is still shown but is not coloured.
                SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy",Locale.US);

                try {

                    Date strDate = sdf.parse(startDate);

                    // The parsed value is midnight at the start of that day in the device time
                    // zone. The field therefore turns red only before the start day begins and
                    // stays normal on the start day itself.
                    if (new Date().before(strDate)) {
                        startdate.setTextColor(android.graphics.Color.RED);
                        Button processBtn = (Button)getActivity().findViewById(R.id.buttonProcessing);
                        processBtn.setAlpha((float) 0.6);
                    }
                } catch (ParseException e) {
                    //CatchException
                }
            }
        }

        if(sharedpreferences.contains("endDate")) {
            String endDate = sharedpreferences.getString("endDate","");
            if(!endDate.equals("")) {
                String endDateField = "End Date:"+endDate;
                enddate.setText(endDateField);
            }
        }



        // If a key is missing, its field stays null; woNum is sent below as the iGldWoNum
        // parameter.
        if(sharedpreferences.contains("woID")) {

            woNum = sharedpreferences.getString("woID","");
        }
        if(sharedpreferences.contains("crewID")) {

            crewID = sharedpreferences.getString("crewID","");
        }

        if(sharedpreferences.contains("compDate")) {

            compDate = sharedpreferences.getString("compDate","");
        }

        createdView = getView();
        // This must come after woStatus is loaded above, because getNewComments branches on it.
        getNewComments(woNum);

        final int requestPermissionsCode = 50;
        // Coordinates are shown right away only if fine or coarse permission is already granted.
        // Otherwise fine location is requested with code 50 and this call shows no location.
        if (ActivityCompat.checkSelfPermission(getActivity(), (Manifest.permission.ACCESS_FINE_LOCATION)) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), (Manifest.permission.ACCESS_COARSE_LOCATION)) !=
                        PackageManager.PERMISSION_GRANTED) {
            //ask the user for location permission
            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, requestPermissionsCode);
        }
        else
        {
            getBestLocation();
        }
    }

    public void getBestLocation()
    {
        LocationClass.requestSingleUpdate(getActivity().getApplicationContext(),new LocationClass.LocationCallback() {
                    @Override
                    public void onNewLocationAvailable(LocationClass.GPSCoordinates location) {
                        // If the fragment has been detached by the time the callback runs,
                        // getActivity() returns null and the exception is caught here, so the
                        // views are left unchanged.
                        try {
                            if (location != null) {
                                TextView LocationText = (TextView) getActivity().findViewById(R.id.textViewLatLong);
                                String currLocation = "Current Location: " + location.latitude + "," + location.longitude;
                                LocationText.setText(currLocation);
                            }
                            else {
                                Toast.makeText(getActivity(), "Unable to get location at this time.", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            //unable to set location
                        }
                    }
                }
        );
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_comments, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the listener reference when the fragment leaves its activity.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
    }
}
