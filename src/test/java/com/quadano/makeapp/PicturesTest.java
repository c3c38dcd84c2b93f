/*
 * Tests the picture and file methods that a page calls through prompt and ask. Each test starts
 * the activity that the method asked for and plays its result back into the holder with
 * receiveResult. It then checks the answer, which arrives as Base64 that fromBase64 turns back
 * into a bitmap. Pictures are plain blue JPEGs from jpeg, so assertSize can tell from width and
 * height alone whether a picture was scaled or turned. PictureCamera replaces Robolectric's camera
 * with one that hands over a 300x600 picture, and HeldCamera with one that fails to open.
 */
package com.quadano.makeapp;

import static com.quadano.makeapp.TestApp.ask;
import static com.quadano.makeapp.TestApp.prompt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadano.hubphysicalscience.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Pictures and files: takeapicture, timesnap (CustomCamera), uploadfile, zoomimage. */
public class PicturesTest extends TestApp {
    /**
     * Gives the folders that the tests write into and check: imgPath for camera and picked
     * pictures, parPath for the apps, and tempPath for saved files.
     */
    final MyUtils paths = new MyUtils();

    /**
     * JPEG keeps width and height exactly, so only the size of these pictures matters to the
     * tests; the colour and quality 90 have no bearing on them.
     */
    static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Compares one "WxH" string so that a failure shows both sides at once, for example expected
     * 200x100 but was 100x200 when a turn was missed.
     */
    static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /**
     * Base64.DEFAULT also accepts line breaks in the answer; an answer that is not an image gives
     * a null bitmap, and assertSize then throws.
     */
    static Bitmap fromBase64(String data) {
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Robolectric's camera hands over no picture: this one takes a 300x600 (portrait) picture. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The shutter and raw callbacks are never called here, and the camera argument is
            // null.
            jpeg.onPictureTaken(jpeg(300, 600), null);
        }
    }

    /** A camera that another app holds. */
    @Implements(Camera.class)
    public static class HeldCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // Every open() fails as it does while another app holds the camera, so CustomCamera
            // gets no camera.
            throw new RuntimeException("held");
        }
    }

    @Test
    public void takeapictureAnswersTheCamerasPicture() throws Exception {
        // The prompt is held open: its answer is set only once the camera's result comes back.
        JsPromptResult prompt = prompt(form, "{method:'takeapicture'}");
        IntentForResult camera = shadowOf(holder).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // receiveResult below matches the result to the request by this intent and code 103.
        assertEquals(103, camera.requestCode);
        // The camera app is told to write its picture to the EXTRA_OUTPUT Uri, and that file must
        // lie in imgPath.
        File picture = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(new File(paths.imgPath), picture.getParentFile());
        // Plays the camera app's part by writing a 40x20 picture where the intent asked for it,
        // before any result arrives.
        Files.write(picture.toPath(), jpeg(40, 20));
        assertNull(prompt.getStringResult());

        // After RESULT_OK the answer is that file's picture, still 40x20.
        shadowOf(holder).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertSize(40, 20, fromBase64(prompt.getStringResult()));
    }

    @Test
    @Config(shadows = PictureCamera.class)
    public void timesnapCountsDownTakesThePictureAndAnswersIt() {
        // Registers a camera with id 0 in the shadow before CustomCamera starts.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Timer 2 gives a two-second countdown, Rotation 90 turns the picture, and CustomSize 200
        // bounds its size.
        JsPromptResult prompt = prompt(form, "{method:'timesnap', Timer:'2', Rotation:'90', CustomSize:'200'}");
        IntentForResult snap = shadowOf(holder).getNextStartedActivityForResult();
        // Robolectric does not start the asked-for activity on its own, so CustomCamera is built
        // from the intent that the prompt started.
        CustomCamera camera = Robolectric.buildActivity(CustomCamera.class, snap.intent).setup().get();
        SurfaceView preview = (SurfaceView) ((ViewGroup) camera.findViewById(R.id.camPreview)).getChildAt(0);
        // The fake preview surface reports a size only when told to; the counter is read after
        // this 640x480 change.
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
        // Runs what is already posted, with no time passing: the counter shows 1.
        shadowOf(Looper.getMainLooper()).idle();
        TextView counter = (TextView) camera.findViewById(R.id.tvcounter);
        assertEquals("1", counter.getText().toString());
        // One second of looper time moves the counter from 1 to 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2", counter.getText().toString());
        assertFalse(camera.isFinishing());
        // After the Timer's two seconds the picture is taken and the activity finishes with
        // RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // 300x600 fitted into 200 is 100x200, then turned by 90 degrees
        assertSize(200, 100, BitmapFactory.decodeFile(snap.intent.getStringExtra("outputFile")));

        // The holder gets the same intent back; its outputFile extra names the picture that the
        // prompt answers.
        shadowOf(holder).receiveResult(snap.intent, Activity.RESULT_OK, null);
        assertSize(200, 100, fromBase64(prompt.getStringResult()));
    }

    @Test
    @Config(shadows = PictureCamera.class)
    public void timesnapGoesOnWhenTheUserComesBackDuringTheCountdown() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Rotation 0 and an empty CustomSize; only the ending of the snap is checked here.
        prompt(form, "{method:'timesnap', Timer:'2', Rotation:'0', CustomSize:''}");
        CustomCamera camera = Robolectric.buildActivity(CustomCamera.class,
                shadowOf(holder).getNextStartedActivityForResult().intent).setup().get();
        SurfaceView preview = (SurfaceView) ((ViewGroup) camera.findViewById(R.id.camPreview)).getChildAt(0);
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
        ((SurfaceHolder.Callback) preview).surfaceDestroyed(preview.getHolder());
        // Destroying the surface is what leaving the app does; five seconds, more than the
        // 2-second timer, pass without a finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(camera.isFinishing());

        ((SurfaceHolder.Callback) preview).surfaceCreated(preview.getHolder());
        // Coming back creates and sizes the surface again, and the countdown then goes on to a
        // RESULT_OK finish.
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
    }

    @Test
    @Config(shadows = HeldCamera.class)
    public void timesnapWithoutACameraEndsAndAnswersNothing() {
        // No camera info is added, and HeldCamera makes open() fail.
        JsPromptResult prompt = prompt(form, "{method:'timesnap', Timer:'2'}");
        IntentForResult snap = shadowOf(holder).getNextStartedActivityForResult();
        // CustomCamera is already finishing by the end of setup when no camera can be opened.
        assertTrue(Robolectric.buildActivity(CustomCamera.class, snap.intent).setup().get().isFinishing());
        shadowOf(holder).receiveResult(snap.intent, Activity.RESULT_CANCELED, null);
        // A cancelled result answers the empty string, not null.
        assertEquals("", prompt.getStringResult());
    }

    @Test
    public void uploadfileAnswersAPickedImageTurnedUprightAndAPickedFile() throws Exception {
        // A 40x20 picture whose EXIF orientation says it must be turned 90 degrees to stand
        // upright.
        File picture = new File(paths.imgPath + "picked.jpg");
        Files.write(picture.toPath(), jpeg(40, 20));
        ExifInterface exif = new ExifInterface(picture.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // requestCode 102 picks an image with ACTION_PICK.
        JsPromptResult prompt = prompt(form, "{method:'uploadfile', requestCode:102}");
        IntentForResult pick = shadowOf(holder).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(holder).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // 20x40 shows that the EXIF turn was applied, swapping width and height.
        assertSize(20, 40, fromBase64(prompt.getStringResult()));

        File document = new File(paths.parPath + "notes.txt");
        Files.write(document.toPath(), "hello".getBytes());
        // requestCode 104 picks any file with ACTION_GET_CONTENT; its bytes come back in Base64
        // unchanged.
        prompt = prompt(form, "{method:'uploadfile', requestCode:104}");
        pick = shadowOf(holder).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(holder).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        assertEquals("hello", new String(Base64.decode(prompt.getStringResult(), Base64.DEFAULT)));
    }

    @Test
    public void uploadfileSavesDataIntoDownloadOnly() throws Exception {
        // Made first so that the folder to save into exists.
        new File(paths.tempPath).mkdirs();
        String data = Base64.encodeToString("saved".getBytes(), Base64.NO_WRAP);
        // requestCode 105 picks nothing: it saves the Base64 data under filename in tempPath and
        // answers ok.
        assertEquals("ok", ask(form, "{method:'uploadfile', requestCode:105, filename:'a.txt', data:'" + data + "'}"));
        assertEquals("saved", new String(Files.readAllBytes(new File(paths.tempPath + "a.txt").toPath())));

        // A filename that climbs out with ../ must not leave a file beside the apps in parPath;
        // the answer itself is not checked.
        ask(form, "{method:'uploadfile', requestCode:105, filename:'../MakeApp/b.txt', data:'" + data + "'}");
        assertFalse(new File(paths.parPath + "b.txt").exists());
    }

    @Test
    public void zoomimageShowsTheImageItWasGiven() {
        // The value is a data URL whose image is the Base64 part after the comma.
        ask(form, "{method:'zoomimage', value:'data:image/jpeg;base64," + Base64.encodeToString(jpeg(40, 20), Base64.NO_WRAP) + "'}");
        // ImgActivity is built by hand from the intent that zoomimage started.
        ImgActivity zoom = Robolectric.buildActivity(ImgActivity.class, shadowOf(holder).getNextStartedActivity()).setup().get();
        // The image view is the first child of the content frame.
        ImageView image = (ImageView) ((ViewGroup) zoom.findViewById(android.R.id.content)).getChildAt(0);
        assertSize(40, 20, ((BitmapDrawable) image.getDrawable()).getBitmap());
    }
}
