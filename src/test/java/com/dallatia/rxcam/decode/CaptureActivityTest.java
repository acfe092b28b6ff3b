/*
 * Robolectric tests of the QR scan screen that DeviceAddActivity's camera button opens with
 * request code 100. setUp selects the login mode spinner's second entry and idles the main looper,
 * so the form has reacted to that choice before the tests start. openScan builds the scan screen
 * from the captured intent and calls surfaceCreated on every callback its fake preview holder has
 * recorded. frame() then reads the activity's camera field and pushes a synthetic preview buffer
 * into its preview callback. returnResult passes the scan screen's result code and intent back to
 * the form.
 */
package com.dallatia.rxcam.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.TestSupport;
import com.dallatia.rxcam.activity.DeviceAddActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	private DeviceAddActivity form;
	private ShadowActivity.IntentForResult request;

	@Before
	public void setUp() {
		TestSupport.freshProcess();
		form = Robolectric.buildActivity(DeviceAddActivity.class).setup().get();
		((Spinner) form.findViewById(R.id.dev_login_mode_spinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The form's camera button; returns the scan screen with its preview surface up. */
	private CaptureActivity openScan() {
		form.findViewById(R.id.openCameraBut).performClick();
		// Keeps the launch so that returnResult can answer the same request.
		request = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(100, request.requestCode);
		assertEquals(CaptureActivity.class.getName(), request.intent.getComponent().getClassName());
		CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class, request.intent).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(
				(SurfaceView) scan.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return scan;
	}

	/** The camera delivers an NV21 frame of its 640x480 preview, white, with a QR code of text. */
	private static void frame(CaptureActivity scan, String text) throws Exception {
		// NV21 for 640x480 is the 307200-byte Y plane followed by interleaved chroma at a quarter
		// resolution, 153600 bytes, 460800 in all.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		Arrays.fill(nv21, 0, 640 * 480, (byte) 255);
		// The Y plane is set to 255 (white) and all chroma bytes to 128 (no colour), so a frame
		// with no code is plain white.
		Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
		if (text != null) {
			// The 400x400 code is drawn into the Y plane only, at x 120 and y 40. That centres it:
			// 120+400+120 = 640 and 40+400+40 = 480. Dark modules get luminance 0.
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
			for (int y = 0; y < 400; y++) {
				for (int x = 0; x < 400; x++) {
					nv21[(y + 40) * 640 + x + 120] = code.get(x, y) ? 0 : (byte) 255;
				}
			}
		}
		// The camera field is private, so it is read by reflection; openScan must have run first
		// for it to be set.
		Camera camera = ReflectionHelpers.getField(scan, "camera");
		shadowOf(camera).invokePreviewCallback(nv21);
	}

	/** Hands the scan screen's result back to the form. */
	private void returnResult(CaptureActivity scan) {
		// Fails early if the scan screen did not finish after the frame or back press.
		assertTrue(scan.isFinishing());
		shadowOf(form).receiveResult(request.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
	}

	@Test
	public void aScannedIdLandsInTheFormAndThePortRowFollowsItsType() throws Exception {
		View portRow = form.findViewById(R.id.dev_port_text_row);
		assertEquals(View.VISIBLE, portRow.getVisibility());

		CaptureActivity scan = openScan();
		// An id starting "sn" is expected to fill the ID field and hide the port row.
		frame(scan, "snHOME000001");
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		returnResult(scan);
		assertEquals("snHOME000001", ((EditText) form.findViewById(R.id.dev_ddns_id_text)).getText().toString());
		assertEquals(View.GONE, portRow.getVisibility());

		scan = openScan();
		// An id starting "CH" is expected to show the port row again and fill the port with 9000.
		frame(scan, "CHHOME000001");
		returnResult(scan);
		assertEquals(View.VISIBLE, portRow.getVisibility());
		assertEquals("9000", ((EditText) form.findViewById(R.id.dev_port_text)).getText().toString());
	}

	@Test
	public void framesWithoutACodeKeepScanningAndBackChangesNothing() throws Exception {
		CaptureActivity scan = openScan();
		// With a null text, the frame is plain white, and the screen must keep scanning.
		frame(scan, null);
		assertFalse(scan.isFinishing());

		scan.onBackPressed();
		// Back gives RESULT_CANCELED, and the form is expected to keep its empty ID and visible
		// port row.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
		returnResult(scan);
		assertEquals("", ((EditText) form.findViewById(R.id.dev_ddns_id_text)).getText().toString());
		assertEquals(View.VISIBLE, form.findViewById(R.id.dev_port_text_row).getVisibility());
	}
}
