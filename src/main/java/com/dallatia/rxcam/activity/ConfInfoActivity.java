package com.dallatia.rxcam.activity;

/**
 * Remote configuration: device information.
 */
public class ConfInfoActivity extends AppBaseActivity {
}
