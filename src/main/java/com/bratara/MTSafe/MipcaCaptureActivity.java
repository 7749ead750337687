/*
 * Camera setup and teardown run on the main thread in onResume and onPause, surface callbacks
 * record the preview holder, and decoding runs on a HandlerThread. The preview starts from
 * whichever comes second of onResume (camera open) and surfaceCreated (holder ready), since it
 * needs both. Each frame from onPreviewFrame goes to the decode thread, and the outcome is posted
 * back to the main thread. There it either returns the text or re-arms the one-shot callback, so
 * at most one frame is being worked on at a time.
 */
package com.bratara.MTSafe;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * The QR code / barcode scanner. It shows the camera preview and decodes preview frames one at a
 * time on a worker thread. On the first decode it returns RESULT_OK with the text in the "result"
 * extra and finishes. Back (or no camera) leaves the default RESULT_CANCELED.
 */
public class MipcaCaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera mCamera;
    private Camera.Size mPreviewSize;
    /**
     * Degrees the preview is turned for the screen; frames are tried turned this way too.
     */
    private int mDisplayOrientation;
    /**
     * The preview surface while it exists, else null.
     */
    private SurfaceHolder mSurfaceHolder;
    private HandlerThread mDecodeThread;
    private Handler mDecodeHandler;
    /**
     * Created with the activity on the UI thread, so the results it runs touch the camera and call
     * finish on the main thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Used only from the single decode thread, one frame after another, so its state is never
     * shared between two decodes running at once.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        SurfaceView previewView = (SurfaceView) findViewById(R.id.preview_view);
        previewView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDecodeThread = new HandlerThread("decode");
        mDecodeThread.start();
        mDecodeHandler = new Handler(mDecodeThread.getLooper());
        if (!openCamera()) {
            finish();
            return;
        }
        // Frames are asked for one at a time: the next after the previous one failed to decode.
        mCamera.setOneShotPreviewCallback(this);
        if (mSurfaceHolder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        // Quitting drops decode jobs that have not started. A job already running still posts its
        // result, which then finds mCamera null and does not re-arm.
        mDecodeThread.quit();
        super.onPause();
    }

    /**
     * Opens the first back-facing camera and turns its preview to the screen's rotation.
     */
    private boolean openCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    mCamera = Camera.open(id);
                } catch (RuntimeException e) {
                    // In use by another app.
                    return false;
                }
                int degrees = 0;
                switch (getWindowManager().getDefaultDisplay().getRotation()) {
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
                // Worked example: sensor orientation 90 with the screen at ROTATION_90 gives (90 -
                // 90 + 360) % 360 = 0, and in natural portrait (0) it gives 90. The added 360
                // keeps the value non-negative before the modulo.
                mDisplayOrientation = (info.orientation - degrees + 360) % 360;
                mCamera.setDisplayOrientation(mDisplayOrientation);
                // Read once per open. onPreviewFrame relies on it to know the width and height of
                // each frame's bytes.
                mPreviewSize = mCamera.getParameters().getPreviewSize();
                return true;
            }
        }
        return false;
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mSurfaceHolder);
        } catch (IOException e) {
            // Without a display the preview is not started, so no frames arrive and nothing is
            // decoded.
            return;
        }
        mCamera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceHolder = null;
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        final int width = mPreviewSize.width;
        final int height = mPreviewSize.height;
        mDecodeHandler.post(new Runnable() {
            @Override
            public void run() {
                final String text = decode(data, width, height);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (text != null) {
                            Intent result = new Intent();
                            result.putExtra("result", text);
                            setResult(RESULT_OK, result);
                            finish();
                        } else if (mCamera != null) {
                            mCamera.setOneShotPreviewCallback(MipcaCaptureActivity.this);
                        }
                    }
                });
            }
        });
    }

    /**
     * Decodes the luminance (Y) plane of an NV21 frame; returns the text or null. A frame turned
     * against the screen is also tried turned upright, so barcodes read along the screen.
     */
    private String decode(byte[] data, int width, int height) {
        String text = decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
        // Only 90 or 270 swap the frame's axes against the screen; at 0 or 180 the second attempt
        // is skipped.
        if (text == null && mDisplayOrientation % 180 != 0) {
            // Sized width*height because only the luminance bytes at the start of the frame are
            // copied; the chroma that follows is left out.
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Turns the Y plane 90 degrees clockwise into a buffer that is height wide and
                    // width tall: pixel (x, y) lands at row x, column height-1-y. For example,
                    // with width 4 and height 3, pixel (0,0) goes to index 0*3+2 = 2, the
                    // top-right corner.
                    rotated[x * height + height - 1 - y] = data[y * width + x];
                }
            }
            // Width and height are swapped to match the turned buffer.
            text = decode(new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false));
        }
        return text;
    }

    private String decode(PlanarYUVLuminanceSource source) {
        try {
            Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            mReader.reset();
        }
    }
}
