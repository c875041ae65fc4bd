/*
 * Drives the status screen for the work order whose ID and details are kept in the activity's
 * private shared preferences. Once the activity exists, it checks whether the order may be
 * completed, prompts to mark arrival or departure when those stored values are empty or "0", and
 * posts a SOAP request for the order's inspection form link. When a link comes back, the Inspect
 * button is enabled and the link is saved. It then fills the work, address and due-date views from
 * preferences and shows a one-off location fix if location permission is held. Views are looked up
 * in the activity rather than in the fragment's own view.
 */
package com.melrivan.asonsvendorportal;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;

/**
 * A simple {@link Fragment} subclass. Use the
 * {@link StatusFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class StatusFragment extends Fragment  {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Name of the preferences file. Keys used here are woID, departed, arrived, clientName,
     * workReq, propAddr, dueDate and inspLink.
     */
    private static final String MyPREFERENCES = "MyPrefs" ;
    /**
     * newInstance only stores the section number, so for fragments made that way both params stay
     * null.
     */
    String mParam1;
    String mParam2;

    Button completeButton; 
    Button takePhotoButton;
    Button uploadPhotoButton;
    Button inspectButton;
    Button signatureButton;
    String woNum;
    String inspLink;
    String departed;
    String arrived;
    String clientName;    
    SitesAdapter mAdapter;
    protected Context context;      
    
    public StatusFragment() {
        // Required empty public constructor
    }

    public static StatusFragment newInstance(int sectionNumber) {
        StatusFragment fragment = new StatusFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }
	
    /**
     * Returns false when there is no active network. It needs the fragment to be attached, because
     * it goes through getActivity().
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }	
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        
        // Found through the activity, so these buttons must exist in its view hierarchy by this
        // point.
        completeButton = (Button) getActivity().findViewById(R.id.buttonComplete);
        uploadPhotoButton = (Button) getActivity().findViewById(R.id.buttonUploadPics);	
        inspectButton = (Button) getActivity().findViewById(R.id.buttonInspect);	
        signatureButton = (Button) getActivity().findViewById(R.id.buttonSignature);	
		// Inspect stays dim and disabled until a link is fetched. Signature stays that way unless
		// the client name check below matches.
		if (inspectButton != null){
			inspectButton.setAlpha(.6f);
			inspectButton.setEnabled(false);
		}
		if (signatureButton != null){
			signatureButton.setAlpha(.6f);
			signatureButton.setEnabled(false);
		}	
	   SharedPreferences sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
	   if (sharedpreferences.contains("woID")){
			woNum = sharedpreferences.getString("woID", "");		
			getOrderDetails(woNum);
	   }
	   if (sharedpreferences.contains("departed")){
			departed = sharedpreferences.getString("departed", "");		
			// Both "" and "0" count as not yet departed. The last argument passes the action key
			// markDeparted to AlertCreator.
			if (departed.equals("") || departed.equals("0")) {
				AlertCreator alert = new AlertCreator();
				alert.alertView(getContext(),"Have you just left the property? If you press OK, it will automatically mark you as Departed.","Departed from Property","Yes","No","markDeparted");					
			}
	   }
	   if (sharedpreferences.contains("arrived")){
			arrived = sharedpreferences.getString("arrived", "");	
			if (arrived.equals("") || arrived.equals("0")) {
				AlertCreator alert = new AlertCreator();
				alert.alertView(getContext(),"Have you just arrived at the property? If you press OK, it will automatically mark you as Arrived.","Arrived at Property","Yes","No","markArrived");		
			}		
	   }
	   if (sharedpreferences.contains("clientName")){    
			clientName = sharedpreferences.getString("clientName", "");	
			// The comparison is exact and case-sensitive against one fixed client name.
			if (clientName.equals("Sample Restoration Group, Inc.")) {
				signatureButton.setAlpha(1);
				signatureButton.setEnabled(true);				
			}	  	   
	   }
		if (isOnline()) { 
			String reqString = "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
			"<soap:Body>\n" +
			"<GetInspectionFormLink xmlns=\"http://tempuri.org/\">\n" +
			"<WorkOrderID>" + TextUtils.htmlEncode(String.valueOf(woNum)) + "</WorkOrderID>\n" +
			"</GetInspectionFormLink>\n" +
			"</soap:Body>\n" +
			"</soap:Envelope>\n";  

			HttpURLConnection connection = null;
			try {
				// The endpoint comes from the system property portal.service.url, falling back to
				// the built-in default when it is unset.
				URL url = new URL(System.getProperty("portal.service.url", "https://portal-stage.vendorportal.example/service.asmx"));

				connection = (HttpURLConnection) url.openConnection();
   
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
				connection.setUseCaches(false);
				connection.setAllowUserInteraction(false);
				// Connect and read are each limited to 1000 ms. A timeout lands in the catch below
				// and shows a toast.
				connection.setConnectTimeout(1000);
				connection.setReadTimeout(1000);

				// Fixed-length mode needs the exact body size. The same getBytes() call is used
				// for the write, so the declared length matches the bytes sent.
				int  nbrBytes = reqString.getBytes().length;				
				connection.setFixedLengthStreamingMode(nbrBytes);
				
				//Connect
				connection.connect();
				
				//Write
				OutputStream os = new BufferedOutputStream(connection.getOutputStream());
				os.write(reqString.getBytes());
				os.flush();
				
				// Only 200 and 201 are read; any other code leaves inspLink as it was.
				switch (connection.getResponseCode()) {
					case 200: case 201:
						//read the response
						BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
						StringBuilder stringBuilder = new StringBuilder();
						
						String line;
						while ((line = br.readLine()) != null) {
							stringBuilder.append(line + "\n");
						}
						os.close();
						br.close();
						connection.disconnect(); 
						String theText = stringBuilder.toString();
						if (theText.contains("<GetInspectionFormLinkResult>")) {
							// 29 is the length of "<GetInspectionFormLinkResult>", so for
							// "<GetInspectionFormLinkResult>abc</GetInspectionFormLinkResult>" the
							// result is "abc". If the closing tag is missing, substring throws and
							// the catch shows a toast.
							theText = theText.substring(theText.indexOf("<GetInspectionFormLinkResult>") + 29);
							inspLink = theText.substring(0,theText.indexOf("</GetInspectionFormLinkResult>"));	
						}
					break;
					default:
				}
			} catch (Exception e) {
				// the request failed after the connection was opened, e.g. a timeout
				Toast.makeText(getActivity().getApplicationContext(), "Network connection failed",Toast.LENGTH_SHORT).show();
			} finally {
				// Runs after success and after a failure alike. A non-empty link enables Inspect
				// and is saved under inspLink, and errors here are ignored.
				if (connection != null) { 
					try {
						connection.disconnect(); 
						if (inspLink != null && !inspLink.equals("")) {
							inspectButton.setAlpha(1);
							inspectButton.setEnabled(true);        		
							sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharedpreferences.edit();
							editor.putString("inspLink", inspLink);
							editor.apply();		
						}
					} catch (Exception e) {
					}
				} else {
					//the connection could not be opened
					Toast.makeText(getActivity().getApplicationContext(), "Network connection failed",Toast.LENGTH_SHORT).show();
				}         
			}
		} else {
			//show error here cause we're not online
			Toast.makeText(getActivity().getApplicationContext(), "No network connection",Toast.LENGTH_SHORT).show();
		}
	   // These views are filled from stored preferences whether or not the network step succeeded.
	   if (sharedpreferences.contains("workReq")){
		  TextView woText = (TextView) getActivity().findViewById(R.id.textViewWorkReq);	
		  woText.setText(sharedpreferences.getString("workReq", ""));		
	   }
	   if (sharedpreferences.contains("propAddr")){
		  TextView woText = (TextView) getActivity().findViewById(R.id.textViewAddress);	
		  woText.setText(sharedpreferences.getString("propAddr", ""));		
	   }	
	   if (sharedpreferences.contains("dueDate")){
		  TextView woText = (TextView) getActivity().findViewById(R.id.textViewDueDate);	
		  woText.setText(sharedpreferences.getString("dueDate", ""));		
	   }	
		// Request code 50 comes back to the activity's permission callback. Location is fetched
		// here only if fine or coarse access is already granted; otherwise only fine access is
		// requested.
		int requestPermissionsCode = 50;
		if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION  ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION   ) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION }, requestPermissionsCode);        
		} else {        
			getBestLocation();
		}
	}

	/**
	 * Calls the AllowPortalCompletion service with the ID. Any non-empty reply other than
	 * "Complete" is shown in the hidden text view and dims the complete button without disabling
	 * it. An empty reply shows a toast instead.
	 */
	public void getOrderDetails(String woID){
   			LinkedHashMap<String,String> parameters = new LinkedHashMap<>();
			parameters.put("iWorkOrderID", woID);		
			String webresponse = WebRequestHandler.ReturnStringFromService("AllowPortalCompletion",parameters);
      			if (webresponse.length() > 0) {
      				// The reply is parsed into StackSites for an adapter, passing -1 as the
      				// resource id.
      				mAdapter = new SitesAdapter (getActivity().getApplicationContext(), -1, SitesXmlPullParser.getStackSitesFromFile(webresponse));
					completeButton = (Button) getActivity().findViewById(R.id.buttonComplete);		
      				if (!webresponse.equals("Complete")) {
						TextView completionText = (TextView) getActivity().findViewById(R.id.hiddentext);       				
      						completionText.setText(webresponse);
      						completeButton.setAlpha(.6f);
					} 
				} else {
					MessageClass.postToastMessage(getActivity().getApplicationContext(), "Unable to retrieve work order information.");
				}					
	   }
	   
   /**
    * The callback writes the coordinates into editText3, or shows a toast when the location is
    * null. Exceptions inside it are swallowed, for example when the fragment has already detached.
    */
   public void getBestLocation(){
       LocationClass.requestSingleUpdate(getActivity().getApplicationContext(), new LocationClass.LocationCallback() {
           @Override
           public void onNewLocationAvailable(LocationClass.GPSCoordinates location) {
           	try{           		
				if (location != null) {
					EditText LocationText = (EditText) getActivity().findViewById(R.id.editText3);     
					LocationText.setText("Current Location: " + location.latitude + "," + location.longitude);
				}
				else {
					Toast.makeText(getActivity(), "Unable to get location at this time.", Toast.LENGTH_SHORT).show();
				}
               	} catch (Exception e) {
               	}
           }
       });	
   }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_status, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface OnFragmentInteractionListener {
    }

}
