package com.dallatia.rxcam.activity;

/**
 * Recorded videos on this phone: list, local playback and delete.
 */
public class RecordManagerActivity extends AppBaseActivity {
}
