/*
 * Runs a QR scan: onResume opens the camera, turns on continuous focus when the camera offers it,
 * and starts the preview either at once or from surfaceCreated once the surface exists.
 * onPreviewFrame passes at most one frame at a time to a new thread for decoding. When a frame has
 * no code, the thread clears the decoding flag so a later frame is tried. When it finds one, it
 * returns the text from the UI thread and finishes. onPause detaches the callback and releases the
 * camera, and onResume opens it again.
 */
package com.bridavex.jmapp.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.bridavex.jmapp.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 类描述：二维码扫描页面。打开后置相机，在 SurfaceView 上预览，逐帧（NV21 亮度平面）在后台线程用 zxing
 * 解码二维码；解码成功后以 RESULT_OK 返回，extra "result" 为扫描到的文本。
 */
public class MipcaActivityCapture extends BaseActivity implements View.OnClickListener,
        SurfaceHolder.Callback, Camera.PreviewCallback {
    @ViewInject(R.id.capture_preview)
    SurfaceView capture_preview;

    Camera camera;
    /**
     * True while the preview surface exists, so onResume can start the preview at once instead of
     * waiting for surfaceCreated.
     */
    private boolean hasSurface = false;
    /** 正在解码或已解码成功时为 true，期间到来的帧被丢弃 */
    private volatile boolean decoding = false;
    /**
     * Only one decoding thread uses it at a time, because the decoding flag admits one frame at a
     * time. initParams sets its hints before any frame arrives.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_capture;
    }

    @Override
    protected void initParams() {
        findViewById(R.id.bar_return).setOnClickListener(this);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Only QR codes are tried, so the reader skips its other formats on each frame.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        reader.setHints(hints);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        // Turns only the on-screen preview to portrait; the frame bytes keep the sensor's
        // orientation.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        if (hasSurface) {
            startPreview(capture_preview.getHolder());
        } else {
            capture_preview.getHolder().addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the callback first stops frames from reaching a camera that is about to be
        // released. Nulling the field lets surfaceCreated skip the preview while the screen is
        // paused.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (decoding) {
            return;
        }
        decoding = true;
        // The size is read here, on the callback's thread, because the decoding thread may run
        // after onPause has released the camera. For a 1280x720 preview, the luminance source
        // covers the first 921600 bytes.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // NV21 的前 width*height 字节即亮度平面
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                        0, 0, size.width, size.height, false);
                try {
                    final Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.putExtra("result", result.getText());
                            setResult(RESULT_OK, intent);
                            // decoding stays true, so frames that arrive before the activity
                            // finishes are dropped.
                            finish();
                        }
                    });
                } catch (Exception e) {
                    // 本帧未找到二维码，等待下一帧
                    decoding = false;
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_return:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }
}
