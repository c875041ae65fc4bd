/*
 * Runs the app's single activity: screens are fragments swapped into R.id.container, and the
 * layout's click handlers land here to log in, pick a work-order list, add comments and statuses,
 * mark orders complete, and take and upload photos. State moves between screens through the
 * MyPrefs SharedPreferences store. Login writes crewID there, and the handlers read woID, propAddr
 * and compDate from it, beside a few fields such as woID, photoFile and uploadAsTaken. Service
 * calls go through WebRequestHandler.ReturnStringFromService with ordered parameter maps and are
 * judged by an empty or "true" reply, while uploadPhoto posts photos as multipart forms. The photo
 * flow is a loop: photosPermission asks once per round whether to upload as taken and launches the
 * camera, then onActivityResult downsamples, rotates, optionally uploads and datestamps, saves to
 * the gallery, and calls photosPermission again for the next shot.
 */
package com.melrivan.asonsvendorportal;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements WOFragment.OnFragmentInteractionListener,
        ActiveFragment.OnFragmentInteractionListener, SignatureFragment.OnFragmentInteractionListener,
        ClosedFragment.OnFragmentInteractionListener, WOListFragment.OnFragmentInteractionListener,
        CommentsFragment.OnFragmentInteractionListener, SiteWOFragment.OnFragmentInteractionListener,
        WebFragmentInspect.OnFragmentInteractionListener, StatusFragment.OnFragmentInteractionListener,
        PhotoChooser.OnFragmentInteractionListener {

    /**
     * Property address read from the propAddr preference in onMapProperty; it keeps its earlier
     * value when that key is absent.
     */
    String propAddress;
    String newcomment;
    /**
     * Set from the login reply and emptied before each attempt, so after a failed attempt it is
     * blank.
     */
    String crewID;
    /**
     * Work order id cached from the woID preference by the handlers that read it; getWOComments
     * and the photo gallery description use this field directly.
     */
    String woID;
    Uri picUri;
    /**
     * picUri, photoFile and mCurrentFileName are set together just before the camera starts and
     * read back in onActivityResult, so they must keep their values until the camera returns;
     * photoFile is where the camera writes the full-size image.
     */
    File photoFile;
    String mCurrentFileName;
    /**
     * Copy of the saveLogin preference, which onLoginClick writes as "true" or "false".
     */
    String saveLogin;
    /**
     * The login form's views, bound afresh in onLoginClick on every tap.
     */
    public EditText userName;
    public EditText passWord;
    public CheckBox saveCheck;
    public CheckBox liabilityCheck;

    /**
     * Lookup keys for findFragmentByTag in the navigation handlers; the transactions in this class
     * call replace without a tag.
     */
    String Signature_Tag;
    String WOListFragment_Tag;
    String StatusFragment_Tag;
    String PhotoChooser_Tag;

    /**
     * Hold the latest upload's connection and body stream; uploadPhoto overwrites both on every
     * call.
     */
    HttpURLConnection connection = null;
    DataOutputStream outputStream = null;
    /**
     * Name of the private SharedPreferences file that carries state between this activity and its
     * fragments.
     */
    public static final String MyPREFERENCES = "MyPrefs";
    /**
     * Last decoded camera photo; recycled before the next decode and again after it is saved to
     * the gallery.
     */
    private Bitmap bitmap;
    /**
     * Request code that ties onActivityResult back to the camera intents started in
     * photosPermission.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    /**
     * Upload endpoint, taken from the portal.upload.url system property when it is set, else the
     * built-in default.
     */
    String urlServer = System.getProperty("portal.upload.url", "https://portal-stage.example/UploadHandler.ashx");

    /**
     * Pieces of the multipart body: lines end in CRLF, each part opens with two hyphens plus the
     * boundary, and the body ends with the boundary followed by two more hyphens.
     */
    String lineEnd = "\r\n";
    String twoHyphens = "--";
    String boundary = "*****";
    /**
     * Three states: null means the user has not been asked this round, true uploads each photo as
     * it is taken, false only saves it on the device. Several handlers reset it to null so the
     * next photo round asks again.
     */
    Boolean uploadAsTaken;

    @Override
    protected void onCreate(Bundle savedInstanceState)  {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // permitAll lifts StrictMode's thread checks, which lets the click handlers below make
        // their blocking service and upload calls on the UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The login screen is the first fragment in R.id.container; later handlers replace it and
        // add to the back stack.
        Fragment fragment = LoginFragment.newInstance(1);
        fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * getActiveNetworkInfo gives null with no active network, which returns false; a connection
     * still being set up counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Nothing past the waiver check runs unless the liability box is ticked. The save-credentials
     * choice is written before the network check, so it is stored even when the device is offline
     * or the login fails.
     */
    public void onLoginClick(View v) throws IOException, PackageManager.NameNotFoundException {

        // Show progressbar to indicate progress of retrieving data.
        ProgressBar spinner = (ProgressBar) findViewById(R.id.progressBar1);
        spinner.setVisibility(View.VISIBLE);

        saveCheck = (CheckBox) findViewById(R.id.checkBox);

        liabilityCheck = (CheckBox) findViewById(R.id.liabilityCheckBox);

        if (liabilityCheck.isChecked()) {

            userName = (EditText) findViewById(R.id.editText);
            passWord = (EditText) findViewById(R.id.editText2);

            FragmentManager fragmentManager = getSupportFragmentManager();
            // store the user's key/value pairs in MYPREFERENCES (MyPrefs)
            SharedPreferences sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();

            // Both fields must be empty to take this branch; a user name with a blank password,
            // for example, still goes on to the service call.
            if (userName.getText().toString().length() < 1 && passWord.getText().toString().length() < 1) {

                // Toast to notify the user that they have not entered a login.
                Toast.makeText(this, "No login information", Toast.LENGTH_SHORT).show();
                // Now store key/value pair as blank so stored credentials are cleared
                editor.putString("username", "");
                editor.putString("password","");
                editor.apply();

                spinner.setVisibility(View.GONE);
            } else {
                // Cleared first so crewID stays empty unless this attempt gets a non-empty reply.
                crewID = "";

                // Store the entered credentials only if the user chose to save them
                // store the user's key/value pairs in MYPREFERENCES (MyPrefs)
                if (saveCheck.isChecked()) {
                    editor.putString("username", userName.getText().toString());
                    editor.putString("password", passWord.getText().toString());
                    editor.putString("saveLogin", "true");
                } else {
                    editor.putString("username", "");
                    editor.putString("password", "");
                    editor.putString("saveLogin", "false");
                }
                editor.apply();

                if (isOnline()) {

                    // Obtain current app version number
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    // versionName is sent as appVersion beside the credentials and phone type.
                    String version = pInfo.versionName;

                    // Build the parameters so we can pass the username/password and get crewID
                    // in response, if the credentials are valid.
                    LinkedHashMap<String, String> parameter = new LinkedHashMap<>();
                    parameter.put("userName", userName.getText().toString());
                    parameter.put("password", passWord.getText().toString());
                    parameter.put("phoneType", "Android");
                    parameter.put("appVersion",version);

                    String webresponse = WebRequestHandler.ReturnStringFromService("GetCrewIdByUserCredentials", parameter);
                    // an empty response means the login failed
                    if (webresponse.length() > 0){
                        crewID = webresponse;

                        // Picks up the value just written above, "true" or "false" depending on
                        // the save box.
                        if (sharedpreferences.contains("saveLogin")) {
                            saveLogin = sharedpreferences.getString("saveLogin", "");
                        }

                        // WOFragment replaces the login screen and is added to the back stack, so
                        // Back returns to login.
                        Fragment fragment_wolist = WOFragment.newInstance(1);
                        fragmentManager.beginTransaction().replace(R.id.container, fragment_wolist)
                                .addToBackStack(null).commit();

                        // store crewID in MyPREFERENCES to be used elsewhere.
                        editor.putString("crewID", crewID);
                        // Reuses the same editor; apply updates the in-memory preferences at once
                        // and writes to disk in the background.
                        editor.apply();
                    } else {
                        // notify the user that the username/password is invalid
                        MessageClass.postToastMessage(getApplicationContext(), "Username or password is invalid.");
                        // On a rejected login crewID stays empty and the login screen remains for
                        // another try.
                        spinner.setVisibility(View.INVISIBLE);
                    }
                } else {

                    Toast.makeText(this, "No network connection", Toast.LENGTH_SHORT).show();
                    spinner.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            Toast.makeText(this, "You must accept the liability waiver to continue.", Toast.LENGTH_SHORT).show();
            spinner.setVisibility(View.INVISIBLE);
        }
    }

    public void onGetAllClick(View v) {

        // Resetting uploadAsTaken makes the next photo round ask again whether to upload as taken.
        uploadAsTaken = null;
        // Show progressbar to indicate progress of retrieving data.
        ProgressBar spinner = (ProgressBar) findViewById(R.id.progressBar1);
        spinner.setVisibility(View.VISIBLE);
        // Store the service method's name, to be passed to the WOListFragment via sharedPreferences

        // store the user's key/value pairs in MYPREFERENCES (MyPrefs)
        SharedPreferences sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        // Each list label maps to a service method name stored as orderType; a view id not listed
        // here leaves the previous orderType in place.
        switch (v.getId()) {
            case R.id.textViewAll:
                editor.putString("orderType", "GetOpenWorkOrdersByCrewID");
                break;
            case R.id.textViewNew:
                editor.putString("orderType", "GetNewWorkOrdersByCrewID");
                break;
            case R.id.textViewIssues:
                editor.putString("orderType","GetCompletedWorkOrdersNeedingPicsByCrewID");
                break;
            case R.id.textViewPD:
                editor.putString("orderType", "GetOverDueWorkOrdersByCrewID");
                break;
            case R.id.textViewDT:
                editor.putString("orderType", "GetDueTodayWorkOrdersByCrewID");
                break;
            case R.id.textViewDTom:
                editor.putString("orderType", "GetDueTomorrowWorkOrdersByCrewID");
                break;
            case R.id.textViewND:
                editor.putString("orderType", "GetFutureWorkOrdersByCrewID");
                break;
        }
        editor.apply();

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(WOListFragment_Tag);

        // Both branches commit the same replace with a back stack entry; they differ only in
        // whether a new WOListFragment is made.
        if (fragment == null) {
            fragment = WOListFragment.newInstance(1);
            fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        }
        else {
            fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        }
    }

    /**
     * Empties the two login fields only; any saved credentials in preferences stay as they are.
     */
    public void onClearClick(View v) {

        EditText EmailText = (EditText) findViewById(R.id.editText);
        EditText PassText = (EditText) findViewById(R.id.editText2);
        EmailText.setText("");
        PassText.setText("");
    }

    /**
     * Same find-or-create pattern as onGetAllClick, here for the signature screen.
     */
    public void onSignatureClick(View v) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(Signature_Tag);

        if (fragment == null) {
            fragment = SignatureFragment.newInstance(1);
            // Add this transaction to the back stack
            fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        }
        else {
            fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        }
    }

    /**
     * Reads woID from preferences, keeping the cached field when the key is missing, so
     * addComments and getWOComments see the same id.
     */
    public void onAddComments(View v) throws IOException {

        uploadAsTaken = null;
        SharedPreferences sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        EditText newcommentbox = (EditText) findViewById(R.id.editTextComments);

        if (sharedpreferences.contains("woID"))
            woID = sharedpreferences.getString("woID", "");

        // Needs at least two non-blank characters after trimming: "ok" is sent, " a " is not. The
        // untrimmed text is what gets posted.
        if (newcommentbox.getText().toString().trim().length() > 1) {
            newcomment = newcommentbox.getText().toString();
            // we have comment text. add the comment.
            addComments(woID, newcomment);
        }
    }

    // Mark the work order complete
    public void onMarkComplete(View v) {

        uploadAsTaken = null;
        SharedPreferences sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        if (sharedpreferences.contains("woID"))
            woID = sharedpreferences.getString("woID", "");

        final Button completeButton = (Button) findViewById(R.id.buttonComplete);

        // The complete button's alpha serves as its enabled flag: above 0.9 it counts as active,
        // and onActivityResult raises it to 1.0 after a photo. Otherwise the toast shows whatever
        // text the layout's hidden text view holds.
        if (isOnline() && completeButton.getAlpha() > 0.9) {

            markComplete(woID);

        } else {
            TextView completionText = (TextView) findViewById(R.id.hiddentext);
            MessageClass.postToastMessage(getApplicationContext(), completionText.getText().toString());
        }
    }

    /**
     * Entry point of the photo loop; permission checks and the upload-now dialog all happen in
     * photosPermission.
     */
    public void onTakePhotos(View v) {
        photosPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only code 254, the storage request from photosPermission, is handled; on grant
        // photosPermission runs again to go on. grantResults[0] is the first permission asked,
        // WRITE_EXTERNAL_STORAGE. Codes 50 and 60 reach the default branch, so after granting
        // location or camera the user must tap again.
        switch (requestCode) {
            case 254:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    photosPermission();
                else
                    Toast.makeText(getApplicationContext(), "Unable to access camera without permission.", Toast.LENGTH_LONG).show();

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onStatusPage (View v) {

        final Button statusButton = (Button) findViewById(R.id.buttonProcessing);

        // Alpha above 0.9 is the same readiness test used for the complete button; a dimmed button
        // only shows the start-date message.
        if (statusButton.getAlpha() > 0.9) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(StatusFragment_Tag);

            if (fragment == null) {
                fragment = StatusFragment.newInstance(1);
                // Add this transaction to the back stack
                fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
            } else {
                fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
            }
        } else {
            MessageClass.postToastMessage(getApplicationContext(), "Work cannot be completed on this order before the start date.");
        }
    }

    /**
     * Maps the tapped button's label to a status id; the match is exact, so a label with other
     * text or case sends nothing.
     */
    public void onAddStatus(View v) {

        String statusID = "";
        Button button = (Button) v;

        if (button.getText().toString().equals("En Route to Property")) {
            statusID = "6";
        }
        else if (button.getText().toString().equals("Arrived at Property")) {
            statusID = "7";
        }
        else if (button.getText().toString().equals("Leaving Property")) {
            statusID = "8";
        }
        if (!statusID.equals("")) {
            addStatus(statusID);
        }
    }


    public void addStatus(String statusID) {
        getBestLocation(statusID);
    }

    /**
     * Asks only for fine location, and only when both fine and coarse are denied, so coarse alone
     * is enough to go on. The update arrives through the callback, which reads woID and crewID
     * from preferences at that moment rather than from fields.
     */
    public void getBestLocation(final String statusID) {

        final int requestPermissionsCode = 50;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestPermissionsCode);
        } else {
            LocationClass.requestSingleUpdate(getApplicationContext(),
                    new LocationClass.LocationCallback() {
                        @Override
                        public void onNewLocationAvailable(LocationClass.GPSCoordinates location) {
                            // store the user's key/value pairs in MYPREFERENCES (MyPrefs)
                            SharedPreferences sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
                            // A null location or a missing crewID or woID key sends nothing and
                            // shows the location message, even when only a key is missing.
                            if (location != null && sharedpreferences.contains("crewID") && sharedpreferences.contains("woID")) {
                                String woNum = sharedpreferences.getString("woID", "");
                                String crewID = sharedpreferences.getString("crewID", "");
                                LinkedHashMap<String, String> parameter = new LinkedHashMap<>();
                                parameter.put("WorkOrderID", woNum);
                                parameter.put("StatusID", statusID);
                                // Latitude and longitude joined by a comma, for example
                                // 12.5,-3.25.
                                parameter.put("GEOLocation", location.latitude + "," + location.longitude);
                                parameter.put("SourceID", "4");
                                parameter.put("CrewID", crewID);

                                String webresponse = WebRequestHandler.ReturnStringFromService("SaveWorkOrderStatus", parameter);
                                // Only the exact reply "true" counts as saved; anything else,
                                // including an empty reply, shows the failure toast.
                                if (webresponse.equals("true")) {
                                    MessageClass.postToastMessage(getApplicationContext(), "Status added successfully.");
                                } else {
                                    MessageClass.postToastMessage(getApplicationContext(), "Unable to add status.");
                                }
                            } else {
                                MessageClass.postToastMessage(getApplicationContext(), "Unable to get location at this time.");
                            }
                        }
                    });
        }
    }

    /**
     * The requests above run before the final test, so a first call that triggers them finds
     * permissions not yet granted and shows the toast; the storage result later re-enters through
     * onRequestPermissionsResult.
     */
    public void photosPermission() {

        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 60);
            }

            // Runtime storage permissions exist only from API 23; both are requested together
            // under code 254.
            if (Build.VERSION.SDK_INT >= 23) {
                if ((checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                        (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    }, 254);
                }
            }

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                SharedPreferences sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
                // With no stored order the name starts with the dash; with woID 1234 it reads
                // 1234- then the time stamp and .jpg.
                final String woNum = sharedpreferences.getString("woID", "");

                // Locale.US keeps the time stamp digits and format independent of the device
                // language.
                final String timeStamp = new SimpleDateFormat
                        ("MMddyyyy_hhmmss", Locale.US).format(new Date());
                // Ask if user wants to upload/send photos now or later, unless already chosen.
                if (uploadAsTaken != null) {
                    // Create Uri from the photoFile
                    // then use the Uri in the extras call
                    mCurrentFileName = woNum + "-" + timeStamp + ".jpg";
                    photoFile = null;
                    try {

                        // The file sits in DCIM/Camera on shared storage, named with the work
                        // order before the first dash.
                        photoFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) +
                                "/Camera/", mCurrentFileName);
                    } catch (Exception ex) {
                        // Error occurred while creating the File

                    }

                    if (photoFile != null) {

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // From API 24 a file Uri handed to another app throws, so the camera gets
                        // a content Uri from the FileProvider whose authority is the package name
                        // plus .provider, with the read grant flag. Earlier versions pass the file
                        // Uri directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            picUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() +
                                    ".provider", photoFile);
                        } else {
                            picUri = Uri.fromFile(photoFile);
                        }

                        intent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);

                        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                    }
                } else {
                    // Both buttons launch the camera the same way; they differ only in the
                    // uploadAsTaken value kept for this and later shots.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    uploadAsTaken = true;
                                    mCurrentFileName = woNum + "-" + timeStamp + ".jpg";
                                    photoFile = null;
                                    try {

                                        photoFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) +
                                                "/Camera/", mCurrentFileName);
                                    } catch (Exception ex) {
                                        // Error occurred while creating the File

                                    }
                                    // Continue with call
                                    if (photoFile != null) {

                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            picUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() +
                                                    ".provider", photoFile);
                                        } else {
                                            picUri = Uri.fromFile(photoFile);
                                        }

                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);

                                        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                                    }

                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    uploadAsTaken = false;
                                    mCurrentFileName = woNum + "-" + timeStamp + ".jpg";
                                    photoFile = null;
                                    try {

                                        photoFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) +
                                                "/Camera/", mCurrentFileName);
                                    } catch (Exception ex) {
                                        // Error occurred while creating the File

                                    }
                                    // Continue with call
                                    if (photoFile != null) {

                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            picUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() +
                                                    ".provider", photoFile);
                                        } else {
                                            picUri = Uri.fromFile(photoFile);
                                        }

                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);

                                        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                                    }
                                    //No button clicked
                                    break;
                            }
                        }
                    };

                    // Dismissing the dialog without a button leaves uploadAsTaken null and starts
                    // no camera.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Would you like to upload photos as they are taken?").setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();
                }

            } else {
                Toast.makeText(this, "You must enable photo permissions to use this feature.", Toast.LENGTH_SHORT).show();
            }
        } catch (IllegalArgumentException ex) {
            Toast.makeText(this, "You must enable photo permissions to use this feature.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {


                // When uploadAsTaken is null, decoding, upload and the button change are all
                // skipped.
                if (uploadAsTaken != null) {

                    try {

                        if (bitmap != null) bitmap.recycle();
                        bitmap = null;

                        // Read only the image bounds first to pick a sample size
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decoding with inJustDecodeBounds fills outWidth and outHeight without
                        // allocating pixels.
                        options.inJustDecodeBounds = true;
                        FileInputStream fis = new FileInputStream(photoFile);

                        BitmapFactory.decodeStream(fis, null, options);
                        fis.close();

                        int scale = 1;
                        // scale is the power of two that brings the longer side to 800 or below:
                        // for 4000 px, 800/4000 = 0.2, log(0.2)/log(0.5) ≈ 2.32, ceil gives 3,
                        // scale 8, about 500 px. A 1000 px side gives ceil(0.32) = 1, scale 2, 500
                        // px; sides of 800 or less keep scale 1.
                        if (options.outHeight > 800 || options.outWidth > 800) {
                            scale = (int) Math.pow(2, (int) Math.ceil(Math.log(800 /
                                    (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
                        }

                        BitmapFactory.Options options2 = new BitmapFactory.Options();
                        options2.inJustDecodeBounds = false;
                        options2.inSampleSize = scale;
                        bitmap = BitmapFactory.decodeFile(photoFile.toString(), options2);
                        ExifInterface exif = new ExifInterface(photoFile.toString());
                        // EXIF orientations 3, 6 and 8 mean the picture must turn 180, 90 and 270
                        // degrees clockwise; any other value leaves it as decoded.
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
                        Matrix matrix = new Matrix();
                        Boolean rotate = true;
                        if (orientation == 3) matrix.setRotate(180.0f);
                        else if (orientation == 6)
                            matrix.setRotate(90.0f);
                        else if (orientation == 8)
                            matrix.setRotate(270.0f);
                        else rotate = false;

                        // If the rotated copy cannot be allocated, the unrotated bitmap is kept
                        // and processing goes on.
                        try {
                            if (rotate)
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                        } catch (OutOfMemoryError e) {

                            e.printStackTrace();
                        }

                        // uploadPhoto throws on a failed connection or a non-200 reply, which
                        // jumps to the catch below: the toast shows the error, datestamping and
                        // the button change are skipped, but the photo is still saved to the
                        // gallery.
                        if (uploadAsTaken) {

                        // Block handles conversion of bitmap to multipart form
                        uploadPhoto(bitmap, mCurrentFileName);

                            // We do this at this point so that we don't even consider datestamping
                            // the pictures if something goes wrong with the call prior.
                            dateStampPics();

                        }

                        Button completeButton = (Button) findViewById(R.id.buttonComplete);

                        // Raises a dimmed complete button to full alpha and enables it, since
                        // onMarkComplete treats alpha above 0.9 as ready.
                        if (completeButton.getAlpha() <= 0.9) {
                            completeButton.setAlpha(1.00f);
                            completeButton.setEnabled(true);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(this, ex.toString(), Toast.LENGTH_SHORT).show();
                    }
                }

                // if we lack the bitmap or the photo file, alert user
                if (bitmap == null || photoFile == null) {

                    Toast.makeText(this, "Unable to save photo.", Toast.LENGTH_SHORT).show();

                } else { // we have the necessary bitmap and pic information to save the photo
                    // to the phone's photo library.
                    MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, photoFile.toString(), "Vendor " +
                            woID + System.currentTimeMillis());
                    // Tell the media center about the new file so that it shows up immediately.
                    MediaScannerConnection.scanFile(this, new String[]{photoFile.toString()}, new String[]{"image/jpeg"}, null);
                    bitmap.recycle();
                    // we have no more use of the bitmap/pic at this point.
                }

                // Calling photosPermission again reopens the camera with the same choice, so
                // photos can be taken back to back.
                photosPermission();
            }
        }
    }

    // Posts the bitmap as a JPEG to the upload handler, which files it by the order before the first '-' of its name.
    // The camera (onActivityResult), PhotoChooser and SignatureFragment upload through it.
    public void uploadPhoto(Bitmap bitmap, String fileName) throws IOException {

        // Opens a fresh connection on each call; the fields keep only the latest one.
        connection = (HttpURLConnection) new URL(urlServer).openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Connection", "Keep-Alive");
        // The boundary in this header must match the one written before each part below.
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);
        outputStream = new DataOutputStream(connection.getOutputStream());
        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
        // Fields go in this order: file name, position 0, newFileRequest True, finalFileRequest
        // True, then the file part; each is a header line, a blank line, then its value.
        outputStream.writeBytes("Content-Disposition: form-data; name=\"0_RadUAG_fileName\"" + lineEnd + lineEnd);
        outputStream.writeBytes(fileName + lineEnd);
        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
        outputStream.writeBytes("Content-Disposition: form-data; name=\"0_RadUAG_position\"" + lineEnd + lineEnd);
        outputStream.writeBytes("0" + lineEnd);
        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
        outputStream.writeBytes("Content-Disposition: form-data; name=\"0_RadUAG_newFileRequest\"" + lineEnd + lineEnd);
        outputStream.writeBytes("True" + lineEnd);
        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
        outputStream.writeBytes("Content-Disposition: form-data; name=\"0_RadUAG_finalFileRequest\"" + lineEnd + lineEnd);
        outputStream.writeBytes("True" + lineEnd);
        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
        outputStream.writeBytes("Content-Disposition: form-data; name=\"file0\"; filename=\"0\"\r\nContent-Type: application/octet-stream\r\n\r\n");
        // The bitmap is JPEG-encoded at quality 90 straight into the body, so the server gets the
        // downsampled, rotated image rather than the camera's file.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, this.outputStream);
        outputStream.writeBytes(lineEnd);
        // The boundary with trailing hyphens closes the multipart body.
        outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

        // getResponseCode completes the request and blocks the calling thread until the server
        // replies.
        int responseCode = connection.getResponseCode();
        String responseMessage = connection.getResponseMessage();

        outputStream.flush();
        outputStream.close();

        // a rejected upload is no upload: its callers then don't datestamp the photos
        if (responseCode != HttpURLConnection.HTTP_OK) {
            // A 500 reply, for example, throws "Upload failed: 500" followed by the server's
            // reason phrase.
            throw new IOException("Upload failed: " + responseCode + " " + responseMessage);
        }
    }

    /**
     * Uses the woID field as it stands, which onAddComments sets from preferences before reaching
     * here through addComments. Also resets uploadAsTaken, so a photo round after reloading
     * comments asks again.
     */
    public void getWOComments() throws IOException {

        uploadAsTaken = null;
        LinkedHashMap<String, String> parameter = new LinkedHashMap<>();
        parameter.put("iWorkOrderID", woID);

        String webresponse = WebRequestHandler.ReturnStringFromService("GetCommentsByWorkOrderID", parameter);
        // an empty response means the comments could not be retrieved
        if (webresponse.length() > 0) {

            TextView commentsText = (TextView) findViewById(R.id.commentTxt);
            // The reply is shown as it comes, so any layout of the comments is the service's.
            commentsText.setText(webresponse);

        } else {

            MessageClass.postToastMessage(getApplicationContext(), "Unable to retrieve comments.");
        }
    }

    /**
     * Same find-or-create pattern as the other navigation handlers, here for PhotoChooser.
     */
    public void onUploadPhotos(View v) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(PhotoChooser_Tag);

        if (fragment == null) {
            fragment = PhotoChooser.newInstance(1);
            // Add this transaction to the back stack
            fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        }
        else {
            fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        }
    }


    public void onMapProperty(View v)  {

        // store the user's key/value pairs in MYPREFERENCES (MyPrefs)
        SharedPreferences sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        // With no propAddr key, the address from an earlier call is used.
        if (sharedpreferences.contains("propAddr"))
            propAddress = sharedpreferences.getString("propAddr", "");

        // Try Google Maps navigation first, then any app that can view the location
        Uri locUri = Uri.parse("google.navigation:q=" + Uri.encode(propAddress) + "&mode=d");
        Intent intent = new Intent(Intent.ACTION_VIEW, locUri);
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

        try
        {
            startActivity(intent);
        }
        catch(ActivityNotFoundException ex)
        {
            try
            {
                // The fallback drops the class name, so any app registered for the same navigation
                // URI can open it.
                Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, locUri);
                startActivity(unrestrictedIntent);
            } catch(ActivityNotFoundException innerEx) {

                Toast.makeText(this, "Please install a maps application", Toast.LENGTH_LONG).show();

            }
        }
    }

    public void onInspectionForm(View v)  {

        // Offline taps do nothing and show no message; online, a new WebFragmentInspect is built
        // each time.
        if (isOnline()) {

            final FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = WebFragmentInspect.newInstance(1);

            fragmentManager.beginTransaction().addToBackStack(null).replace(R.id.container, fragment).commit();
        }
    }


    /**
     * The same woID fills iWorkOrderID and iGldWoNum, and iCrewID is sent as the fixed 9999.
     */
    public void addComments(String woID, String new_comment) throws IOException {

        LinkedHashMap<String, String> parameter = new LinkedHashMap<>();
        parameter.put("iWorkOrderID", woID);
        parameter.put("iGldWoNum", woID);
        parameter.put("iCrewID", "9999");
        parameter.put("sComment", new_comment);


        String webresponse = WebRequestHandler.ReturnStringFromService("InsertComment", parameter);
        // Success needs the exact reply "true"; the box is cleared before the comments are
        // reloaded, and getWOComments then resets uploadAsTaken.
        if (webresponse.equals("true")) {
            // successfully added
            // Clear out the comment box
            EditText newcommentbox = (EditText) findViewById(R.id.editTextComments);
            newcommentbox.setText("");

            MessageClass.postToastMessage(getApplicationContext(),"Comment added successfully.");
            // re-display the comments
            getWOComments();

        } else {
            // Comments could not be added.
            MessageClass.postToastMessage(getApplicationContext(), "Unable to add comment.");
        }
    }

    /**
     * dateStampPics runs first, even when the order is already complete or the save fails. A
     * non-empty compDate preference skips the service call and shows the same success toast.
     */
    public void markComplete(final String woID) {

        SharedPreferences sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        String compDate = "";

        dateStampPics();

        if (sharedpreferences.contains("compDate")) compDate = sharedpreferences.getString("compDate", "");

        if (compDate.equals("")) {

            LinkedHashMap<String, String> parameter = new LinkedHashMap<>();
            parameter.put("WorkOrderID", woID);
            String webresponse = WebRequestHandler.ReturnStringFromService("SaveSingleWorkOrderComplete", parameter);

            if (webresponse.equals("true")) {

                MessageClass.postToastMessage(getApplicationContext(), "Work Order Complete.");

            } else {
                MessageClass.postToastMessage(getApplicationContext(), "Could not mark order complete.");
            }

        } else {
            MessageClass.postToastMessage(getApplicationContext(), "Work Order Complete.");
        }
    }


    /**
     * Overwrites the woID field from preferences when the key exists, so later readers of the
     * field see this order.
     */
    public void dateStampPics() {

        final SharedPreferences sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        if (sharedpreferences.contains("woID"))
            woID = sharedpreferences.getString("woID", "");

        LinkedHashMap<String, String> parameter = new LinkedHashMap<>();
        parameter.put("iGldWoNum", woID);
        final String webresponse = WebRequestHandler.ReturnStringFromService("DateStampByGldWoNum", parameter);
        // Only an empty reply counts as failure; any non-empty reply passes without a message.
        if (webresponse.length() == 0) {
            // we could not successfully call the service. notify the user.
            MessageClass.postToastMessage(getApplicationContext(), "Unable to datestamp photos.");
        }

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
