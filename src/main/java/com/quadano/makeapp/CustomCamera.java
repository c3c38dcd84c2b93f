/*
 * Opens a camera, preferring a front-facing one, and shows its preview. It counts down with a beep
 * each second, takes one picture and writes it as a JPEG to the path in the "outputFile" extra.
 * Callers may also pass "shotDelay" in seconds, "Rotation" in degrees applied to the saved image,
 * and "CustomSize" as the maximum edge in pixels. The countdown starts in surfaceChanged once the
 * preview runs; timerUpdateTask then calls takePicture with CamPreview as the callback.
 * onPictureTaken releases the camera, transforms the bitmap, saves it and finishes with RESULT_OK.
 * The camera is released whenever the preview surface is destroyed and reopened when it is created
 * again.
 */
package com.quadano.makeapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadano.hubphysicalscience.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera activity that counts down, takes a picture and saves it to the requested file.
 */
public class CustomCamera extends Activity {

    CamPreview campreview;
    /**
     * Degrees the saved picture is rotated by, taken from the "Rotation" extra.
     */
    int post_rotate=0;
    /**
     * Maximum width or height of the saved picture, as a decimal string; a blank value keeps the
     * camera's size.
     */
    String customSize="";
    RelativeLayout preview;
    String outputFile = null;
    /**
     * Countdown length in seconds; the picture is taken on the tick after the count passes this
     * value.
     */
    Integer shotdelay = null;
    Handler timerUpdateHandler;



    private Camera camera = null;
    /**
     * Index of the open camera; it is -1 after release, and surfaceCreated resets it to 0 before
     * reopening.
     */
    private int cameraID;



    boolean timelapseRunning = false;
    /**
     * Seconds counted so far by timerUpdateTask; nothing shown resets it, so the count resumes
     * where it stopped.
     */
    int currentTime=0;


    private final int PREVIEW_MAX_WIDTH  = 640;
    private final int PICTURE_MAX_WIDTH  = 1280;

