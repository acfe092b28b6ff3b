package com.dallatia.rxcam.activity;

/**
 * Remote configuration: record schedule.
 */
public class ConfScheduleActivity extends AppBaseActivity {
}
