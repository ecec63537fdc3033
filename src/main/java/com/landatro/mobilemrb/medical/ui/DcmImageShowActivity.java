/*
 * Displays a study's DICOM images one group at a time on a DicomShowSurfaceView, with play,
 * previous, next, a seek bar, a position counter and a slide-out tag panel. onCreate reads the
 * document index, then requests the group list; that response picks the group at groupPosition and
 * triggers a second request for its file info, which is cached on the group and flattened into one
 * image list for the surface. The surface reports play status, position and requests for the
 * previous or next group through surfaceListener, which keeps currentPosition, the seek bar and
 * groupPosition in step. The "全部" title button opens DcmGroupShowActivity for a result so the user
 * can jump to any group.
 */
package com.landatro.mobilemrb.medical.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.landatro.jhlibrary.view.Panel;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.vo.DcmFileInfo;
import com.landatro.mobilemrb.common.vo.DcmGroupInfo;
import com.landatro.mobilemrb.common.vo.DcmImg;
import com.landatro.mobilemrb.common.vo.DcmTag;
import com.landatro.mobilemrb.medical.dicom.BackListener;
import com.landatro.mobilemrb.medical.dicom.DicomGestureListener;
import com.landatro.mobilemrb.medical.dicom.DicomShowSurfaceView;
import com.landatro.mobilemrb.medical.view.CustomProgressView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class DcmImageShowActivity extends BaseActivity implements View.OnClickListener, BackListener {

	private DicomShowSurfaceView surfaceView;
	private ImageButton previousButton;
	private ImageButton nextButton;
	private ImageButton playSetButton;
	private SeekBar seekBar;
	private Panel tagsPanel;
	// dicom tag
	private TextView patientNameView;
	private TextView studyDateView;
	private TextView studyTimeView;
	private TextView mrnView;
	private TextView sizeView;
	private TextView windowWidthView;
	private TextView windowCenterView;
	private TextView dicomTextView;
	private ImageView tipIcon;
	// display panel
	private LinearLayout showSection;
	private CustomProgressView progressView;
	private TextView positionView;
	private ImageView playSetIcon;
	private LinearLayout bottomLine;
	private boolean isActive = true;

	private static String TAG = "DicomImageShowActivity";
	private boolean isSeeking = false;
	private DcmGroupInfo currentGroup;
	private ArrayList<DcmGroupInfo> groupList = null;
	private TextView indicatorView;
	private TitleBarView titleBarView;
	private DocIndex docIndex;
	/**
	 * Total images across all files of the current group, used as the denominator of the position
	 * counter.
	 */
	private int imageCount;
	/**
	 * Index into groupList of currentGroup; changed only by the group callbacks and
	 * onActivityResult.
	 */
	private int groupPosition = 0;
	/**
	 * Zero-based index of the shown image within the flattened list of the current group; set only
	 * by onPositionChanged.
	 */
	private int currentPosition = 0;

	/**
	 * Saved state wins over the launching intent when both are present.
	 */
	public void loadDocIndex(Bundle instanceState) {
		if (instanceState != null) {
			docIndex = (DocIndex) instanceState.getSerializable("docIndex");
		} else {
			docIndex = (DocIndex) getIntent().getExtras().getSerializable("docIndex");
		}
	}

	@Override
	protected int getLayoutView() {
		return R.layout.activity_medicine_imagevideo;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStateBarTranslucent(R.color.black);
		initTitleBar();
		// docIndex must be loaded before loadGroupList, because both requests do nothing while it
		// is null.
		loadDocIndex(savedInstanceState);
		loadGroupList();
		initSurfaceAndControls();
		initTagsPanel();
		initGestureDetector();
	}

	@Override
	public void initWidget() {
		titleBarView = (TitleBarView) findViewById(R.id.title_bar);
		titleBarView.setTitleBarBackGroundColor(getResources().getColor(R.color.black));
		surfaceView = (DicomShowSurfaceView) findViewById(R.id.dicom_img_show);
		previousButton = (ImageButton) findViewById(R.id.previous);
		nextButton = (ImageButton) findViewById(R.id.next);
		playSetButton = (ImageButton) findViewById(R.id.play_set);
		seekBar = (SeekBar) findViewById(R.id.seek_bar);
		patientNameView = (TextView) findViewById(R.id.tag_patient_name);
		studyDateView = (TextView) findViewById(R.id.tag_pic_date);
		studyTimeView = (TextView) findViewById(R.id.tag_pic_time);
		mrnView = (TextView) findViewById(R.id.tag_patient_mrn);
		sizeView = (TextView) findViewById(R.id.tag_pic_size);
		windowWidthView = (TextView) findViewById(R.id.tag_window_width);
		windowCenterView = (TextView) findViewById(R.id.tag_window_loc);
		dicomTextView = (TextView) findViewById(R.id.tag_dicom);
		tagsPanel = (Panel) findViewById(R.id.tags_panel);
		tipIcon = (ImageView) findViewById(R.id.tip_icon);
		showSection = (LinearLayout) findViewById(R.id.show_section);
		progressView = (CustomProgressView) findViewById(R.id.custom_progress);
		positionView = (TextView) findViewById(R.id.img_pos);
		playSetIcon = (ImageView) findViewById(R.id.play_set_icon);
		bottomLine = (LinearLayout) findViewById(R.id.bottom_line);
		indicatorView = (TextView) findViewById(R.id.dicom_indicator);
	}

	@SuppressWarnings("unchecked")
	private void loadGroupList() {
		if(docIndex!=null) {
			ApiClient.request(UrlBuilder.build("/app/dcm/getSerialIdGroup##1.0.0##", new String[]{"hospitalNo", "imageAccNo"}, new String[]{docIndex.getHospitalNo(), docIndex.getImageAccNo()}), new ResponseCallback() {

				@Override
				public void onStart() {
					super.onStart();
					progressView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onSuccess(BaseEntry baseEntry) {
					super.onSuccess(baseEntry);
					// A null or empty result hides the spinner here; otherwise the spinner stays
					// up until loadDcmInfo's own response.
					groupList = (ArrayList<DcmGroupInfo>) JSON.parseArray(baseEntry.getData(), DcmGroupInfo.class);
					if (groupList != null && groupList.size() > 0) {
						currentGroup = groupList.get(groupPosition);
						if (currentGroup != null) {
							loadDcmInfo();
						}
					} else {
						progressView.setVisibility(View.GONE);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
					super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
					progressView.setVisibility(View.GONE);
				}
			});
		}
	}

	private void loadDcmInfo() {
		if(docIndex!=null) {
			// The group is captured so a slow response is cached on the group it was asked for and
			// displayed only if the user has not moved to another group meanwhile.
			final DcmGroupInfo requestGroup = currentGroup;
			ApiClient.request(UrlBuilder.build("/app/dcm/getSerialIdDcmInfo##1.0.0##", new String[]{"hospitalNo", "imageAccNo", "serialId"}, new String[]{docIndex.getHospitalNo(), docIndex.getImageAccNo(), currentGroup.getSerialId()}), new ResponseCallback() {

				@Override
				public void onStart() {
					super.onStart();
					progressView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onSuccess(BaseEntry baseEntry) {
					super.onSuccess(baseEntry);
					progressView.setVisibility(View.GONE);
					List<DcmFileInfo> dcmFileInfos = JSON.parseArray(baseEntry.getData(), DcmFileInfo.class);
					if (dcmFileInfos == null) {
						dcmFileInfos = new ArrayList<>();
					}
					// Once cached, showCurrentGroup finds the file infos and no second request is
					// made for this group.
					requestGroup.setDcmFileInfos(dcmFileInfos);
					if (requestGroup == currentGroup) {
						showCurrentGroup();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
					super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
					progressView.setVisibility(View.GONE);
				}
			});
		}
	}

	private void initSurfaceAndControls() {
		surfaceView.setDcmIndex(docIndex);
		surfaceView.setStatusChangeListener(surfaceListener);
		previousButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		playSetButton.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				isSeeking = false;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				isSeeking = true;
			}

			// Android also calls this for programmatic setProgress, as from showImages and
			// onPositionChanged, so fromUser is ignored and the surface is always told to seek.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (surfaceView.getCurrentPlayStatus() == DicomShowSurfaceView.STATUS_PAUSED) {
					surfaceView.seekTo(progress, false);
				} else {
					surfaceView.seekTo(progress, true);
				}
			}
		});
	}

	private void initTagsPanel() {
		tagsPanel.setOnPanelListener(new Panel.OnPanelListener() {
			@Override
			public void onPanelClosed(Panel panel) {
				tipIcon.setImageResource(R.drawable.tip_dcm_tag_down);
			}

			@Override
			public void onPanelOpened(Panel panel) {
				tipIcon.setImageResource(R.drawable.tip_dcm_tag_up);
				// Tags are read only when the panel opens, and showCurrentGroup closes the panel
				// on a group change so tags from an old group are not left showing.
				updateTagInfo();
			}
		});
		playSetIcon.setOnClickListener(this);
	}

	/**
	 * If the group's file infos are not loaded yet, loadDcmInfo fetches them and its success calls
	 * back here. Otherwise the per-file image lists are joined in order, skipping null lists; for
	 * example, files holding 3, none and 2 images give 5 images shown as one sequence.
	 */
	private void showCurrentGroup() {
		if (currentGroup != null) {
			if (currentGroup.getDcmFileInfos() != null) {
				List<DcmImg> showImgs = new ArrayList<>();
				for (DcmFileInfo fileInfo : currentGroup.getDcmFileInfos()) {
					if (fileInfo.getDcmImgs() != null) {
						showImgs.addAll(fileInfo.getDcmImgs());
					}
				}
				imageCount = showImgs.size();
				// Navigation controls are hidden when the group has a single image or none.
				if(imageCount > 1)
					bottomLine.setVisibility(View.VISIBLE);
				else bottomLine.setVisibility(View.GONE);
				if (groupList != null) {
					indicatorView.setText((groupPosition + 1) + "/" + groupList.size());
				}
				if (tagsPanel.isOpen()) {
					tagsPanel.setOpen(false, true);
				}
				Message message = Message.obtain();
				message.what = MSG_UPDATE_POSITION;
				messageHandler.sendMessage(message);
				showImages(showImgs);
			} else {
				loadDcmInfo();
			}
		}
	}

	private void showImages(List<DcmImg> dcmImgs) {
		if (dcmImgs != null ) {
			// Seek bar progress maps one-to-one onto zero-based image indices; for 5 images it
			// runs 0 to 4.
			seekBar.setMax(dcmImgs.size() - 1);
			seekBar.setProgress(0);
			surfaceView.setDcmImages(dcmImgs);
			surfaceView.setVisibility(View.VISIBLE);
			surfaceView.postInvalidate();
		}
	}


	/**
	 * Matched in onActivityResult to recognise the group picker's answer.
	 */
	private static final int REQUEST_CODE_GROUP = 0x1000;
	GestureDetector gestureDetector;

	private void initGestureDetector() {
		if (gestureDetector == null) {
			// The listener receives this activity as its BackListener, so a recognised gesture
			// ends up in onBackRequested.
			gestureDetector = new GestureDetector(getApplicationContext(), new DicomGestureListener(this));
		}
	}

	@Override
	public void onBackRequested() {
		onBackPressed();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.play_set:
			// Any status other than paused stops playback, so the button toggles between playing
			// and stopped.
			if (surfaceView.getCurrentPlayStatus() == DicomShowSurfaceView.STATUS_PAUSED) {
				surfaceView.setPlaying(true);
			} else {
				surfaceView.setPlaying(false);
			}
			break;
		case R.id.previous:
			// Playback is stopped first so a manual step is not immediately overtaken by the
			// running playback.
			surfaceView.setPlaying(false);
			surfaceView.showPrevious();
			break;
		case R.id.next:
			surfaceView.setPlaying(false);
			surfaceView.showNext();
			break;
		default:
			break;
		}
	}

	private DicomShowSurfaceView.PlaybackListener surfaceListener = new DicomShowSurfaceView.PlaybackListener() {

		@Override
		public void onPlayStatusChanged(int status) {
			// Any status other than STATUS_STOPPED shows the stop icon.
			if (status == DicomShowSurfaceView.STATUS_STOPPED) {
				playSetButton.setImageResource(R.drawable.play_icon_selector);
			} else {
				playSetButton.setImageResource(R.drawable.stop_icon_selector);
			}
		}

		@Override
		public void onPositionChanged(int currentPos) {
			// Setting the progress here fires the seek bar listener, which seeks the surface to
			// the position it just reported.
			seekBar.setProgress(currentPos);
			currentPosition = currentPos;
			Message message = Message.obtain();
			message.what = MSG_UPDATE_POSITION;
			messageHandler.sendMessage(message);
		}

		@Override
		public void onPreviousGroup() {
			if(groupList!=null) {
				// At the first group a toast is shown and nothing changes; onNextGroup does the
				// same at the last group.
				if(groupPosition - 1 >= 0) {
					groupPosition = groupPosition - 1;
					currentGroup = groupList.get(groupPosition);
					showCurrentGroup();
				}else{
					ToastUtils.showToast("当前已是第一张");
				}
			}
		}

		@Override
		public void onNextGroup() {
			if(groupList!=null) {
				if(groupPosition + 1 < groupList.size()) {
					groupPosition = groupPosition + 1;
					currentGroup = groupList.get(groupPosition);
					showCurrentGroup();
				}else{
					ToastUtils.showToast("当前已是最后一张");
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_GROUP:
			// 选择全部界面的处理结果
			if (data != null && groupList != null) {
				// Only the index is used, so currentGroup stays the instance in this activity's
				// list, which holds the cached file infos, rather than the copy returned under
				// "dcmGroup".
				groupPosition = data.getExtras().getInt("groupIndex");
				currentGroup = groupList.get(groupPosition);
				showCurrentGroup();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public void onDestroy() {
		if (surfaceView != null) {
			surfaceView.release();
		}
		super.onDestroy();
	}

	private static final int REQUEST_CODE_IMAGE = 0x1001;
	private static final int MSG_UPDATE_POSITION = 0x01;
	/**
	 * Built without a Looper, so it handles messages on the thread that creates the activity. The
	 * counter reads currentPosition and imageCount when the message runs; position 0 of 5 images
	 * shows "1/5".
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_UPDATE_POSITION:
				positionView.post(new Runnable() {
					@Override
					public void run() {
						positionView.setText((currentPosition + 1) + "/" + imageCount);
					}
				});
				break;
			default:
				break;
			}
		}
	};

	private void initTitleBar() {
		titleBarView.setTitleText("影像报告");
		titleBarView.setBtnLeft(R.drawable.quit);
		titleBarView.getBtnLeft().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBarView.setRightText("全部");
		titleBarView.setTextRightOnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens only once the group list has loaded; playback is stopped and
				// the current index passed so the picker can mark it.
				if(groupList!=null) {
					surfaceView.setPlaying(false);
					Intent intent = new Intent(context, DcmGroupShowActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("dcmGroupList", groupList);
					bundle.putInt("groupIndex", groupPosition);
					bundle.putSerializable("docIndex", docIndex);
					intent.putExtras(bundle);
					startActivityForResult(intent, REQUEST_CODE_GROUP);
				}
			}
		});
	}

	/**
	 * Finds which file holds the shown image by subtracting each earlier file's image count from a
	 * one-based position. Example: files with 3 and 4 images and currentPosition 4 give temp 5;
	 * the first file is too small so temp becomes 2, and the second file, holding 4, is chosen.
	 * MRN and size are always cleared.
	 */
	private void updateTagInfo() {
		if (currentGroup != null && currentGroup.getDcmFileInfos() != null) {
			List<DcmFileInfo> dcmFileInfos = currentGroup.getDcmFileInfos();
			DcmFileInfo displayDcmFile = null;
			// 1-based index of the shown image, reduced by each file's image count until the containing file is found
			int temp = currentPosition + 1;
			for (DcmFileInfo dcmFileInfo : dcmFileInfos) {
				if (dcmFileInfo.getDcmImgs() != null && dcmFileInfo.getDcmImgs().size() >= temp) {
					displayDcmFile = dcmFileInfo;
					break;
				} else {
					int fileImgCount;
					if (dcmFileInfo.getDcmImgs() != null) {
						fileImgCount = dcmFileInfo.getDcmImgs().size();
					} else {
						fileImgCount = 0;
					}
					temp -= fileImgCount;
				}
			}
			if (displayDcmFile != null) {
				DcmTag dcmTag = displayDcmFile.getTags();
				patientNameView.setText(dcmTag.getPatientsName());
				studyDateView.setText(dcmTag.getStudyDate());
				studyTimeView.setText(dcmTag.getStudyTime());
				mrnView.setText("");
				sizeView.setText("");
				windowWidthView.setText(dcmTag.getWindowWidth());
				windowCenterView.setText(dcmTag.getWindowCenter());
			}
			int groupCount = 0;
			if (groupList != null) {
				groupCount = groupList.size();
			}
			// Shows the group counter, with 0 as total when no group list has loaded.
			dicomTextView.setText((groupPosition + 1) + "/" + groupCount);
		}
	}
}