    float scale;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.preview_layout);

        Bundle extras = getIntent().getExtras();




        scale = getResources().getDisplayMetrics().density;



        // Without extras, the picture goes to MakeApp/images/camtest.jpg on external storage after
        // a 2-second count.
        if (extras == null) {
            outputFile = Environment.getExternalStorageDirectory() + "/MakeApp/images/camtest.jpg";
            shotdelay = 2;
        } else {
            outputFile = extras.get("outputFile").toString();
            shotdelay = extras.getInt("shotDelay");
            post_rotate=extras.getInt("Rotation");
            customSize = extras.getString("CustomSize");

        }



        // If no camera can be opened, the activity closes before any view is built.
        boolean opened = setCameraInstance();
        if (!opened) {
            finish();
            return;
        }

        int previewWidth = camera.getParameters().getPreviewSize().width;


        // Create our Preview view and set it as the content of our activity.
        campreview = new CamPreview(this);
        preview = (RelativeLayout) findViewById(R.id.camPreview);

        // Sizes the preview container to the camera's current preview width in pixels.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) preview.getLayoutParams();

        params.width = previewWidth;

        preview.setLayoutParams(params);


        preview.addView(campreview);


    }








    /**
     * Tries each front-facing camera in index order and keeps the first that opens. If none opens,
     * it falls back to the default camera and records id 0. Returns false only when that also
     * fails.
     */
    private boolean setCameraInstance() {

        if (cameraID >= 0) {

            // Search for the front facing camera
            Camera.CameraInfo info = new Camera.CameraInfo();

            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {

                    try {
                        camera = Camera.open(i);
                        cameraID = i;
                        break;
                    } catch (RuntimeException e) {
                    }
                }
            }

        } else {
            try {
                camera = Camera.open(cameraID);
            } catch (RuntimeException e) {
            }

        }
        // Open default camera if no other camera could be opened
        if (camera == null) {
            try {
                camera = Camera.open();
                cameraID = 0;
            } catch (RuntimeException e) {
                // No cameras at all
                return false;
            }
        }
        return true;
    }


    /**
     * Maps the display rotation to degrees and sets the preview orientation from the camera's
     * mounting angle; back-facing cameras always get 0.
     */
    private void updateCameraDisplayOrientation() {


        int degrees = 0;
        int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        Camera.CameraInfo info =
                new Camera.CameraInfo();
        Camera.getCameraInfo(cameraID, info);

        int result;

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front camera mounted at 270 on an unrotated display gives (360 - 270 %
            // 360) % 360 = 90. The outer modulo keeps the result within 0..359.
            result = (360 - (info.orientation - degrees) % 360) % 360;  // compensate the mirror
        } else {  // back-facing
            result = 0;
        }
        camera.setDisplayOrientation(result);



    }


    /**
     * Stops the preview, detaches the frame callback, frees the camera and cancels any pending
     * countdown tick. A second call does nothing, because camera is then null.
     */
    private void releaseCameraInstance() {
        if (camera != null) {
            // Call stopPreview() to stop updating the preview surface.

            try {
                camera.stopPreview();
            } catch (Exception e) {
            }

            camera.setPreviewCallback(null);

            // Important: Call release() to release the camera for use by other
            // applications.
            camera.release();
            camera = null;
            cameraID = -1;
            // Cancels the queued tick so that no countdown run reaches takePicture after the
            // camera is gone.
            if (timerUpdateHandler != null) timerUpdateHandler.removeCallbacks(timerUpdateTask);
            timerUpdateHandler = null;

        }
    }

    // You must call this function when leaving your activity
    private synchronized void stopCameraPreview() {

        // onPictureTaken calls this before and after saving; the second call finds the camera
        // already released.
        timelapseRunning = false;

            releaseCameraInstance();

    }







    /**
     * Surface that shows the camera preview and receives the finished JPEG in onPictureTaken.
     */
    private class CamPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PictureCallback {
        private SurfaceHolder surfaceHolder;
        private byte                     previewBuffer[];







        public CamPreview(Context context) {
            super(context);

            // Install a SurfaceHolder.Callback so we get notified
            // when the surface is created.
            surfaceHolder = this.getHolder();
            surfaceHolder.addCallback(this);
        }

        /**
         * Scales bm down so its longer edge equals newSize, keeping the aspect ratio; a bitmap
         * within newSize on both edges is returned as is. Example: 4000x2000 with newSize 1000
         * gives a ratio of 2, so 1000x500. A 2000x4000 bitmap gives a ratio of 0.5, so 500x1000.
         */
        public Bitmap getResizedBitmap(Bitmap bm, int newSize) {
            int width = bm.getWidth();
            int height = bm.getHeight();

            int newWidth = 0;
            int newHeight = 0;

            if (width>newSize||height>newSize) {


                float aspectRatio = ((float) width / (float) height);

                // A square image, with a ratio of exactly 1, takes the else branch, so both edges
                // become newSize.
                if (aspectRatio > 1) {
                    newWidth = newSize;
                    newHeight = (int) (newSize / aspectRatio);
                } else {
                    newHeight = newSize;
                    newWidth = (int) (newSize * aspectRatio);
                }


                Bitmap resizedBitmap = Bitmap.createScaledBitmap(
                        bm, newWidth, newHeight, true);

                return resizedBitmap;
            }
            else
                return bm;
        }


        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            // The camera is released before the data is decoded, which also cancels any countdown
            // tick during saving.
            CustomCamera.this.stopCameraPreview();

            Bitmap bmp  = BitmapFactory.decodeByteArray(data, 0, data.length);
            Bitmap scaled = bmp;



            Matrix matrix = new Matrix();
            // The rotation is applied after the optional resize, so CustomSize bounds the edges
            // before they are turned.
            matrix.postRotate(post_rotate);

            // A non-blank CustomSize must parse as an integer; a blank one skips resizing.
            if (customSize.trim().length()>0){
             scaled = getResizedBitmap(bmp,Integer.valueOf(customSize));
            }

            Log.w("message", "message rotate:" + post_rotate);

                Bitmap rotated = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(),
                        matrix, false);





            FileOutputStream fos = null;
            try {



                // Drops a "file:" prefix so a file URI string can be used as a path.
                String gotPath = outputFile.replace("file:","");

                fos = new FileOutputStream(gotPath);
                // Written as JPEG at quality 90, whatever the output file's extension.
                rotated.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();


                CustomCamera.this.setResult(RESULT_OK);
                CustomCamera.this.stopCameraPreview();
                CustomCamera.this.finish();

            } catch (IOException e) {
                e.printStackTrace();
                CustomCamera.this.finish();
            }


        }

        /**
         * call back after Preview creations
         * @param holder
         * @param format
         * @param width
         * @param height
         */
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            // Does nothing when no camera could be reopened.
            if (camera == null) return;
            setupCamera(height, width);

            // Now that the size is known, set up the camera parameters and begin
            // the preview.
            try {
                camera.setPreviewDisplay(holder);
                updateCameraDisplayOrientation();
                camera.startPreview();




                // Each surface change restarts the ticks from currentTime's present value, after
                // removing any tick already queued.
                timelapseRunning = true;
                if (timerUpdateHandler != null) timerUpdateHandler.removeCallbacks(timerUpdateTask);
                timerUpdateHandler = new Handler();
                timerUpdateHandler.post(timerUpdateTask);
            } catch (Exception e) {
            }

            int pictureWidth = camera.getParameters().getPictureSize().width;
            int pictureLength = camera.getParameters().getPictureSize().height;

            Log.w("message","camera message:" + pictureWidth + ":" + pictureLength);

        }


        /**
         * Asks for NV21 preview frames and JPEG pictures, then installs the buffered preview
         * callback.
         */
        private void setupCamera(int width, int height) {


            Log.w("message", "rotate: s");


            if (camera == null) {
                return;
            }

            Camera.Parameters parameters = camera.getParameters();


            parameters.setPreviewFormat(ImageFormat.NV21);
            parameters.setPictureFormat(ImageFormat.JPEG);
            camera.setParameters(parameters);


            try {
                setCameraCallback();
            } catch (IOException e) {

            }

        }


        /**
         * Queues previewBuffer with the camera and re-queues it after each frame, so every frame
         * is delivered into the same buffer.
         */
        private void setCameraCallback() throws IOException {
                camera.addCallbackBuffer(this.previewBuffer);
                camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        camera.addCallbackBuffer(previewBuffer);
                    }
                });
        }



        /**
         * Reopens a camera when the surface comes back after surfaceDestroyed released it, and
         * closes the activity if none opens.
         */
        public void surfaceCreated(SurfaceHolder holder) {
            // back from a pause: the camera was released when the surface went
            if (camera == null) {
                cameraID = 0;
                if (!setCameraInstance()) CustomCamera.this.finish();
            }


        }


        /**
         * Releases the camera whenever the preview surface goes away, for example when the
         * activity is paused.
         */
        public void surfaceDestroyed(SurfaceHolder holder) {



            // Surface will be destroyed when we return, so stop the preview.
            // Because the CameraDevice object is not a shared resource, it's very
            // important to release it when the activity is paused.
            CustomCamera.this.releaseCameraInstance();





        }

    }

    /**
     * One countdown tick per second on the handler's thread. Each run beeps, and while currentTime
     * <= shotdelay it increments, shows the new count and schedules the next run. Example with
     * shotdelay 2: the runs show 1, 2 and 3, and the fourth run, with currentTime 3 = shotdelay +
     * 1, takes the picture. That makes four beeps over about three seconds.
     */
    private Runnable timerUpdateTask = new Runnable() {

        public void run() {
            // A new ToneGenerator is built on every tick to play a 200 ms prompt tone.
            ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            toneG.startTone(ToneGenerator.TONE_PROP_PROMPT, 200);
            TextView tv = (TextView) findViewById(R.id.tvcounter);
            if (currentTime<=shotdelay) {
                currentTime++;
                timerUpdateHandler.postDelayed(timerUpdateTask, 1000);



                tv.setText(String.valueOf(currentTime));

            }

            else if (currentTime==shotdelay+1){
                Camera.ShutterCallback shutter = new Camera.ShutterCallback() {

                    @Override
                    public void onShutter() {


                    }
                };


                // No raw callback is passed, so only the JPEG reaches campreview.onPictureTaken;
                // no further tick is scheduled, so the countdown ends here.
                camera.takePicture(shutter, null,campreview);
                timelapseRunning = false;

            }

        }
    };




}
