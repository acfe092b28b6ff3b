package com.dallatia.rxcam.activity;

/**
 * Picks a device and one of its channels for playback.
 */
public class ChannelSetActivity extends AppBaseActivity {
}
