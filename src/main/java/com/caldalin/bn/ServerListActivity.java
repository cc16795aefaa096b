/*
 * Shows servers found by UDP broadcast and returns the chosen server's address to the caller in
 * the "ServerUrl" extra with RESULT_OK. Discovery runs on create and again on each reload, and
 * each server received is appended to the list the adapter shows. When auto close is on, the first
 * server received ends the activity with its address. Cancel finishes without setting a result.
 * The broadcast listener is stopped in onDestroy.
 */
package com.caldalin.bn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.caldalin.bn.DataModel.ServerModel;

import java.util.ArrayList;
import java.util.List;

public class ServerListActivity extends Activity {

	private static final String INTENTEXTRA_SERVERADDRESS = "ServerUrl";

	private static final String TAG = "ServerListActivity";

	private ImageButton mReloadButton;
	private ImageButton mCancelButton;

	private ListView mServerListView;

	private BroadcastServerUDP mServerUDP;
	private ServerListAdpater mAdpater;
	private List<ServerModel> mServerList;
	private ServerModel mSelectedServerModel;

	private Animation rotateAnimation;

	private String mAddress;

	private boolean isAutoClose = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_list);

		findViews();
		setListeners();

		if (mServerList == null) {
			mServerList = new ArrayList<ServerModel>();
		}
		
		// Auto close is on when the extra is absent or equals 1. Any other value, such as 0 or 2,
		// turns it off, and the user must tap a row.
		isAutoClose = getIntent().getIntExtra("isAutoClose", 1)==1;

		mAdpater = new ServerListAdpater(this, mServerList);
		mServerListView.setAdapter(mAdpater);

		getServerInfo();
	}

	@Override
	protected void onDestroy() {
		if (mServerUDP != null) {
			mServerUDP.stopReceive();
			mServerUDP = null;
		}
		super.onDestroy();
	}

	private void findViews() {
		mReloadButton = findViewById(R.id.reloadButton);
		mCancelButton = findViewById(R.id.cancelButton);
		mServerListView = findViewById(R.id.serverListView);
		mServerListView.setDivider(null);

		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
		rotateAnimation.setInterpolator(new LinearInterpolator());

	}
	
	private void setListeners() {

		mReloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The list is cleared and the adapter told before discovery restarts, so old
				// entries disappear at once.
				if (mServerList != null) {
					mServerList.clear();
					mAdpater.notifyDataSetChanged();
					getServerInfo();
				}
			}
		});

		mCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ServerListActivity.this.finish();
			}
		});

		mServerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped position indexes mServerList directly, because the adapter was built
				// on that same list.
				mSelectedServerModel = mServerList.get(position);
				mAddress = mSelectedServerModel.getServerAddress();
				setOKResult();
			}
		});
	}

	private void setOKResult() {
		Intent intent = new Intent();
		intent.putExtra(INTENTEXTRA_SERVERADDRESS, mAddress);
		setResult(RESULT_OK, intent);
		ServerListActivity.this.finish();
	}
	
	/**
	 * UDP 请求域名
	 */
	private void getServerInfo() {
		showProgressLoading();
		// The receiver and its listener are made once and kept, so a reload only sends a new
		// request through the same object.
		if (mServerUDP == null) {
			mServerUDP = new BroadcastServerUDP();
			mServerUDP
					.setMessageListener(new BroadcastServerUDP.OnReceiveBroadcastMessageListener() {

						@Override
						public void onReceiveMessage(
								List<ServerModel> serverList) {
							// This callback only ends the spinner and re-enables reload. Rows are
							// added through the single-server callback.
							showReloadButton();
						}

						@Override
						public void onReceiveMessage(
								ServerModel serverListItem) {
							if (mServerList != null) {
								mServerList.add(serverListItem);
								mAdpater.notifyDataSetChanged();
							}
						
							// Each new server overwrites mAddress, but with auto close on, the
							// first one received already finishes the activity.
							mAddress = serverListItem.getServerAddress();
							if (isAutoClose){
								setOKResult();
							}
						}
					});
		}
		mServerUDP.getServerInfo();
	}
	
	/**
	 * The reload button stays disabled while it spins, so no second discovery can start until
	 * showReloadButton runs.
	 */
	private void showProgressLoading() {
		mReloadButton.startAnimation(rotateAnimation);
		mReloadButton.setEnabled(false);
	}

	private void showReloadButton() {
		mReloadButton.clearAnimation();
		mReloadButton.setEnabled(true);
	}
}
