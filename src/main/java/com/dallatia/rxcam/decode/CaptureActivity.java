package com.dallatia.rxcam.decode;

import com.dallatia.rxcam.activity.AppBaseActivity;

/**
 * QR code scan screen.
 */
public class CaptureActivity extends AppBaseActivity {
}
