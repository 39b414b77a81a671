/*
 * Lets the user write a text, attach up to four photos from the camera or gallery, and send both
 * with the last known location through Service.sendMessageCS. The photo list ends with an
 * add-photo placeholder while fewer than four photos are attached; tapping the placeholder asks
 * for the camera permission and opens a picker, and tapping a photo offers to delete it. Picked
 * images are scaled to 600 pixels wide and saved as JPEG files in the "cs" storage folder;
 * onActivityResult inserts them and checkCountPhotos keeps the list within bounds. Sending zips
 * the saved files on a background task, and success closes the screen when the reply's error_code
 * is 0. onDestroy deletes the whole folder, archive included.
 */
package ru.selbedex.mid.ui.call;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.github.florent37.runtimepermission.PermissionResult;
import com.github.florent37.runtimepermission.RuntimePermission;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.R;
import ru.selbedex.mid.adapter.PhotoAdapter;
import ru.selbedex.mid.db.model.Photo;
import ru.selbedex.mid.extentions.ExpandableHeightGridView;
import ru.selbedex.mid.helper.EditTextHelper;
import ru.selbedex.mid.helper.ToastHelper;
import ru.selbedex.mid.helper.ZipArchiveHelper;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.ui.BaseActivity;
import ru.selbedex.mid.utils.Utility;

/**
 * Screen for sending a text message with attached photos.
 */

public class CallCSActivity extends CallBaseActivity implements View.OnClickListener {

    /**
     * Cleared by onClick before dispatch; onOneClick sets it again through reset() in both the
     * valid-text and the empty-text branch of the send button.
     */
    private boolean clickable = true;
    /**
     * Grid items in display order; the last one is the placeholder (isDefault) unless four photos
     * are attached, and it can never be deleted, so the list is never empty.
     */
    private ArrayList<Photo> photos;
    private PhotoAdapter adapter;

    /**
     * Called when activity created
     *
     * @param savedInstanceState - saved state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_call_cs);

        super.onCreate(savedInstanceState);
        setData();
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(R.string.cs_q_send_info);


        Button btnSendSMS = findViewById(R.id.btnSendSMS);
        btnSendSMS.setOnClickListener(this);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ExpandableHeightGridView gridview = findViewById(R.id.photoGrid);
        photos = new ArrayList<>();
        // A fresh screen shows a single add-photo cell.
        photos.add(new Photo(true));
        adapter = new PhotoAdapter(CallCSActivity.this, photos);
        gridview.setAdapter(adapter);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        float density = getResources().getDisplayMetrics().density;
        // Column count is the screen width in density-independent pixels divided by 100,
        // truncated; e.g. 1080 px at density 3 gives 360 dp and 3 columns.
        gridview.setNumColumns((int)((dm.widthPixels / density) / 100));

        gridview.setExpanded(true);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                // The placeholder opens the picker once the camera permission is granted; any
                // other cell is a saved photo and is offered for deletion.
                if (photos.get(position).isDefault()) {

                    RuntimePermission.askPermission(CallCSActivity.this)
                            .request(Manifest.permission.CAMERA)
                            .onAccepted((PermissionResult result) -> {
                                openImageIntent();
                            })
                            .onDenied((PermissionResult result) -> {
                                ToastHelper.showToast(getString(R.string.permission_camera), Toast.LENGTH_LONG);
                            })
                            .onForeverDenied((PermissionResult result) -> {
                                ToastHelper.showToast(getString(R.string.permission_camera_settings), Toast.LENGTH_LONG);

                                // When the permission can no longer be requested in a dialog, the
                                // app settings screen is opened so it can be granted there.
                                Utility.showAppSettings(CallCSActivity.this);
                            })
                            .ask();
                } else {
                    new AlertDialog.Builder(CallCSActivity.this)
                            .setTitle(R.string.deleting)
                            .setMessage(R.string.q_delete)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // position is the index captured when the cell was tapped; the
                                    // placeholder never reaches this branch, so only photos are
                                    // removed.
                                    photos.remove(position);
                                    adapter.notifyDataSetChanged();
                                    // Re-adds the placeholder if the list now ends with a photo;
                                    // e.g. deleting one of four photos leaves three and appends
                                    // the add cell.
                                    checkCountPhotos();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Once a country code is set, every later start sets mIsFromBackground.
        if (currentCountryCode != null) {
            mIsFromBackground = true;
        }
    }

    /**
     * Notifies of any geolocation updates
     *
     * @param location - new coordinates
     */
    @Override
    protected void updateInfo(Location location) {
        // Only stored here; the send task reads it, and a null value there sends zero coordinates.
        this.location = location;
    }

