/*
 * Shows the photos attached to a finished call on a dimmed, dialog-style screen. onCreate builds
 * the layout through completeParking, which reads the CallRowResponse extra, shows the address
 * (reverse-geocoding it first when only coordinates are known) and then requests the photo list
 * with the call's response id and order type "2". On success the photos list is replaced and bound
 * to a grid, and a PhotoEntry sent back by the grid adapter opens a zoomable detail view that the
 * close button or Back hides. A local broadcast with FINISH_FILTER closes the screen from
 * elsewhere; the receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.melroto.valetdriver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.chrisbanes.photoview.PhotoView;
import com.skt.Tmap.TMapPoint;
import com.melroto.valetdriver.data.CallRowResponse;
import com.melroto.valetdriver.data.CarPhotoRequest;
import com.melroto.valetdriver.data.CarPhotoResponse;
import com.melroto.valetdriver.data.PhotoEntry;
import com.melroto.valetdriver.locale.LocaleUtils;
import com.melroto.valetdriver.task.GetAddressTask;
import com.melroto.valetdriver.task.PhotoTask;
import com.melroto.valetdriver.widget.LoadImageUrlNew;
import com.melroto.valetdriver.widget.LoadingProgress;
import com.melroto.valetdriver.widget.myLog;

import java.util.ArrayList;

public class CompleteMelroTo extends AppCompatActivity implements View.OnClickListener {

	private String TAG = this.getClass().getSimpleName();

	LoadingProgress loadingProgress;
	/**
	 * Set in onCreate and null-checked in onDestroy before unregistering.
	 */
	LocalBroadcastManager mLocalBroadcastManager;

	private Context mContext;

	/**
	 * Action a LocalBroadcastManager sender must use to close this screen; the receiver compares
	 * it exactly.
	 */
	public static final String FINISH_FILTER = "com.melroto.valetdriver.completevaletparking.action.close";

	/**
	 * Current photo list, replaced as a whole on each successful response and read by the grid
	 * adapter and by the detail title count.
	 */
	private ArrayList<PhotoEntry> photos;
	private ProgressBar imageProgressBar;
	private CallRowResponse callRowResponse;
	/**
	 * Set only after an image load starts without an exception; Back treats it, like a visible
	 * detail box, as a detail to close first.
	 */
	private boolean isShowImageDetail = false;

	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(FINISH_FILTER)) {
				CompleteMelroTo.this.finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.flags = android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.7f;
		getWindow().setAttributes(params);

		mContext = this.getBaseContext();
		Common.setTaskBarColored(this, Color.TRANSPARENT);
		LocaleUtils.initialize(this);
		loadingProgress = LoadingProgress.getInstance(this);
		photos = new ArrayList<>();
		// completeParking calls setContentView, so it must run before any findViewById; the
		// receiver is registered only after it returns.
		completeParking();

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(FINISH_FILTER);
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
	}

	private void setPhotoUI() {

		// The progress is dismissed as soon as getPhotos has started the task, without waiting for
		// its reply.
		loadingProgress.show();

		imageProgressBar = findViewById(R.id.complete_valet_car_img_progress);
		if (callRowResponse != null) {
			// The response id is sent as text with order type "2"; no request is made when
			// callRowResponse is null.
			getPhotos(String.valueOf(callRowResponse.getCallListInfo().getResponseId()), "2");
		}

		loadingProgress.dismiss();
	}

	private void addPhotos() {
		GridView photo_box = findViewById(R.id.complete_valet_photo_box);
		// The grid's current width and a Handler go to the adapter; a message whose obj is a
		// PhotoEntry opens that photo in the detail view, while null is ignored.
		photo_box.setAdapter(new PhotoListAdapter(this, R.layout.complete_valet_driver_photo_row, photos, photo_box.getWidth(), new Handler(msg -> {
			PhotoEntry photoEntry = (PhotoEntry) msg.obj;
			if (photoEntry != null) {
				showImageDetail(photoEntry);
			}
			return true;
		})));

		// Item clicks only log the position; opening a photo goes through the adapter's Handler.
		photo_box.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				myLog.d(TAG, "*** onItemClick position: " + position);
			}
		});

		// 상세보기 닫기 버튼
		findViewById(R.id.complete_detail_view_close_btn).setOnClickListener(this);
	}

	/**
	 * Shows the detail box and loads the image, zoomable, only for a non-empty valid URL; the
	 * title is set either way from the photo idx and the list size, for example idx "2" with 5
	 * photos.
	 */
	private void showImageDetail(final PhotoEntry photoEntry) {

		myLog.d(TAG, "*** showImageDetail photoEntry: " + photoEntry.toString());

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (photoEntry != null) {
					findViewById(R.id.complete_detail_view_box).setVisibility(View.VISIBLE);
					// Read when the Runnable runs, so it reflects the list at that moment.
					int listSize = photos.size();

					if (!TextUtils.isEmpty(photoEntry.getPhotoUrl()) && Common.isValidUrl(photoEntry.getPhotoUrl())) {
						PhotoView imageView = findViewById(R.id.complete_detail_view_image);

						try {
							new LoadImageUrlNew(CompleteMelroTo.this).load(photoEntry.getPhotoUrl(), imageView, null, -1, new Handler() {
								@Override
								public void handleMessage(@NonNull Message msg) {
									super.handleMessage(msg);
								}
							});
							imageView.setZoomable(true);
							Toast.makeText(CompleteMelroTo.this, getResources()
									.getString(R.string.zoom_detail_toast), Toast.LENGTH_LONG)
									.show();
							// Reached only if loading and the toast threw nothing; on an exception
							// the trace is printed, the box stays visible and the flag stays
							// false.
							isShowImageDetail = true;

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					TextView title = findViewById(R.id.complete_detail_view_title);
					title.setText(getResources().getString(R.string.complete_detail_view_title, photoEntry.getPhotoIdx(), String.valueOf(listSize)));
				}
			}
		});
	}

	/**
	 * Sets the layout, wires the close button, shows the call's address and then starts the photo
	 * request.
	 */
	private void completeParking() {

		setContentView(R.layout.complete_valet_parking);
		findViewById(R.id.complete_valet_close_btn).setOnClickListener(this);

		if (getIntent() != null) {

			callRowResponse = (CallRowResponse) getIntent().getSerializableExtra("callRowResponse");

			// The address is reverse-geocoded only when both coordinates are non-zero and the call
			// came without an address. The lookup runs in the background; its result (empty when it
			// fails) is stored and shown when it arrives.
			if (callRowResponse != null && callRowResponse.getCallListInfo().getUserLat() != 0 && callRowResponse.getCallListInfo().getUserLon() != 0 && TextUtils.isEmpty(callRowResponse.getCallListInfo().getUserAddr())) {
				new GetAddressTask() {
					@Override
					protected void onPostExecute(String userAddr) {
						callRowResponse.getCallListInfo().setUserAddr(userAddr);
						((TextView) findViewById(R.id.complete_valet_driver_addr)).setText(callRowResponse.getCallListInfo().getUserAddrURLDecode());
					}
				}.execute(new TMapPoint(callRowResponse.getCallListInfo().getUserLat(), callRowResponse.getCallListInfo().getUserLon()));
			}

			// Runs before any lookup finishes, so it shows the stored address first and
			// onPostExecute replaces the text later.
			if (callRowResponse != null && callRowResponse.getCallListInfo() != null) {
				TextView addrText = findViewById(R.id.complete_valet_driver_addr);
				addrText.setText(callRowResponse.getCallListInfo().getUserAddrURLDecode());
			}
		} else {
			// Without an intent a new empty CallRowResponse is kept, and setPhotoUI still runs
			// with it.
			callRowResponse = new CallRowResponse();
		}
		setPhotoUI();
	}

	/**
	 * Sends the response id and order type through PhotoTask; what 0 replaces the photos and
	 * rebuilds the grid, what 1 alerts the server's message or a JSON error text, and what 2
	 * alerts a connection text.
	 */
	private void getPhotos(String responseId, String orderType) {

		final CarPhotoRequest carPhotoRequest = new CarPhotoRequest(this);
		carPhotoRequest.setResponseId(responseId);// 수배 번호
		carPhotoRequest.setOrderType(orderType);

		PhotoTask photoTask = new PhotoTask(this, carPhotoRequest, true, new Handler(msg -> {

			CarPhotoResponse carPhotoResponse = (CarPhotoResponse) msg.obj;
			switch (msg.what) {
				case 0: // 성공

					if (carPhotoResponse != null && carPhotoResponse.getPhotos() != null) {

						if (photos == null) {
							photos = new ArrayList<>();
						}
						// Clearing before adding keeps a repeated response from doubling the grid.
						photos.clear();

						for (PhotoEntry photoEntry : carPhotoResponse.getPhotos()) {
							photos.add(photoEntry);
						}
						// A new adapter is built each time, so the grid shows the replaced list.
						addPhotos();
					}
					break;
				case 1: // 실패
					String msg_text = getResources().getString(R.string.server_json_data_error);

					if (carPhotoResponse != null && !TextUtils.isEmpty(carPhotoResponse.getMessage())) {
						msg_text = carPhotoResponse.getMessage();
					}

					// The OK handler returns true and does nothing else, so the screen stays open
					// after the alert.
					Common.alertMessage(this, getResources().getString(R.string.app_name), msg_text, getResources().getString(R.string.btn_ok), new Handler(msg12 -> true));
					break;
				case 2: // 장애

					Common.alertMessage(this, getResources().getString(R.string.app_name), getResources().getString(R.string.conn_issue_desc2), getResources().getString(R.string.btn_ok), new Handler(msg1 -> true));
					break;
			}
			// Returning true marks the message as handled for every what value, including values
			// not listed.
			return true;
		}));
		photoTask.execute(getResources().getString(R.string.url_site), getResources().getString(R.string.url_photo_list));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLocalBroadcastManager != null) {
			// Pairs with the registration in onCreate; the null check covers a destroy that
			// happens before registration.
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}
	}

	@Override
	public void onClick(View view) {

		// 닫기
		int id = view.getId();
		// Both close buttons share this listener: the detail button only hides the detail box,
		// while the main one ends the screen.
		if (id == R.id.complete_detail_view_close_btn) {
			findViewById(R.id.complete_detail_view_box).setVisibility(View.GONE);
			isShowImageDetail = false;
		} else if (id == R.id.complete_valet_close_btn) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		RelativeLayout detailViewBox = findViewById(R.id.complete_detail_view_box);
		// Back first closes an open detail; only when none is shown does it fall through to the
		// default behaviour.
		if (detailViewBox.getVisibility() == View.VISIBLE || isShowImageDetail) {
			detailViewBox.setVisibility(View.GONE);
			isShowImageDetail = false;
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void finish() {
		super.finish();
	}
}
