/*
 * Robolectric tests for the new-record screen, started with an empty intent as the visit history's
 * add button starts it. The screen's pickers for diagnosis and hospital are not run: each started
 * intent is taken from the shadow and answered with receiveResult, using the result code and
 * extras those pickers return. The album and camera tests do run the photo screens from the
 * captured intents and feed their real results back. A saved record is checked through the
 * server's stored rows, and refused input through the latest toast.
 */
package com.landatro.mobilemrb.medical;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.medical.ui.NewMedicineActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** A new record with a photo, as the visit history's add button starts it (no extras). */
@RunWith(RobolectricTestRunner.class)
public class NewRecordJobTest {

    /**
     * Returns the rows of a server table whose field key equals value, in the table's order. A row
     * without the field gives null from getString and never matches. value must not be null, since
     * equals is called on it.
     */
    private static List<JSONObject> rows(StandInServer server, String table, String key, String value) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : server.state().rows(table)) if (value.equals(o.getString(key))) out.add(o);
        return out;
    }

    /**
     * getChildAt counts the grid's laid-out children, so position works only while every tile is
     * on screen.
     */
    private static android.widget.ImageView tileImage(GridView grid, int position) {
        return (android.widget.ImageView) grid.getChildAt(position).findViewById(R.id.iv_doc);
    }

    @Test
    public void newRecordWithPhotoIsCreated() throws Exception {
        // Signing in gives the record its patient id, checked later as P1.
        StandInServer server = TestEnv.server();
        TestEnv.signIn();
        // A small file in the cache directory acts as the picked photo; only its path goes into
        // the result.
        File photo = new File(MainApplication.getContext().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        }
        // An empty intent means no existing visit and no experience flag.
        NewMedicineActivity activity = Robolectric.buildActivity(NewMedicineActivity.class, new Intent()).setup().get();
        ((TextView) activity.findViewById(R.id.et_in_hospital_date)).setText("2024-06-18");
        // Clicking the diagnosis row starts the picker; its intent is answered with 4151 and
        // resultList, as DiagnoseResultActivity returns them.
        activity.findViewById(R.id.rl_diagonse_result).performClick();
        Intent diagnose = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(diagnose, 4151,
                new Intent().putStringArrayListExtra("resultList", new ArrayList<>(Arrays.asList("高血压"))));
        // -1 is RESULT_OK, answered with the number and name that ChooseHospitalActivity returns.
        activity.findViewById(R.id.hospital_layout).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), -1,
                new Intent().putExtra("hospitalNo", "400686313").putExtra("hospitalName", "示例第一医院"));
        // Storage permissions are granted before the add tile is tapped, so the source popup
        // opens.
        shadowOf((android.app.Application) MainApplication.getContext()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GridView photos = (GridView) activity.findViewById(R.id.gv_preview_result);
        // With no photos, tile 0 is the add tile.
        photos.getAdapter().getView(0, null, photos).performClick();
        // The latest popup window is the source choice, and tv_photo picks the album.
        shadowOf((android.app.Application) MainApplication.getContext()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.tv_photo).performClick();
        // The album request is answered with 4102 and the photo path in "photos".
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 4102,
                new Intent().putStringArrayListExtra("photos", new ArrayList<>(Arrays.asList(photo.getAbsolutePath()))));
        // Two tiles: the one photo plus the add tile.
        assertEquals(2, photos.getAdapter().getCount());
        // once the photo's tile has loaded, the add tile still shows its own image
        TestEnv.waitUntil(() -> {
            // The image request is held in the view's tag, and the wait ends when it completes or
            // fails.
            com.bumptech.glide.request.Request load = (com.bumptech.glide.request.Request) tileImage(photos, 0).getTag();
            return load != null && (load.isComplete() || load.isFailed());
        });
        // A short pause, then the main looper runs, so image work posted after the load has landed
        // before the add tile is read.
        Thread.sleep(300);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.graphics.drawable.Drawable add = tileImage(photos, 1).getDrawable();
        // A missing drawable maps to 0, so the assertion fails with a value instead of a null
        // pointer.
        assertEquals(R.drawable.add_doc, add == null ? 0 : shadowOf(add).getCreatedFromResId());

        // Saving uploads in the background, so the test waits until the screen finishes.
        activity.findViewById(R.id.title_btn_right).performClick();
        TestEnv.waitUntil(activity::isFinishing);
        assertEquals(8195, shadowOf(activity).getResultCode());
        // Takes the last row whose diagnosis matches as the visit just saved.
        List<JSONObject> created = rows(server, "visits", "diagnosis", "高血压");
        JSONObject visit = created.get(created.size() - 1);
        assertEquals("P1", visit.getString("pid"));
        assertEquals("示例第一医院", visit.getString("hospitalName"));
        // The date-only text is stored with a midnight time appended.
        assertEquals("2024-06-18 00:00:00", visit.getString("startDateTime"));
        // Exactly one document is linked to the new visit: the one photo.
        assertEquals(1, rows(server, "docs", "visitId", visit.getString("visitId")).size());
    }

    /** The new record's own checks, a wrong input each; experience mode saves nothing. */
    @Test
    public void newRecordChecksRefuseWrongInput() {
        // The visit count is taken before anything is saved, for the experience check at the end.
        StandInServer server = TestEnv.server();
        TestEnv.signIn();
        int visits = server.state().rows("visits").size();
        NewMedicineActivity activity = Robolectric.buildActivity(NewMedicineActivity.class, new Intent()).setup().get();
        TextView date = (TextView) activity.findViewById(R.id.et_in_hospital_date);
        // Nothing filled in: the required-field tip comes first.
        activity.findViewById(R.id.title_btn_right).performClick();
        assertEquals(activity.getString(R.string.tip_must_input_empty), ShadowToast.getTextOfLatestToast());
        // A day that does not exist in that month is refused with the visit-date tip.
        date.setText("2024-02-30");
        activity.findViewById(R.id.title_btn_right).performClick();
        assertEquals(activity.getString(R.string.tip_visit_date_error), ShadowToast.getTextOfLatestToast());
        date.setText("2024-06-18");
        activity.findViewById(R.id.title_btn_right).performClick();
        // With a valid date, the missing diagnosis is the next thing refused.
        assertEquals(activity.getString(R.string.diagnosis_input_empty), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.rl_diagonse_result).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 4151,
                new Intent().putStringArrayListExtra("resultList", new ArrayList<>(Arrays.asList("肺炎"))));
        ((EditText) activity.findViewById(R.id.et_visit_doctor)).setText("Dr.9");
        // This doctor name is refused with the name tip.
        activity.findViewById(R.id.title_btn_right).performClick();
        assertEquals(activity.getString(R.string.tip_doctor_name_error), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.et_visit_doctor)).setText("");
        ((RadioButton) activity.findViewById(R.id.rb_in_hospital)).setChecked(true);
        ((TextView) activity.findViewById(R.id.et_outhospital_date)).setText("2024-06-01");
        // As an in-hospital visit, a discharge date earlier than the admission date is refused.
        activity.findViewById(R.id.title_btn_right).performClick();
        assertEquals(activity.getString(R.string.tip_date_error), ShadowToast.getTextOfLatestToast());
        // Each refusal only shows a toast, so the screen stays open.
        assertFalse(activity.isFinishing());

        // With experience_flag set, saving shows experience_str instead of saving.
        NewMedicineActivity experience = Robolectric.buildActivity(NewMedicineActivity.class,
                new Intent().putExtra("experience_flag", true)).setup().get();
        experience.findViewById(R.id.title_btn_right).performClick();
        assertEquals(experience.getString(R.string.experience_str), ShadowToast.getTextOfLatestToast());
        TestEnv.waitUntil(() -> true);
        // The visit table must still hold exactly the rows counted before the save attempts.
        assertEquals(visits, server.state().rows("visits").size());
    }

    /**
     * Builds the screen, grants only the given permissions and taps the add tile. The caller then
     * picks album or camera from the latest popup window.
     */
    private static NewMedicineActivity openPhotoChoice(String... permissions) {
        NewMedicineActivity activity = Robolectric.buildActivity(NewMedicineActivity.class, new Intent()).setup().get();
        shadowOf((android.app.Application) MainApplication.getContext()).grantPermissions(permissions);
        GridView photos = (GridView) activity.findViewById(R.id.gv_preview_result);
        photos.getAdapter().getView(0, null, photos).performClick();
        return activity;
    }

    /** A picture saved in the device's image store under the given folder. */
    private static File image(String folder, String name) throws Exception {
        // Inserts an image row with a display name, PNG type and relative folder. It then reads
        // the DATA column to learn the path the store assigned and writes an 8 by 8 PNG there, so
        // the album screens find a decodable file in that folder.
        android.content.ContentValues row = new android.content.ContentValues();
        row.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, name);
        row.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png");
        row.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, folder);
        android.content.ContentResolver resolver = MainApplication.getContext().getContentResolver();
        android.net.Uri uri = resolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        File file;
        // The query is assumed to return the inserted row; moveToFirst is not checked.
        try (android.database.Cursor c = resolver.query(uri, new String[]{android.provider.MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            file = new File(c.getString(0));
        }
        // The store gives a path but creates no file, so the folder is created before writing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The albums: the camera folder is shown first, the folder list switches to another, the pick reaches the record. */
    @Test
    public void photosPickedFromTheAlbumsReachTheNewRecord() throws Exception {
        // One image in the camera folder and one in the screenshots folder.
        File camera = image("DCIM/Camera", "c.png");
        File shot = image("Pictures/Screenshots", "s.png");
        // Only write permission is granted for the album path.
        NewMedicineActivity activity = openPhotoChoice(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((android.app.Application) MainApplication.getContext()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.tv_photo).performClick();
        // The captured intent starts the real album screen, and the same intent later carries its
        // result back.
        Intent album = shadowOf(activity).getNextStartedActivityForResult().intent;
        com.landatro.mobilemrb.others.ui.PhotosActivity photos = Robolectric.buildActivity(
                com.landatro.mobilemrb.others.ui.PhotosActivity.class, album).setup().get();
        GridView grid = (GridView) photos.findViewById(R.id.gv_photos);
        // One image in the grid shows that only the camera folder is open at first.
        assertEquals(1, grid.getAdapter().getCount());

        // The left title opens the folder list, which is run from its own captured intent.
        photos.findViewById(R.id.title_tv_left).performClick();
        Intent list = shadowOf(photos).getNextStartedActivityForResult().intent;
        com.landatro.mobilemrb.medical.ui.PhotosListActivity folders = Robolectric.buildActivity(
                com.landatro.mobilemrb.medical.ui.PhotosListActivity.class, list).setup().get();
        android.widget.ListView rows = (android.widget.ListView) folders.findViewById(R.id.lv_photos_list);
        // Scans rows by their "filename" entry; if no row matches, getItem runs past the end and
        // throws.
        int screenshots = 0;
        while (!"Screenshots".equals(((java.util.Map<?, ?>) rows.getAdapter().getItem(screenshots)).get("filename"))) screenshots++;
        rows.performItemClick(null, screenshots, screenshots);
        // The folder list's result is fed back to the album screen, which switches to the chosen
        // folder.
        shadowOf(photos).receiveResult(list, shadowOf(folders).getResultCode(), shadowOf(folders).getResultIntent());
        // Tapping cell 0 selects the screenshot.
        grid.getAdapter().getView(0, null, grid).performClick();
        // the cell drawn again (scrolled back, redrawn) still shows its tick
        android.widget.ImageButton box = (android.widget.ImageButton) ((android.view.ViewGroup) grid.getAdapter().getView(0, null, grid)).getChildAt(1);
        assertEquals(R.drawable.checkbox_selected, shadowOf(box.getDrawable()).getCreatedFromResId());
        photos.findViewById(R.id.title_tv_right).performClick();
        // Only the screenshot's path comes back, the one selected image.
        assertEquals(Arrays.asList(shot.getPath()), shadowOf(photos).getResultIntent().getStringArrayListExtra("photos"));

        // The album result reaches the record screen: one photo plus the add tile.
        shadowOf(activity).receiveResult(album, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
        assertEquals(2, ((GridView) activity.findViewById(R.id.gv_preview_result)).getAdapter().getCount());
    }

    /** The camera: its preview opens the camera, each shot becomes a thumbnail that opens itself in the viewer, the shots reach the record. */
    @Test
    public void aPhotoTakenWithTheCameraReachesTheNewRecord() {
        // The package manager must report a camera before the camera choice works.
        shadowOf(MainApplication.getContext().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
        // Only camera permission is granted for this path.
        NewMedicineActivity activity = openPhotoChoice(android.Manifest.permission.CAMERA);
        shadowOf((android.app.Application) MainApplication.getContext()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.tv_camera).performClick();
        // The captured intent starts the real camera screen.
        Intent start = shadowOf(activity).getNextStartedActivityForResult().intent;
        com.landatro.mobilemrb.others.ui.CameraActivity camera = Robolectric.buildActivity(
                com.landatro.mobilemrb.others.ui.CameraActivity.class, start).setup().get();
        android.view.ViewGroup previewLayout = (android.view.ViewGroup) camera.findViewById(R.id.camera_preview_layout);
        com.landatro.mobilemrb.medical.camera.CameraPreview preview =
                (com.landatro.mobilemrb.medical.camera.CameraPreview) previewLayout.getChildAt(0);
        // No real surface exists, so surfaceCreated is called by hand on every registered
        // callback; the camera field is then read by reflection.
        android.view.SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (android.view.SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(holder);
        android.hardware.Camera device = org.robolectric.util.ReflectionHelpers.getField(preview, "camera");
        // Each capture click is followed by a successful autofocus report, taking two shots in
        // all.
        for (int shot = 0; shot < 2; shot++) {
            camera.findViewById(R.id.camera_capture).performClick();
            shadowOf(device).invokeAutoFocusCallback(true, device);
            android.os.SystemClock.sleep(2); // shots are named by the millisecond
        }
        android.view.ViewGroup thumbnails = (android.view.ViewGroup) camera.findViewById(R.id.ll_horiz_preview);
        // One thumbnail per shot.
        assertEquals(2, thumbnails.getChildCount());
        ((com.landatro.mobilemrb.medical.view.DeleteablePhotoView) thumbnails.getChildAt(0)).getScalePreview().performClick();
        // The viewer is built from the intent the thumbnail started, and its title shows the first
        // of two.
        com.landatro.mobilemrb.others.ui.PhotoScanActivity viewer = Robolectric.buildActivity(
                com.landatro.mobilemrb.others.ui.PhotoScanActivity.class, shadowOf(camera).getNextStartedActivity()).setup().get();
        assertEquals("1/2", ((TextView) viewer.findViewById(R.id.title_tv_center)).getText().toString());
        // The OK button ends the camera screen with RESULT_OK.
        camera.findViewById(R.id.camera_ok).performClick();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(camera).getResultCode());

        shadowOf(activity).receiveResult(start, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        // Three tiles: the two shots plus the add tile.
        assertEquals(3, ((GridView) activity.findViewById(R.id.gv_preview_result)).getAdapter().getCount());
    }
}
