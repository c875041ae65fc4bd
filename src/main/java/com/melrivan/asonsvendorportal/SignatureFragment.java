/*
 * Lets a client sign on the screen and sends the signature to the portal as a JPEG. SignatureView
 * collects finger strokes into one Path and redraws it on each touch. The save button paints that
 * view onto a white bitmap and hands it to MainActivity.uploadPhoto, named after the woID kept in
 * the shared preferences. The date stamp and the pop off the back stack follow only when the
 * upload throws no IOException, so a failed upload leaves the drawing on screen for another try.
 */
package com.melrivan.asonsvendorportal;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Signature: the finger draws on SignatureView; the button uploads the drawing as a JPEG under the work order.
public class SignatureFragment extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String MyPREFERENCES = "MyPrefs";

    /**
     * Stores the section number in the argument bundle, where it survives re-creation of the
     * fragment.
     */
    public static SignatureFragment newInstance(int sectionNumber) {
        SignatureFragment fragment = new SignatureFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_signature, container, false);
        final SignatureView signatureView = (SignatureView) rootView.findViewById(R.id.signatureView);
        rootView.findViewById(R.id.buttonSaveSignature).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveSignature(signatureView);
            }
        });
        return rootView;
    }

    void saveSignature(SignatureView signatureView) {
        MainActivity activity = (MainActivity) getActivity();
        // The bitmap takes the view's current size, so the pad must already be laid out when the
        // button is pressed.
        Bitmap bitmap = Bitmap.createBitmap(signatureView.getWidth(), signatureView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB_8888 bitmap is transparent, and JPEG stores no alpha, so painting it white
        // first keeps the black strokes on a white ground.
        canvas.drawColor(Color.WHITE);
        signatureView.draw(canvas);

        // Same "MyPrefs" file into which opening an order writes woID; with no order stored the
        // name starts with "-signature-".
        SharedPreferences sharedpreferences = activity.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        String woNum = sharedpreferences.getString("woID", "");
        // For order 1004 this gives "1004-signature-", then eight date digits, an underscore, six
        // time digits and ".jpg".
        String timeStamp = new SimpleDateFormat("MMddyyyy_hhmmss", Locale.US).format(new Date());
        try {
            activity.uploadPhoto(bitmap, woNum + "-signature-" + timeStamp + ".jpg");
            activity.dateStampPics();
            getFragmentManager().popBackStack();
        } catch (IOException ex) {
            ex.printStackTrace();
            Toast.makeText(activity, ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    // Draws the strokes of the finger
    public static class SignatureView extends View {
        private final Path path = new Path();
        private final Paint paint = new Paint();

        public SignatureView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5f);
            paint.setAntiAlias(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Each ACTION_DOWN starts a new subpath at the finger, and every other action (MOVE,
            // UP, CANCEL) extends it with a straight segment, so a stroke is a chain of short
            // lines. Strokes add up and are never cleared.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else {
                path.lineTo(event.getX(), event.getY());
            }
            invalidate();
            // Returning true claims the gesture; otherwise the view would get the DOWN but none of
            // the MOVE events after it.
            return true;
        }
    }

    public interface OnFragmentInteractionListener {
    }
}
