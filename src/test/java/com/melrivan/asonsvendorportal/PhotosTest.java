/*
 * Covers the three ways photos reach the portal: the camera, the gallery picker and the drawn
 * signature. Camera tests grant the permissions and move external storage into
 * target/phone-storage. They then act as the camera themselves: they write a JPEG to the file
 * MainActivity chose and return RESULT_OK. Each upload is checked on the server by name and
 * content, together with the order's pictures date, the Mark Complete button and the screen shown.
 */
package com.melrivan.asonsvendorportal;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhotosTest extends AppTestBase {

    // What the camera or the gallery leaves on the phone: a small JPEG
    static void writeJpeg(File file) throws IOException {
        // Creates any missing folders, such as DCIM/Camera under the test storage, before writing
        // a blank 1200x900 bitmap at JPEG quality 90.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    static boolean isJpeg(byte[] bytes) {
        // Checks for the JPEG start marker FF D8. Java bytes are signed, so masking with 0xff
        // turns the byte -1 into 255 before the comparison. The array needs at least two bytes.
        return (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
    }

    void openStatusPage(String count, String woNum) {
        logIn();
        openOrder(count, woNum);
        clickText("Status Page");
    }

    // Answers the upload question, then takes one photo with the camera
    File takePhoto(int answer) throws IOException {
        clickText("Take Photos");
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Would you like to upload photos as they are taken?", shadowOf(question).getMessage().toString());
        // BUTTON_POSITIVE uploads each photo as it is taken; BUTTON_NEGATIVE keeps it on the phone
        // only.
        question.getButton(answer).performClick();
        idle();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera gets a content URI for its output, while photoFile holds the matching file
        // path. The pattern fixes the order number, so this helper serves order 1003 only.
        assertEquals("content", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        File photo = activity.photoFile;
        assertTrue(photo.getPath().matches(".*/DCIM/Camera/1003-\\d{8}_\\d{6}\\.jpg"));
        writeJpeg(photo);
        // No data intent is passed, because with EXTRA_OUTPUT the photo is in the file rather than
        // in the result.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        return photo;
    }

    void grantPhotos() {
        // as on a phone, DCIM lies on the external storage that the FileProvider's paths name (one
        // folder for all tests: FileProvider keeps the roots it found)
        Path storage = Paths.get("target", "phone-storage").toAbsolutePath();
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void photoTakenIsUploadedUnderTheOrderAndDateStamped() throws IOException {
        grantPhotos();
        openStatusPage("Due Today (2)", "1003");
        File photo = takePhoto(DialogInterface.BUTTON_POSITIVE);
        assertTrue(isJpeg(portal.uploads("1003").get(photo.getName())));
        assertTrue(portalOrder("1003").getPicsDate().endsWith(WorkOrderScreensTest.day(0)));
        assertTrue(view(R.id.buttonComplete).isEnabled());
        // Alpha 1 means the button is drawn at full strength as well as being enabled.
        assertEquals(1f, view(R.id.buttonComplete).getAlpha(), 0f);
        // After each photo the camera is started again for the next one.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void photoKeptOnThePhoneIsNotUploaded() throws IOException {
        grantPhotos();
        openStatusPage("Due Today (2)", "1003");
        assertTrue(takePhoto(DialogInterface.BUTTON_NEGATIVE).exists());
        assertTrue(portal.uploads("1003").isEmpty());
        assertTrue(view(R.id.buttonComplete).isEnabled());
        // the camera, asked again, saves nothing this time
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // With the file gone, the RESULT_OK that follows finds no photo to keep.
        activity.photoFile.delete();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("Unable to save photo.", toast());
    }

    @Test
    public void cameraRefusedWithoutPermission() {
        openStatusPage("Due Today (2)", "1003");
        clickText("Take Photos");
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Every permission that was asked for is answered as denied.
        activity.onRequestPermissionsResult(254, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Unable to access camera without permission.", toast());
    }

    @Test
    public void pickedPhotosAreUploadedAndClearTheIssue() throws IOException {
        openStatusPage("Issues (1)", "1011");
        clickText("Upload Photos");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Two JPEGs in the app's cache act as the photos chosen in the gallery. They come back
        // together in ClipData, as a picker with EXTRA_ALLOW_MULTIPLE returns them.
        File first = new File(activity.getCacheDir(), "a.jpg"), second = new File(activity.getCacheDir(), "b.jpg");
        writeJpeg(first);
        writeJpeg(second);
        ClipData picked = ClipData.newRawUri("photos", Uri.fromFile(first));
        picked.addItem(new ClipData.Item(Uri.fromFile(second)));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        idle();
        ArrayList<String> names = new ArrayList<>(portal.uploads("1011").keySet());
        assertEquals(2, names.size());
        // Upload names start with the order number and a '-'; the server files each upload under
        // the text before the first '-'.
        assertTrue(names.get(0).startsWith("1011-"));
        assertTrue(portalOrder("1011").getPicsDate().endsWith(WorkOrderScreensTest.day(0)));
        assertTrue(screen() instanceof StatusFragment);
        backToDashboard();
        // Order 1011 was closed with no photos, which the portal counts as an issue. Once it has
        // photos the count drops from 1 to 0, and withText fails unless that exact label is shown.
        withText("Issues (0)");
    }

    @Test
    public void signatureDrawnIsUploadedUnderTheOrder() {
        openStatusPage("Due Today (2)", "1004");
        clickText("Signature");
        View pad = view(R.id.signatureView);
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // One DOWN and one MOVE leave a single line on the pad, so the signature is not blank.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 200, 120, 0));
        String handler = activity.urlServer;
        activity.urlServer = handler.replace("UploadHandler", "Missing"); // the server answers 404
        clickText("Upload Signature");
        // The failed upload keeps the signature pad open. Restoring the address and pressing again
        // uploads the same drawing.
        assertTrue(screen() instanceof SignatureFragment);
        activity.urlServer = handler;
        clickText("Upload Signature");
        Map.Entry<String, byte[]> signature = portal.uploads("1004").entrySet().iterator().next();
        assertTrue(signature.getKey().matches("1004-signature-\\d{8}_\\d{6}\\.jpg"));
        assertTrue(isJpeg(signature.getValue()));
        // A successful upload pops SignatureFragment and returns to the status page.
        assertTrue(screen() instanceof StatusFragment);
    }
}
