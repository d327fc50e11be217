/*
 * Lets the user pick an image from the camera or from a content picker, uploads it as a multipart
 * POST, and reports the outcome to a FileChooserHost. chooseSource stores the upload and redirect
 * URIs and shows a two-item dialog. The choice launches one of two activity-result launchers that
 * onCreate registered, and their callbacks start the upload task. The upload builds its request
 * through RequestHelper, is queued with runTask, and posts its outcome to a Handler, where the
 * host's progress dialog and redirect are handled. onCreate must run before chooseSource, and
 * configure must supply the server configuration, or upload logs and returns without sending.
 */
package app.evlevio.delegate;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import app.android.RequestHelper;
import app.android.SingleThreadWorker;

import app.config.AppConfig;

import androidx.activity.result.contract.ActivityResultContracts;

import app.io.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebFileChooser extends SingleThreadWorker {


    private static final String TAG = WebFileChooser.class.getName();


    /**
     * Key of the nested bundle holding the three pending URIs; onSaveInstanceState writes it and
     * onCreate reads it.
     */
    private static final String STATE_KEY =
            WebFileChooser.class.getName() + ".state";

    /**
     * Registry keys for the two launchers; a fixed key lets a result delivered after the host is
     * recreated reach the callback registered again under the same key.
     */
    private static final String TAKE_PICTURE_KEY =
            WebFileChooser.class.getName() + "-takePicture";
    private static final String GET_CONTENT_KEY =
            WebFileChooser.class.getName() + "-getContent";

    /**
     * Set only by configure; upload refuses to run while it is null.
     */
    private AppConfig serverConfiguration;

    private ActivityResultLauncher takePictureLauncher;
    private ActivityResultLauncher getContentLauncher;
    private Context context;
    private FileChooserHost host;

    /**
     * Pending request state between chooseSource and the launcher callback, kept across recreation
     * through the saved state bundle.
     */
    private Uri uploadUri;
    private Uri redirectUri;
    private Uri cameraImageUri;


    /**
     * The progress dialog is shown before the task is queued. The upload itself runs through
     * runTask, not on the caller's thread.
     */
    private void startUploadTask(final Uri uploadUri, final Uri redirectUri,
                                 final Uri imageFileUri,
                                 final Handler postbackHandler) {
        // Shown on the calling thread before queuing; the success, failure or done callbacks
        // posted by the upload hide it again.
        if (host != null) {
            host.showProgressDialog();
        }

        runTask(new Runnable() {
            @Override
            public void run() {
                upload(uploadUri, imageFileUri, redirectUri, postbackHandler);
            }
        });
    }


    private void postResult(final HttpURLConnection connection,
                            final Uri redirectUri,
                            final Handler postbackHandler) throws IOException {
        // The response code is read here; the outcome is handled on the handler's thread.
        Runnable runnable;
        // Only 200 and 201 count as success; any other code, redirects included, is a failure that
        // just hides the progress dialog.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK || connection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
            runnable = () -> onUploadSuccess(redirectUri);
        } else {
            runnable = () -> onUploadFailure();
        }
        postbackHandler.post(runnable);
    }

    private void onUploadSuccess(Uri redirectUri) {
        if (host != null) {
            host.hideProgressDialog();
            host.handleUri(redirectUri);
        }
    }

    private void onUploadFailure() {
        if (host != null) {
            host.hideProgressDialog();
        }
    }


    private void onCameraResult(Boolean success) {
        // success is the camera's report that it wrote the image, and all three URIs must still be
        // set, which after recreation relies on the state restored in onCreate; the new Handler is
        // bound to the looper of the thread delivering the result.
        if (success && uploadUri != null && redirectUri != null && cameraImageUri != null) {
            startUploadTask(uploadUri, redirectUri, cameraImageUri,
                    new Handler());
        }
    }

    private void onContentResult(Uri data) {
        // data is null when the picker is cancelled, so nothing is uploaded.
        if (uploadUri != null && redirectUri != null && data != null) {
            startUploadTask(uploadUri, redirectUri, data, new Handler());
        }
    }


    private void onSourceChosen(final Context context,
                                DialogInterface dialog, int sourceIndex) {
        // Indexes follow the dialog's item order: 0 is the camera entry, 1 the gallery entry, and
        // any other index is ignored.
        if (sourceIndex == 0) {
            // Camera
            try {
                // The URI is stored before launching so onCameraResult, and saved state after
                // recreation, know where the camera writes the picture; if the file cannot be
                // created the error is only logged and no camera starts.
                cameraImageUri = createTempImageUri(context);
                takePictureLauncher.launch(cameraImageUri);
            } catch (IOException e) {
                Log.e(TAG, "Could not create temp camera image file", e);
            }

        } else if (sourceIndex == 1) {
            // Gallery / Media Store
            getContentLauncher.launch("image/*");
        }
    }


    /**
     * Creates an empty, uniquely named .jpg in the app's external pictures directory and exposes
     * it as a content URI through FileProvider, so the camera app can write into it.
     */
    private static Uri createTempImageUri(Context context) throws IOException {
        // Create an image file name
        final File imagePath =
                File.createTempFile("image", /* prefix */
                        ".jpg",         /* suffix */
                        context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)   /* directory */
                );

        final String authority = "com.example.app.fileprovider";
        return FileProvider.getUriForFile(context, authority, imagePath);
    }


    private void writeMultipartBody(final Uri imageFileUri,
                                    final HttpURLConnection connection)
            throws IOException {
        // Output and the POST method must be set before the output stream is opened below.
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");


        String boundary = "----------------------873509832745092837450982345lkjsahfLKHLKJhfsdxx";
        connection.addRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + boundary);

        // The whole body is buffered first so that a fixed content length can be sent.
        ByteArrayOutputStream bufferBytes = new ByteArrayOutputStream();
        PrintWriter buffer = new PrintWriter(bufferBytes);

        // Only content URIs are accepted because the bytes are read through the ContentResolver;
        // the camera's FileProvider URI is one.
        if (!TextUtils.equals(imageFileUri.getScheme(), ContentResolver.SCHEME_CONTENT)) {
            throw new IllegalArgumentException("imageFileUri needs to be a content URI");
        }

        InputStream in = context.getContentResolver().openInputStream(imageFileUri);
        if (in == null) {
            throw new IllegalArgumentException("imageFileUri needs to be a valid content URI");
        }

        OutputStream out = null;

        try {
            buffer.print(String.format("--%s\r\n",
                    boundary));
            buffer.print("Content-Disposition: form-data; name=\"file\"; " +
                    "filename=\"image.jpg\"\r\n");
            buffer.print("Content-Type: image/jpeg\r\n");
            buffer.print("Content-Transfer-Encoding: binary\r\n\r\n");

            // The PrintWriter keeps text in its own buffer, so it is flushed before the raw image
            // bytes are copied into bufferBytes; without this the part headers would land after
            // the image.
            buffer.flush();

            StreamUtils.copy(in, bufferBytes);

            bufferBytes.flush();

            // Ends the image data with CRLF, then writes the closing boundary with its trailing
            // dashes.
            buffer.print("\r\n");

            buffer.print(String.format("--%s--\r\n", boundary));
            buffer.flush();

            // The fixed length must be set before getOutputStream and equals the whole buffered
            // body: headers, image bytes and closing lines.
            connection.setFixedLengthStreamingMode(bufferBytes.size());
            out = connection.getOutputStream();
            out.write(bufferBytes.toByteArray());
        } finally {
            // All three are closed even when copying or writing throws; out may still be null
            // here.
            StreamUtils.closeWriter(buffer);
            StreamUtils.closeInput(in);
            StreamUtils.closeOutput(out);
        }
    }

    private void onUploadDone() {
        if (null != host) {
            host.hideProgressDialog();
        }
    }

    private void upload(final Uri uploadUri,
                        final Uri imageFileUri, final Uri redirectUri,
                        final Handler postbackHandler) {
        HttpURLConnection connection = null;
        try {
            // These early returns still reach the finally block, so the progress dialog is hidden.
            if (null == context) {
                Log.e(TAG, "Context is null");
                return;
            }
            if (null == serverConfiguration) {
                Log.e(TAG, "ServerConfiguration is null");
                return;
            }

            // RequestHelper opens the connection and hands it to the lambda, which writes the
            // multipart body before postResult reads the response.
            connection = RequestHelper.openConnection(context, serverConfiguration,
                    null, new URL(uploadUri.toString()),
                    opened -> writeMultipartBody(imageFileUri, opened));

            postResult(connection, redirectUri, postbackHandler);
        } catch (IOException e) {
            // Errors are only logged; the finally block still disconnects and hides the progress
            // dialog.
            Log.e(TAG, "Could not upload image", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }

            postbackHandler.post(() -> onUploadDone());
        }
    }

    public void chooseSource(final Context context, final Uri uploadUri, final Uri redirectUri) {
        this.uploadUri = uploadUri;
        this.redirectUri = redirectUri;
        // Clearing the camera URI keeps a file from an earlier choice from being uploaded for this
        // request.
        cameraImageUri = null;

        new AlertDialog.Builder(context)
                .setTitle("Quelle wählen")
                .setItems(new String[]{"Kamera", "Galerie"}, (dialog, which) -> onSourceChosen(
                        context, dialog, which))
                .show();


    }

    @Override
    public void stop() {
    }

    public void onCreate(Context context, Bundle savedInstanceState, FileChooserHost host) {
        this.context = context;
        this.host = host;
        // Restores the pending URIs so a launcher result arriving after the host was recreated can
        // still start the upload.
        if (savedInstanceState != null) {
            Bundle state = savedInstanceState.getBundle(STATE_KEY);
            if (state != null) {
                uploadUri = state.getParcelable("upload_uri");
                redirectUri = state.getParcelable("redirect_uri");
                cameraImageUri = state.getParcelable("camera_image_uri");
            }
        }
        // Launchers are registered once; a second onCreate without onDestroy keeps the existing
        // registrations.
        if (takePictureLauncher == null) {
            takePictureLauncher = host.getActivityResultRegistry().register(TAKE_PICTURE_KEY,
                    new ActivityResultContracts.TakePicture(), result -> onCameraResult(result));
        }
        if (getContentLauncher == null) {
            getContentLauncher = host.getActivityResultRegistry().register(GET_CONTENT_KEY,
                    new ActivityResultContracts.GetContent(), result -> onContentResult(result));
        }
    }

    public void onDestroy() {
        // After this, host and context are null, so late callbacks skip the host calls and upload
        // returns early.
        takePictureLauncher.unregister();
        takePictureLauncher = null;
        getContentLauncher.unregister();
        getContentLauncher = null;

        host = null;
        context = null;
    }

    public void onSaveInstanceState(Bundle outState) {
        Bundle state = new Bundle();
        // Keys must match those read in onCreate; URIs not yet set are stored as null.
        state.putParcelable("upload_uri", uploadUri);
        state.putParcelable("redirect_uri", redirectUri);
        state.putParcelable("camera_image_uri", cameraImageUri);
        outState.putBundle(STATE_KEY, state);
    }

    /**
     * Supplies the serverConfiguration that upload needs, and also replaces the context and host
     * set in onCreate.
     */
    public void configure(Context context, AppConfig serverConfiguration, FileChooserHost host) {
        this.context = context;
        this.host = host;
        this.serverConfiguration = serverConfiguration;
    }
}
