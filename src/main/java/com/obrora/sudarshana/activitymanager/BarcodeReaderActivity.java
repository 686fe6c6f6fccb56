/*
 * Scans with the camera until a barcode is seen and returns it to the caller. The caller starts
 * this activity with getLaunchIntent's intent. onCreate wires a detector for all formats to a
 * CameraSource, which starts once the preview surface exists and stops when the surface goes. The
 * first frame holding any barcode ends the activity with RESULT_OK, the barcode under
 * KEY_CAPTURED_BARCODE. The detector and camera source are built in onCreate and released in
 * onDestroy.
 */
package com.obrora.sudarshana.activitymanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

public class BarcodeReaderActivity extends Activity {

    public static String KEY_CAPTURED_BARCODE = "key_captured_barcode";
    private static final String KEY_AUTO_FOCUS = "key_auto_focus";
    private static final String KEY_USE_FLASH = "key_use_flash";

    BarcodeDetector detector;
    CameraSource cameraSource;

    /**
     * Both flags travel as extras that onCreate reads back; if the auto-focus extra is absent,
     * auto-focus defaults to true.
     */
    public static Intent getLaunchIntent(Context context, boolean autoFocus, boolean useFlash) {
        Intent intent = new Intent(context, BarcodeReaderActivity.class);
        intent.putExtra(KEY_AUTO_FOCUS, autoFocus);
        intent.putExtra(KEY_USE_FLASH, useFlash);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_reader);
        // Play services' CameraSource sets focus but has no torch control, so useFlash stays a request only
        boolean autoFocus = getIntent().getBooleanExtra(KEY_AUTO_FOCUS, true);

        // ALL_FORMATS makes the detector report every barcode type it can decode, not one chosen
        // kind.
        detector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.ALL_FORMATS).build();
        detector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // A frame with no barcode leaves the camera running. The first barcode found, at
                // index 0 of the sparse array, ends the scan, so any others in the same frame are
                // dropped.
                if (barcodes.size() > 0) {
                    Intent data = new Intent();
                    // The caller reads the barcode back from the result intent under
                    // KEY_CAPTURED_BARCODE.
                    data.putExtra(KEY_CAPTURED_BARCODE, barcodes.valueAt(0));
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
        // The camera source feeds its frames to the detector above. It is only built here and
        // starts later, in surfaceCreated.
        cameraSource = new CameraSource.Builder(this, detector).setAutoFocusEnabled(autoFocus).build();

        SurfaceView preview = new SurfaceView(this);
        ((FrameLayout) findViewById(R.id.fm_container)).addView(preview);
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // start needs a ready surface, which is why it runs here. A missing camera
                    // permission (SecurityException) or a camera that cannot open (IOException) is
                    // only logged, and the preview stays blank.
                    cameraSource.start(holder);
                } catch (IOException | SecurityException e) {
                    Log.d("Barcode", "Camera not started: " + e.getMessage());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The camera stops whenever the surface goes; surfaceCreated starts it again when
                // a new surface appears.
                cameraSource.stop();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The camera source is released before the detector it feeds.
        cameraSource.release();
        detector.release();
        super.onDestroy();
    }
}
