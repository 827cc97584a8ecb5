/*
 * Remote-control screen for media that a selected device plays: taps and seek-bar drags become
 * commands sent through the application's udpService, and incoming handler messages update the
 * bar, the play-state icon and text, or close the screen. Starting state is read once from
 * DeviceManager.nowPlaying in onCreate, and each position report writes back into
 * nowPlaying.position. The seeking flag links the drag listener to handleMessages, so device
 * reports update the stored position but not the thumb while a drag is in progress or for a second
 * after a seek is sent. Several cases set a flag of 1 on a shared lock singleton and call notify
 * inside its monitor, waking a thread that waits on it elsewhere.
 */
package com.torsavel.mobile.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torsavel.mobile.R;
import com.torsavel.mobile.base.BaseActivity;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.common.PlayLockObject;
import com.torsavel.mobile.common.StopLockObject;
import com.torsavel.mobile.common.TimeoutLockObject;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.component.net.ServerController;
import com.torsavel.mobile.component.net.UdpService;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.util.DebugLog;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class PlayVideoActivity extends BaseActivity implements View.OnClickListener {

	public static final String TAG = PlayVideoActivity.class.getSimpleName();
	private ImageView backImageView;
	private ImageView settingImageView;
	private TextView titleTextView;
	private TextView videoNameTextView;
	private TextView stateTextView;
	private TextView exitTextView;
	private ImageView controlImageView;
	private ImageView volumeDecreaseImageView;

	private ImageView volumeIncreaseImageView;
	private LinearLayout seekBarLayout;
	private SeekBar seekBar;
	private TextView durationTextView;
	TextView currentPositionTextView;
	private boolean playing;
	/**
	 * Formats millisecond counts as elapsed time once its zone is GMT+0: 90000 ms shows as
	 * 00:01:30. HH is hour of day, so 90000000 ms (25 hours) shows as 01:00:00.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	private int movieType;

	private long lastTime = 0;

	private long lastSeekTime = 0;

	/**
	 * True from the start of a drag until the drag ends with no seek, or until 1000 ms after a
	 * seek is sent; while it is true, UPDATE_POS_UI leaves the bar alone.
	 */
	boolean seeking;
	/**
	 * Last position in ms reported by the device, or taken from nowPlaying at creation; a drag's
	 * start point is read from here, not from the thumb.
	 */
	int currentProgress;
	private int durationMs;
	private String videoUrl;
	int lastProgress;
	int changedProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);

		timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		backImageView = (ImageView) findViewById(R.id.back_imageView);
		settingImageView = (ImageView) findViewById(R.id.setting_imageView);
		titleTextView = (TextView) findViewById(R.id.title_textView);
		settingImageView.setVisibility(View.INVISIBLE);
		videoNameTextView = (TextView) findViewById(R.id.video_name_textView);
		stateTextView = (TextView) findViewById(R.id.video_state_textView);
		exitTextView = (TextView) findViewById(R.id.video_exit_textView);
		controlImageView = (ImageView) findViewById(R.id.video_control_imageView);
		volumeDecreaseImageView = (ImageView) findViewById(R.id.video_volumeDecrease_imageView);
		volumeIncreaseImageView = (ImageView) findViewById(R.id.video_volumeIncrease_imageView);
		seekBarLayout = (LinearLayout) findViewById(R.id.video_seekBar_layout);
		seekBar = (SeekBar) seekBarLayout.findViewById(R.id.seekBar);
		durationTextView = (TextView) seekBarLayout.findViewById(R.id.seekBar_duration_textView);
		currentPositionTextView = (TextView) seekBarLayout.findViewById(R.id.seekBar_currentPosition_textView);

		backImageView.setOnClickListener(this);
		controlImageView.setOnClickListener(this);
		volumeDecreaseImageView.setOnClickListener(this);
		volumeIncreaseImageView.setOnClickListener(this);
		exitTextView.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar slider) {
				changedProgress = slider.getProgress();
				// Worked case: a drag from 60000 to 75000 gives offset 15000, so
				// sendMoviePos(75000) is sent and seeking stays true for one more second; a drag
				// from 60000 to 60800 gives 800 and sends nothing.
				int offset = Math.abs(changedProgress - lastProgress);
				DebugLog.logFormat("changedPreValue=%s,changedAfterValue=%s,offset=%s", lastProgress, changedProgress,
						offset);
				// A seek is sent only when the thumb moved more than 1000 ms from where the drag
				// began; smaller drags send nothing and let device progress through again at once.
				if (offset > 1000) {
					DebugLog.logVerbose("changedAfterValue=" + changedProgress);
					// 向服务器端发送同步请求
					ClientApplication.getInstance().udpService.sendMoviePos(changedProgress);
					// Keeping seeking set for 1000 ms after the command means position reports
					// received in that second update nowPlaying but do not move the thumb.
					sendHandlerPostDelayed(new Runnable() {

						@Override
						public void run() {
							seeking = false;
						}
					}, 1000);
				} else {
					seeking = false;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar slider) {
				// Raising seeking here stops UPDATE_POS_UI from moving the bar under the finger
				// for the length of the drag.
				lastProgress = currentProgress;
				seeking = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Runs for user drags and for setProgress calls alike, since fromUser is ignored,
				// so the position label follows the thumb in both cases.
				currentPositionTextView.setText(timeFormat.format(progress));
			}
		});
		timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		titleTextView.setText(DeviceManager.nowPlaying.title);
		videoNameTextView.setText(DeviceManager.nowPlaying.name);
		// Initial state comes from the shared nowPlaying: position, duration, path (the URL)
		// and mediaType (the movie type).
		currentProgress = DeviceManager.nowPlaying.position;
		durationMs = DeviceManager.nowPlaying.duration;
		videoUrl = DeviceManager.nowPlaying.path;
		movieType = DeviceManager.nowPlaying.mediaType;
		currentPositionTextView.setText(timeFormat.format(currentProgress));
		durationTextView.setText(timeFormat.format(durationMs));
		// setMax runs before setProgress, so a position above the default maximum of 100 is
		// not clamped to it.
		seekBar.setMax(durationMs);
		seekBar.setProgress(currentProgress);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is set before notify so a woken waiter sees 1; notify must be called while
		// holding the monitor, otherwise Java throws IllegalMonitorStateException.
		synchronized (PlayLockObject.getInstance()) {
			DebugLog.logDebug(TAG, TAG + " onResume()");
			PlayLockObject.getInstance().setLockFlag(1);
			PlayLockObject.getInstance().notify();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugLog.logLocation();
	}

	@Override
	public void onBackPressed() {
		// 系统返回键重写
		finish();
	}

	@Override
	public void handleMessages(Message msg, int what) {
		super.handleMessages(msg, what);
		switch (what) {
		case What.REQUEST_TIMEOUT:// 请求超时
			// finish only schedules the close, so the lines after it still run and the waiter on
			// TimeoutLockObject is woken after the server is stopped and the toast queued.
			ServerController.getInstance().stopServer();
			showToast(R.string.request_timeout);
			finish();
			synchronized (TimeoutLockObject.getInstance()) {
				DebugLog.logDebug(TAG, TAG + " handleMessages() case What.REQUEST_TIMEOUT");
				TimeoutLockObject.getInstance().setLockFlag(1);
				TimeoutLockObject.getInstance().notify();
			}
			break;

		case What.START_MOVIE:// 开始播放
			synchronized (PlayLockObject.getInstance()) {
				DebugLog.logDebug(TAG, TAG + " handleMessages() case What.START_MOVIE");
				PlayLockObject.getInstance().setLockFlag(1);
				PlayLockObject.getInstance().notify();
			}

			break;
		case What.STOP_MOVIE:// 停止影片
			ServerController.getInstance().stopServer();
			// nowPlaying is cleared before the screen closes and before the waiter on
			// StopLockObject is woken.
			DeviceManager.nowPlaying.reset();
			finish();
			synchronized (StopLockObject.getInstance()) {
				DebugLog.logDebug(TAG, TAG + " handleMessages() case What.STOP_MOVIE");
				StopLockObject.getInstance().setLockFlag(1);
				StopLockObject.getInstance().notify();
			}
			break;
		case What.VIDEONAME_TOO_LONG:// 视频名称过长

			// Unlike the timeout and stop cases, the server is stopped but the screen stays open
			// and no lock is notified.
			ServerController.getInstance().stopServer();
			showToast(R.string.video_name_too_long);
			break;

		case What.UPDATE_POS_UI:// 播放视频，更改SeekBar
			// msg.obj must be a boxed Integer or the cast throws; the position is stored in
			// nowPlaying even while seeking, and only the bar update is skipped.
			currentProgress = (int) msg.obj;
			DeviceManager.nowPlaying.position = currentProgress;
			if (!seeking)// 不在进行拖动时才会刷新UI
			{
				seekBar.setProgress(currentProgress);
			}
			break;
		case What.RESUME_MOVIE:// 暂停/播放切换
			// RESUME_MOVIE and PAUSE_MOVIE both pass their Boolean payload to updatePlayState,
			// which treats them the same.
			updatePlayState((boolean) msg.obj);
			break;
		case What.PAUSE_MOVIE:// 更新播放状态
			updatePlayState((boolean) msg.obj);
			break;
		default:
			break;
		}
	}

	private void updatePlayState(boolean isPlaying) {
		// The new playing flag is true exactly when the stored flag and isPlaying differ, and then
		// the play icon with the pause text is shown; when they match, the stop icon with the
		// playing text is shown and the flag becomes false. Trace: playing false and isPlaying
		// true gives true; a second true then gives false.
		if (playing) {
			if (!isPlaying) {
				controlImageView.setImageResource(R.drawable.icon_video_play);
				stateTextView.setText(R.string.video_pause);
				playing = true;
				return;
			}
		} else {
			if (isPlaying) {
				controlImageView.setImageResource(R.drawable.icon_video_play);
				stateTextView.setText(R.string.video_pause);
				playing = true;
				return;
			}
		}
		controlImageView.setImageResource(R.drawable.icon_video_stop);
		stateTextView.setText(R.string.video_playing);
		playing = false;
	}

	@Override
	public void initHandler() {
		getHandler();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.back_imageView) {
			DebugLog.logInfo("back_imageView");
			finish();
		} else if (id == R.id.video_control_imageView) {
			DebugLog.logInfo("video_control_imageView");
			// 1.设置按钮状态
			if (playing) {
				controlImageView.setImageResource(R.drawable.icon_video_stop_press);
				ClientApplication.getInstance().udpService.sendMovieResume();
			} else {
				controlImageView.setImageResource(R.drawable.icon_video_play_press);
				ClientApplication.getInstance().udpService.sendMoviePause();
			}
		} else if (id == R.id.video_volumeDecrease_imageView) {
			DebugLog.logFormat("volume_debug", "vol -");
			ClientApplication.getInstance().udpService.sendMovieVolSub();
		} else if (id == R.id.video_volumeIncrease_imageView) {
			DebugLog.logFormat("volume_debug", "vol +");
			ClientApplication.getInstance().udpService.sendMovieVolumeAdd(0);

		} else if (id == R.id.video_exit_textView) {
			DebugLog.logInfo("video_exit_textView");
			// The action depends on the label's current text: stop_play sends a stop, start_play
			// starts the server with videoUrl, and any other text does nothing.
			if (exitTextView.getText().equals(getText(R.string.stop_play))) {
				ClientApplication.getInstance().udpService.sendMovieStop();
			} else if (exitTextView.getText().equals(getText(R.string.start_play))) {

				boolean serverStartedSuccess = ServerController.getInstance().startServer(videoUrl);
				// A failed server start is only logged; no command goes to the device and no
				// message is shown.
				if (!serverStartedSuccess) {
					DebugLog.logVerbose("serverStartedSuccess=" + serverStartedSuccess);
				} else {
					DebugLog.logVerbose("serverStartedSuccess=" + serverStartedSuccess);
					// 向设备端发送播放命令
					if (DeviceManager.getDeviceCount() > 0) {
						// The command is chosen by movieType and sent to DeviceManager.selectedIp
						// with the displayed name; a type that is neither video nor music sends
						// nothing.
						if (movieType == UdpService.EnumMovieType.video.value) {
							ClientApplication.getInstance().udpService.startMovieSession(DeviceManager.selectedIp,
									videoNameTextView.getText().toString());
						} else if (movieType == UdpService.EnumMovieType.music.value) {
							ClientApplication.getInstance().udpService.sendMusicPlay(DeviceManager.selectedIp,
									videoNameTextView.getText().toString());
						}
					} else {
						showToast(R.string.device_unsearched);
					}
				}
			}
		}
	}

}
