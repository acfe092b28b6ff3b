package com.dallatia.rxcam.decode;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.activity.AppBaseActivity;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * QR code scan screen: shows the camera preview and decodes its frames until one holds a QR code,
 * then returns RESULT_OK with the code's text in the extra "decode_content". Back without a code
 * leaves the result RESULT_CANCELED.
 */
public class CaptureActivity extends AppBaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera = null;
	private Camera.Size previewSize;
	private final QRCodeReader reader = new QRCodeReader();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.capture);
		HeadLayout headLayout = (HeadLayout) findViewById(R.id.capture_head);
		headLayout.setTitle(R.string.undo, R.string.capture_title, 0);
		headLayout.undo_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	// The camera runs while the preview surface exists; the surface goes when the screen is hidden.
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			previewSize = camera.getParameters().getPreviewSize();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			Toast.makeText(this, R.string.capture_no_camera, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	// Preview frames are NV21: their first width*height bytes are the luminance the reader needs.
	public void onPreviewFrame(byte[] data, Camera cam) {
		try {
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data,
					previewSize.width, previewSize.height, 0, 0, previewSize.width, previewSize.height, false))))
					.getText();
			cam.setPreviewCallback(null);
			setResult(RESULT_OK, new Intent().putExtra("decode_content", text));
			finish();
		} catch (ReaderException e) {
			// no code in this frame: wait for the next one
		}
	}
}
