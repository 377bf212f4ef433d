/*
 * Checks the home tab's scan button end to end: the first click without the camera permission only
 * asks for it, and after the grant the click opens the capture page for a result. The capture page
 * is built from that intent and given one synthetic NV21 preview frame through its camera's
 * shadow, made by frame() from a QR code of a known text. The test then waits for the capture page
 * to finish and expects RESULT_OK with the same text.
 */
package com.bridavex.jmapp.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.bridavex.jmapp.AppTestBase;
import com.bridavex.jmapp.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The scan job: the home tab's scan button, the camera permission and the QR decoder.
 */
public class ScanTest extends AppTestBase {

    /** Without the camera permission the scan button only requests it; with it, a QR preview frame comes back as RESULT_OK. */
    @Test
    public void scanDecodesQrFrame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("jm_app", 0).edit().putString("first_open", "1").commit();
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        index.findViewById(R.id.scan_code).performClick();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(index).getNextStartedActivity().getAction());
        // Nothing else was started, so the click did not open the capture page before the
        // permission was granted.
        assertNull(shadowOf(index).getNextStartedActivity());
        ShadowActivity.PermissionsRequest request = shadowOf(index).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        index.findViewById(R.id.scan_code).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(index).getNextStartedActivityForResult();
        assertEquals(MipcaActivityCapture.class.getName(), scan.intent.getComponent().getClassName());
        // Only the low 16 bits are compared, so any higher bits added to the request code on the
        // way out do not matter.
        assertEquals(700, scan.requestCode & 0xffff);
        MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, scan.intent).setup().get();
        String text = "http://m.app-site.example/pshow_1001";
        // The capture page's camera field is reached directly, which works from this package.
        shadowOf(capture.camera).invokePreviewCallback(frame(text));
        waitFor(capture::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        Intent result = shadowOf(capture).getResultIntent();
        assertEquals(text, result.getStringExtra("result"));
        // The result is delivered to the index page so its handling runs, though nothing further
        // is checked.
        shadowOf(index).receiveResult(scan.intent, Activity.RESULT_OK, result);
    }

    /** A 640x480 NV21 preview frame (luminance plane first) showing the text's QR code on white. */
    private static byte[] frame(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // An NV21 frame is the 640x480 luminance plane followed by half as many bytes of
        // interleaved chroma, 460800 bytes in all.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // 128 is neutral chroma, so the frame stays grey-scale once the loop writes the luminance
        // plane.
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // The 400x400 code sits centred: (640-400)/2 = 120 and (480-400)/2 = 40, so pixel
                // (120,40) reads code module (0,0).
                boolean dark = x >= 120 && x < 520 && y >= 40 && y < 440 && code.get(x - 120, y - 40);
                nv21[y * 640 + x] = (byte) (dark ? 0 : 255);
            }
        }
        return nv21;
    }
}
