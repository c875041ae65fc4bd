/*
 * Opens the system image picker when the fragment is first created. When the result comes back,
 * each chosen image is decoded and handed to MainActivity.uploadPhoto under a name built from the
 * stored woID and the current time. MainActivity.dateStampPics is then called once. The fragment
 * pops itself off the back stack after any result. The host must be MainActivity, and "woID" must
 * already be in the preferences.
 */
package com.melrivan.asonsvendorportal;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Upload Photos: the user picks photos on the phone with the system's picker; each is uploaded
// under the work order as the camera's photos are, then the order's photos are date-stamped.
public class PhotoChooser extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String MyPREFERENCES = "MyPrefs";
    /**
     * Matched in onActivityResult, so results from other requests only trigger the back-stack pop.
     */
    private static final int PICK_PHOTOS_REQUEST_CODE = 200;

    public static PhotoChooser newInstance(int sectionNumber) {
        PhotoChooser fragment = new PhotoChooser();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation. After a recreation, the result from the picker that is
        // already open still reaches this fragment, so the picker is not opened a second time.
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, PICK_PHOTOS_REQUEST_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_PHOTOS_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            // This cast fails unless the host activity is MainActivity.
            MainActivity activity = (MainActivity) getActivity();
            SharedPreferences sharedpreferences = activity.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
            String woNum = sharedpreferences.getString("woID", "");
            ClipData clipData = data.getClipData();
            // Multiple picks arrive as ClipData. A single pick may come only as getData(), which
            // is counted as one item.
            int count = clipData != null ? clipData.getItemCount() : 1;
            try {
                for (int i = 0; i < count; i++) {
                    InputStream photo = activity.getContentResolver().openInputStream(
                            clipData != null ? clipData.getItemAt(i).getUri() : data.getData());
                    Bitmap bitmap = BitmapFactory.decodeStream(photo);
                    photo.close();
                    // The stamp is precise only to the second, so photos handled in the same
                    // second get the same stamp. The index i keeps their names apart: woID 123 and
                    // two photos give 123-<stamp>_0.jpg and 123-<stamp>_1.jpg.
                    String timeStamp = new SimpleDateFormat("MMddyyyy_hhmmss", Locale.US).format(new Date());
                    activity.uploadPhoto(bitmap, woNum + "-" + timeStamp + "_" + i + ".jpg");
                }
                // Reached only after every photo has gone through uploadPhoto without an
                // IOException.
                activity.dateStampPics();
            } catch (IOException ex) {
                ex.printStackTrace();
                Toast.makeText(activity, ex.toString(), Toast.LENGTH_SHORT).show();
            }
        }
        // Runs on every result, cancel included, so closing the picker always returns to the
        // previous screen.
        getFragmentManager().popBackStack();
    }

    public interface OnFragmentInteractionListener {
    }
}
