package com.dallatia.rxcam.activity;

/**
 * Snapshots on this phone: list, view and delete.
 */
public class SnapShotManagerActivity extends AppBaseActivity {
}
