/*
 * Checks the QR login path from start to end: the login screen's QR icon must start the scanner
 * for a result, and a frame fed through the camera's preview callback must come back to the login
 * screen as the account text. A back camera is registered before any activity is built. The frame
 * is built from the scanner's own preview size. The test waits for the scanner to finish, then
 * passes its result code and intent back to the login screen.
 */
package com.bratara.MTSafe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The scanner that the login screen starts for a result hands back the text of a QR code seen in a preview frame. */
@RunWith(RobolectricTestRunner.class)
public class MipcaCaptureActivityTest {

    @Test
    public void qrCodeInPreviewFrameFillsTheLoginAccount() throws Exception {
        // Registers camera 0 as a back-facing camera before either activity is built, so the
        // scanner finds a camera when it sets up its preview.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.iv_qr_code).performClick();
        // getNextStartedActivityForResult takes the request off the shadow's queue, and its intent
        // is reused below both to build the scanner and to route the result back.
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(MipcaCaptureActivity.class.getName(), request.intent.getComponent().getClassName());

        MipcaCaptureActivity scanner = Robolectric.buildActivity(MipcaCaptureActivity.class, request.intent).setup().get();
        // The frame must match the preview size of the camera the scanner actually holds, so that
        // camera is read from its private field mCamera.
        Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(nv21Frame("demo@example.com", size.width, size.height));
        // Decoding may finish after the callback returns, so this polls until the scanner has
        // called finish.
        TestSupport.waitFor(scanner::isFinishing);

        ShadowActivity scannerShadow = shadowOf(scanner);
        assertEquals(Activity.RESULT_OK, scannerShadow.getResultCode());
        // Delivers the scanner's result to the login screen as onActivityResult would; without it
        // the account field stays empty.
        shadowOf(login).receiveResult(request.intent, scannerShadow.getResultCode(), scannerShadow.getResultIntent());
        assertEquals("demo@example.com",
                ((EditText) login.findViewById(R.id.login_edittext_account)).getText().toString());
    }

    /** An NV21 frame: the QR code drawn black on white in the luminance plane, neutral chroma after it. */
    private static byte[] nv21Frame(String text, int width, int height) throws Exception {
        // The code takes three quarters of the height, so it fits only when the width is at least
        // that side. For a 640x480 preview: side 360, frame 460800 bytes, luminance plane 307200,
        // left 140, top 60.
        int side = height * 3 / 4;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 0xFF);
        Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (qr.get(x, y)) {
                    // Luminance is stored row-major, so pixel (left+x, top+y) sits at that row
                    // times width plus the column.
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }
}
