/*
 * Shows a dialog with one or two buttons, whose positive button runs a named action: opening the
 * app's store listing, or recording a work-order status. To record a status it first checks
 * location permission and then asks LocationClass for a location. In the callback it reads the
 * work-order and crew IDs from the "MyPrefs" preferences and sends them, with the status and
 * coordinates, to the SaveWorkOrderStatus service. The result is shown to the user as a toast.
 */
package com.melrivan.asonsvendorportal;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import java.util.LinkedHashMap;

class AlertCreator {
    /**
     * Name of the preferences file that holds crewID and woID; CommentsFragment uses the same name
     * for the values it stores.
     */
    public static final String MyPREFERENCES = "MyPrefs" ;

    /**
     * leftEvent picks the action for the positive button labelled leftClick, and an unrecognised
     * leftEvent leaves that button only closing the dialog. A null or empty rightClick gives a
     * dialog with one button.
     */
    void alertView(final Context context, String message, String title, String leftClick, String rightClick, final String leftEvent) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        if (rightClick == null || rightClick.equals("")) {
            //just shows the positive button
            dialog.setTitle(title).setIcon(R.drawable.ic_launcher).setMessage(message).setPositiveButton(leftClick, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i) {
                    {
                        // Each mark event sends a fixed status ID: markEnRoute sends "6",
                        // markArrived sends "7" and markDeparted sends "8".
                        switch (leftEvent) {
                            case "openAppStore":
                                openAppStore(context);
                                break;
                            case "markEnRoute":
                                addStatus(context, "6");
                                break;
                            case "markArrived":
                                addStatus(context, "7");
                                break;
                            case "markDeparted":
                                addStatus(context, "8");
                                break;
                        }
                    }
                }
            }).show();
        }
        else
        {
            // The negative button's listener is empty, so pressing it only closes the dialog; the
            // positive listener below runs the same event switch as the one-button branch.
            dialog.setTitle(title).setIcon(R.drawable.ic_launcher).setMessage(message).setNegativeButton(rightClick, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i) {
                    //do nothing
                }
            }).setPositiveButton(leftClick, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i) {
                    switch (leftEvent) {
                        case "openAppStore":
                            openAppStore(context);
                            break;
                        case "markEnRoute":
                            addStatus(context, "6");
                            break;
                        case "markArrived":
                            addStatus(context, "7");
                            break;
                        case "markDeparted":
                            addStatus(context, "8");
                            break;
                    }
                }
            }).show();
        }
    }

    private void openAppStore(Context context)
    {
        // The market: URI opens the installed store app; if starting it throws, for example
        // because no app handles that scheme, the same listing opens as a web page instead.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (Exception e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    private void addStatus(final Context context, final String statusID)
    {
        getBestLocation(context, statusID);
    }

    private void getBestLocation(final Context context, final String statusID) {
        final int requestPermissionsCode = 50;
        // Goes ahead if either fine or coarse location is granted; if both are missing it only
        // requests fine location, so no status is sent on this press.
        if (ActivityCompat.checkSelfPermission(context, (Manifest.permission.ACCESS_FINE_LOCATION)) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, (Manifest.permission.ACCESS_COARSE_LOCATION)) !=
                        PackageManager.PERMISSION_GRANTED) {
            //ask the user for location permission
            ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, requestPermissionsCode);
        }
        else
        {
            LocationClass.requestSingleUpdate(context, new LocationClass.LocationCallback() {
                        @Override
                        public void onNewLocationAvailable(LocationClass.GPSCoordinates location) {

                            SharedPreferences sharedpreferences = context.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
                            // A status is sent only when the location is non-null and both IDs are
                            // stored; a missing ID shows the same "Unable to get location" toast
                            // as a missing location.
                            if (location != null && sharedpreferences.contains("crewID") && sharedpreferences.contains("woID")) {
                                String woNum = sharedpreferences.getString("woID", "");
                                String crewID = sharedpreferences.getString("crewID", "");
                                LinkedHashMap<String,String> parameters = new LinkedHashMap<>();
                                parameters.put("WorkOrderID", woNum);
                                parameters.put("StatusID", statusID);
                                // Coordinates go out as one "latitude,longitude" string, for
                                // example "40.1,-75.2".
                                parameters.put("GEOLocation", location.latitude + "," + location.longitude);
                                parameters.put("SourceID", "4");
                                parameters.put("CrewID", crewID);
                                String webresponse = WebRequestHandler.ReturnStringFromService("SaveWorkOrderStatus", parameters);
                                // Only the exact reply "true" counts as success; any other reply,
                                // including an empty one, shows the failure toast.
                                if (webresponse.equals("true")) {
                                    MessageClass.postToastMessage(context, "Status added successfully.");
                                }
                                else
                                {
                                    MessageClass.postToastMessage(context, "Unable to add status.");
                                }
                            }
                            else
                            {
                                MessageClass.postToastMessage(context,"Unable to get location at this time.");
                            }
                        }
                    }
            );
        }
    }
}
