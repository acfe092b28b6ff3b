/*
 * Builds a two-level list from the device manager: one group for each logged-in device and, under
 * it, one row for each of its channels. The kept devices are stored in the same order as the
 * groups, so a clicked row's group position finds its device and the row's position is the
 * channel. A click ends the screen with that result; the head's undo button ends it with none.
 */
package com.dallatia.rxcam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Picks a logged-in device and one of its channels. The result, with the caller's "requestCode"
 * extra as its code, holds the device's name under "devicename" and the channel, 0-based, under
 * "channel"; Back returns no data.
 */
public class ChannelSetActivity extends AppBaseActivity {

	/**
	 * Parallel to the adapter's groups: index g here is group g, which is why a device and its
	 * group are always added together.
	 */
	private List<EyeHomeDevice> devices = new ArrayList<EyeHomeDevice>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.channelset);

		HeadLayout head = (HeadLayout) findViewById(R.id.channelset_head);
		head.setTitle(R.string.undo, R.string.live_select_channel, 0);
		head.undo_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
		List<List<Map<String, String>>> children = new ArrayList<List<Map<String, String>>>();
		EyeHomeDevice[] all = DevicesManager.getInstance().getAllDevices();
		// A null device array leaves both lists empty, so the screen shows no groups.
		for (int i = 0; all != null && i < all.length; i++) {
			// Devices not logged in get neither a group nor an entry in devices, keeping the two
			// indexes aligned.
			if (all[i].isLogined()) {
				devices.add(all[i]);
				groups.add(Collections.singletonMap("name", all[i].getDeviceName()));
				List<Map<String, String>> channels = new ArrayList<Map<String, String>>();
				// Channels are 0-based and shown 1-based.
				for (int channel = 0; channel < all[i].getChannelNum(); channel++) {
					channels.add(Collections.singletonMap("name",
							getString(R.string.channel) + " " + (channel + 1)));
				}
				children.add(channels);
			}
		}

		String[] from = { "name" };
		int[] to = { android.R.id.text1 };
		ExpandableListView list = (ExpandableListView) findViewById(R.id.channelset_list);
		list.setAdapter(new SimpleExpandableListAdapter(this, groups,
				android.R.layout.simple_expandable_list_item_1, from, to, children,
				android.R.layout.simple_list_item_1, from, to));
		list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				Intent data = new Intent();
				data.putExtra("devicename", devices.get(groupPosition).getDeviceName());
				data.putExtra("channel", childPosition);
				// The result code is the caller's "requestCode" extra, or RESULT_OK when it is
				// absent; LiveActivity passes 4 here.
				setResult(getIntent().getIntExtra("requestCode", RESULT_OK), data);
				finish();
				return true;
			}
		});
	}
}
