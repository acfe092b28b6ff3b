package com.dallatia.rxcam.activity;

/**
 * Asks for a device's new password after a login was refused.
 */
public class UpdatePasswdActivity extends AppBaseActivity {
}
