/*
 * Opens a camera onto the surface and scans its preview for QR codes. startCamera is called from
 * onResume, surfaceCreated and a granted permission, and opens the camera only when none is open,
 * the surface exists and the permission is held, so whichever of these comes last opens it;
 * onPause and surfaceDestroyed release it through stopCamera. Scanning is a chain: a one-shot
 * preview frame is decoded on a computation thread, the result comes back on the main thread, and
 * only a miss asks for the next frame.
 */
package com.valvomex.miner.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valvomex.miner.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Shows the back camera and reads QR codes from its preview frames, one frame at a time off the
 * main thread. The first text read is returned in the "data" extra with RESULT_OK. Back, a
 * refused camera permission or a camera that cannot be opened return RESULT_CANCELED.
 */
public class QRReaderActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Matched in onRequestPermissionsResult to tell this activity's camera request from any other.
     */
    private static final int REQUEST_CAMERA = 1;

    private SurfaceHolder holder;
    /**
     * Set and cleared by the surface callbacks; startCamera waits for it because the preview needs
     * a created surface to draw on.
     */
    private boolean surfaceReady = false;
    private Camera camera;
    /**
     * Read when the camera opens and captured per frame, so the decoder is told the size the frame
     * buffer was filled with.
     */
    private Camera.Size previewSize;
    private final QRCodeReader reader = new QRCodeReader();
    /**
     * The latest decode subscription; stopCamera disposes it so a result arriving after the camera
     * is gone is not handled.
     */
    private Disposable disposable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_reader);
        holder = ((SurfaceView) findViewById(R.id.surface)).getHolder();
        holder.addCallback(this);
        // Until the permission is granted, the startCamera calls from onResume and surfaceCreated
        // return early; the grant in onRequestPermissionsResult then opens the camera.
        if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA) {
            // An empty result, as when the request is interrupted, counts as refused.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceReady = true;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        surfaceReady = false;
        // The camera is released before the surface it previews into goes away.
        stopCamera();
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs once the surface exists and the permission is granted; a camera already open is kept.
     */
    private void startCamera() {
        if (camera != null || !surfaceReady || !hasCameraPermission()) {
            return;
        }
        // Stays -1 if no camera faces back, and then camera 0 is opened. The loop stops at the
        // first back camera, so info still holds that camera's data for the orientation.
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId == -1; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
            }
        }
        try {
            camera = Camera.open(cameraId == -1 ? 0 : cameraId);
            camera.setDisplayOrientation(getDisplayOrientation(info));
            Camera.Parameters params = camera.getParameters();
            // Continuous focus is set only where supported; otherwise the camera keeps its default
            // focus mode.
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(params);
            }
            // Read back after setParameters, so it is the size the camera actually delivers.
            previewSize = camera.getParameters().getPreviewSize();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // Delivers a single frame and clears itself; onPreviewFrame's result handling asks for
            // the next one.
            camera.setOneShotPreviewCallback(this);
        } catch (IOException | RuntimeException e) {
            // Any failure, including one after the camera opened, releases it and returns
            // RESULT_CANCELED.
            e.printStackTrace();
            stopCamera();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void stopCamera() {
        if (disposable != null) {
            disposable.dispose();
        }
        if (camera != null) {
            // The callback is cleared first so no frame is delivered for a camera being released.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Turns the preview upright for the current screen rotation, e.g. a sensor mounted at 90
     * degrees on a phone held upright gives 90.
     */
    private int getDisplayOrientation(Camera.CameraInfo info) {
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
        // Adding 360 keeps the value non-negative before the modulo: a sensor at 90 with the
        // screen rotated 270 gives (90 - 270 + 360) % 360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Decodes one frame on a worker thread. A frame without a readable code asks for the next
     * one; the first text found ends the activity.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        // The size is copied on the main thread, because stopCamera and startCamera may change
        // previewSize while the worker runs.
        final int width = previewSize.width;
        final int height = previewSize.height;
        disposable = Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return decode(data, width, height);
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String text) throws Exception {
                        // An empty text is decode's marker for a frame without a readable code.
                        if (!text.isEmpty()) {
                            setResult(RESULT_OK, new Intent().putExtra("data", text));
                            finish();
                        } else if (camera != null) {
                            camera.setOneShotPreviewCallback(QRReaderActivity.this);
                        }
                    }
                });
    }

    /**
     * The preview comes in NV21, whose first width * height bytes are the luminance plane that
     * zxing reads. Returns "" when the frame holds no readable QR code.
     */
    private String decode(byte[] data, int width, int height) {
        // The whole frame is used as the crop, not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return "";
        } finally {
            // Runs on success and failure alike, so nothing from this frame carries into the next
            // decode with the shared reader.
            reader.reset();
        }
    }
}