    /**
     * Caps the list at four photos. Reaching five items means a photo was just inserted before the
     * placeholder, so the last item, the placeholder, is dropped; e.g. three photos, the
     * placeholder and a new photo make five items and leave four photos with no add cell.
     * Otherwise a placeholder is appended when the list ends with a photo. Callers must change the
     * list first and call this afterwards.
     */
    public void checkCountPhotos() {
        if (photos.size() >= 5) {
            photos.remove(photos.size() - 1);
            adapter.notifyDataSetChanged();
        } else if (!photos.get(photos.size() - 1).isDefault()) {
            photos.add(photos.size(), new Photo(true));
        }
    }

    @Override
    public final void onClick(View v) {
        // While the flag is false further clicks are dropped; reset() re-enables them.
        if (clickable) {
            clickable = false;
            onOneClick(v);
        }
    }

    public void reset() {
        clickable = true;
    }

    public void onOneClick(View view) {
        if (view.getId() == R.id.btnSendSMS) {
            final EditText editText = findViewById(R.id.editText);
            final Editable editable = editText.getText();
            // Empty or missing text marks the field with an error and sends nothing.
            if (editable != null && !TextUtils.isEmpty(editable.toString())) {

                progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.uploaded));
                // The guard is released as soon as the task is started, not when the upload ends.
                reset();
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        // The array is sized to the whole list, so the placeholder's slot stays
                        // null; e.g. two photos and the placeholder give [p0, p1, null].
                        String path[] = new String[photos.size()];
                        for (int i = 0; i < photos.size(); i++) {
                            // the "add photo" placeholder has no file
                            if (!photos.get(i).isDefault()) {
                                path[i] = photos.get(i).getStoragePath();
                            }
                        }
                        String outPath = null;

                        final String fileZipPath = BaseActivity.getStoragePath(getApplicationContext(), "cs");
                        File file = new File(fileZipPath, "csArchive.zip");
                        // An archive from an earlier send is removed before the new one is written
                        // to the same path.
                        if (file.exists()) {
                            file.delete();
                        }

                        //Save zip arhive
                        ZipArchiveHelper zipArchiveHelper = new ZipArchiveHelper(path, fileZipPath + "csArchive.zip");
                        zipArchiveHelper.compressZip();

                        Service service = Service.getInstance(getApplicationContext());

                        String comment = editable.toString();

                        // With only the placeholder in the list, outPath stays null and no archive
                        // path is passed to the service.
                        if (photos != null && photos.size() > 1) {
                            outPath = (fileZipPath + "csArchive.zip");
                        }

                        // Without a location fix, zero coordinates and zero accuracy are sent.
                        if (location != null) {
                            service.sendMessageCS(location.getLatitude(), location.getLongitude(), comment,
                                    (int) location.getAccuracy(), outPath, CallCSActivity.this);
                        } else {
                            service.sendMessageCS(0.0, 0.0, comment, 0, outPath, CallCSActivity.this);
                        }

                        return null;
                    }
                }.execute();
            } else {
                EditTextHelper.setErrorForm(this, editText, getResources().getString(R.string.notEmpty));
                reset();
            }
        }
    }

    /**
     * Delete directory
     *
     * @param path - destination path
     * @return result of deleting
     */
    public static boolean deleteDirectory(File path) {
        // Deletes children depth-first, then the directory itself. If listFiles returns null the
        // method returns true and leaves path in place; for a path that does not exist the result
        // is path.delete(), which is false.
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files == null) {
                return true;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        return (path.delete());
    }

    @Override
    protected int getSosMessageId() {
        return 0;
    }

    /**
     * Called on a successful server response
     *
     * @param object - server response
     * @throws JSONException - throws JSON error
     */
    @Override
    public void success(Object object) throws JSONException {
        // A reply that arrives after the screen started finishing is ignored.
        if (!isFinishing()) {
            dismissBaseProgressDialog();

            // The reply is a JSON string; a missing error_code or error_name throws JSONException
            // to the caller.
            JSONObject jsonObject = new JSONObject((String) object);

            int error = jsonObject.getInt("error_code");

            // error_code 0 means the message was accepted; OK closes the screen, and onDestroy
            // then removes the photos and the archive.
            if (error == 0) {
                (new AlertDialog.Builder(CallCSActivity.this))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setTitle(R.string.successfully)
                        .setMessage(R.string.cs_sent)
                        .show();
            } else {
                String errorText = jsonObject.getString("error_name");
                initAlertDialog(errorText);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Every saved photo and the archive live in this folder, so they last only as long as this
        // screen.
        final String storagePath = BaseActivity.getStoragePath(getApplicationContext(), "cs");
        File file = new File(storagePath);
        deleteDirectory(file);

        super.onDestroy();
    }

    private void openImageIntent() {
        // One explicit capture intent per camera activity is offered next to the gallery picker,
        // so a single chooser lists both; request code 1 is what onActivityResult handles.
        final List<Intent> cameraIntents = new ArrayList<>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for(ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);

            cameraIntents.add(intent);
        }
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        final Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.choose_app));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        startActivityForResult(chooserIntent, 1);
    }

    private Bitmap getResizedBitmap(Bitmap bm, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        // Height keeps the aspect ratio; e.g. 1200x800 scaled to 600 wide gives 600 / 1200 * 800 =
        // 400.
        float newHeight = ((float) newWidth) / width * height;

        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, newWidth, (int) newHeight, false);

        // the source itself is returned when no scaling is needed
        if (resizedBitmap != bm) {
            // The source is recycled once a new bitmap exists, so callers must not use bm
            // afterwards.
            bm.recycle();
        }
        return resizedBitmap;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes change nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) { //PICK IMAGE
                Bitmap bitmap = null;
                if (data == null) {
                    Toast.makeText(this, R.string.unable_to_load_image, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Without a URI the result carries only a bitmap under the "data" extra.
                if (data.getData() == null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        bitmap = (Bitmap) extras.get("data");
                    } else {
                        Toast.makeText(this, R.string.unable_to_load_image, Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    if ("file".equals(data.getData().getScheme())) {
                        // A file that is no image decodes to null, which the save below reports.
                        bitmap = BitmapFactory.decodeFile(data.getData().getPath());
                    } else {
                        Uri selectedImage = data.getData();
                        try {
                            // Other schemes are read through the content resolver; an IOException
                            // leaves bitmap null.
                            bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (bitmap != null) {
                    // Every saved image is 600 px wide; smaller ones are scaled up.
                    bitmap = getResizedBitmap(bitmap, 600);
                }

                String storagePath = "";
                String name = "";

                try {
                    // The file is named after the time, so a new photo never replaces a kept one.
                    name = System.currentTimeMillis() + ".jpg";
                    storagePath = BaseActivity.getStoragePath(getApplicationContext(), "cs");
                    File file = new File(storagePath, name);
                    if (file.exists()) {
                        file.delete();
                    }
                    FileOutputStream out = new FileOutputStream(file);
                    // JPEG at quality 100 into the "cs" folder, whose path the grid item keeps for
                    // zipping.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                    out.flush();
                    out.close();
                } catch (Exception e) {
                    // a photo that could not be loaded or saved is not listed
                    Toast.makeText(this, R.string.unable_to_load_image, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Inserted before the last item, which is the placeholder, since only tapping it
                // opens the picker; e.g. [p0, +] becomes [p0, p1, +].
                photos.add(photos.size() - 1, new Photo(bitmap, storagePath + name, false));

                adapter.notifyDataSetChanged();
                checkCountPhotos();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing the menu and returning true leaves this screen with no menu items.
        menu.clear();
        return true;
    }
}
