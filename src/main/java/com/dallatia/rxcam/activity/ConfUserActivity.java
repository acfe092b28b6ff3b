package com.dallatia.rxcam.activity;

/**
 * Remote configuration: users.
 */
public class ConfUserActivity extends AppBaseActivity {
}
