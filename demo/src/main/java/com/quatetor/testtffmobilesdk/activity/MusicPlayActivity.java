/*
 * Drives playback on the connected device from the phone's track list. onCreate takes the device
 * address, PIN, track index, duration, position and play state from the intent. Buttons and seek
 * bars call the SDK, and the device's answers come back as handler messages that set isPlaying and
 * isPlaybackStopped and redraw the screen. playIndex is the one place a track is started, reading
 * ClientConfig.audioBeanList. Position messages move the progress bar unless the user is dragging
 * it. A device-removed broadcast, a PIN error or the back paths close the screen; only the back
 * paths first report cur_index.
 */
package com.quatetor.testtffmobilesdk.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quatetor.testtffmobilesdk.R;
import com.quatetor.testtffmobilesdk.bean.AudioBean;
import com.quatetor.testtffmobilesdk.common.ClientConfig;
import com.quatetor.testtffmobilesdk.common.Constant;
import com.quatetor.testtffmobilesdk.utils.CommonUtil;
import com.torsavel.mobile.common.PlayLockObject;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.sdk.TFFMobileApi;

/**
 * Remote music control screen, opened from the music tab's bottom bar: previous/next track,
 * play/pause, volume and seek. Leaving it does not stop the music; it tells MusicFragment which
 * track it ended on (ACTION_FINISH_MUSIC_PLAY_ACTIVITY, extra cur_index).
 */
public class MusicPlayActivity extends com.torsavel.mobile.base.BaseActivity
{
	private static final String TAG = MusicPlayActivity.class.getSimpleName();

	private String devIp = null;
	/**
	 * -1 when the intent has no PIN; it is passed unchanged to every startTffMovie call.
	 */
	private int pin_code = -1;
	private int cur_index = 0; //当前曲目在ClientConfig.audioBeanList中的位置
	private int duration = 0; //时长ms
	private int music_cur_pos = 0; //当前播放位置ms
	private boolean isPlaying;
	/**
	 * True after a stop, timeout or long-name event: play then starts the track again.
	 */
	private boolean isPlaybackStopped;
	/**
	 * While true, UPDATE_POS_UI stores the position but leaves the bar alone, so a drag is not
	 * pulled back.
	 */
	private boolean isSeekBarTouched;
	/**
	 * Time of the last accepted press in ms; starting at 0 lets the first press pass the 2000 ms
	 * check.
	 */
	private long clickTime = 0;

	private ImageView music_cover_img;
	private ImageView music_play_stop_img;
	private TextView music_play_name_text;
	private TextView music_play_artist_text;
	private TextView music_cur_time_text;
	private TextView music_duration_text;
	private SeekBar music_progress_seekbar;
	private SeekBar music_vol_seekbar;

	/**
	 * Registered at the end of onCreate and removed in onDestroy; it finishes without the
	 * cur_index report that closeAndReport sends.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			//设备已移除
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_play);

		Intent intent = getIntent();
		devIp = intent.getStringExtra("devIp");
		pin_code = intent.getIntExtra("pin_code", -1);
		// An index into ClientConfig.audioBeanList; 0 when the extra is missing.
		cur_index = intent.getIntExtra("clicked_position", 0);
		duration = intent.getIntExtra("music_duration", 0);
		music_cur_pos = intent.getIntExtra("music_cur_pos", 0);
		isPlaying = intent.getBooleanExtra("isPlaying", false);

		music_cover_img = (ImageView) findViewById(R.id.music_cover_img);
		music_play_stop_img = (ImageView) findViewById(R.id.music_play_stop_img);
		music_play_name_text = (TextView) findViewById(R.id.music_play_name_text);
		music_play_artist_text = (TextView) findViewById(R.id.music_play_artist_text);
		music_cur_time_text = (TextView) findViewById(R.id.music_cur_time_text);
		music_duration_text = (TextView) findViewById(R.id.music_duration_text);
		music_progress_seekbar = (SeekBar) findViewById(R.id.music_progress_seekbar);
		music_vol_seekbar = (SeekBar) findViewById(R.id.music_vol_seekbar);
		findViewById(R.id.iv_back).setOnClickListener(mOnClickListener);
		findViewById(R.id.music_prev_btn).setOnClickListener(mOnClickListener);
		findViewById(R.id.music_next_btn).setOnClickListener(mOnClickListener);
		music_play_stop_img.setOnClickListener(mOnClickListener);
		music_progress_seekbar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		music_vol_seekbar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		// This only moves the bar: the device volume is sent from onStopTrackingTouch, not from
		// onProgressChanged.
		music_vol_seekbar.setProgress(50);

		music_play_name_text.setText(intent.getStringExtra("music_name"));
		music_play_artist_text.setText(intent.getStringExtra("music_artist"));
		// Draws the position and play state from the intent before any device message arrives.
		showProgress();
		updatePlayUi();

		registerReceiver(mReceiver, new IntentFilter(Constant.ACTION_DEVICE_REMOVED_FROM_SDK));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		//界面show出来，释放PlayLockObject锁
		synchronized (PlayLockObject.getInstance())
		{
			PlayLockObject.getInstance().setLockFlag(1);
			PlayLockObject.getInstance().notify();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onBackPressed()
	{
		// The system back key takes the same path as the back image, so the track is reported
		// either way.
		closeAndReport();
	}

	/* 关闭界面，音乐继续播放，告知MusicFragment当前曲目 */
	private void closeAndReport()
	{
		Intent it = new Intent(Constant.ACTION_FINISH_MUSIC_PLAY_ACTIVITY);
		it.putExtra("cur_index", cur_index);
		sendBroadcast(it);
		finish();
	}

	/* 播放列表中index位置的歌曲 */
	private void playIndex(int index)
	{
		// Throws IndexOutOfBoundsException outside the list; prev and next check the bounds first,
		// and the replay branch reuses cur_index.
		AudioBean audioBean = ClientConfig.audioBeanList.get(index);
		int callCode = TFFMobileApi.getInstance().startTffMovie(2, devIp, audioBean.getAudio_path(), pin_code);
		Log.e(TAG, "playIndex() index=" + index + "; callCode=" + callCode);
		// A non-zero code means the request failed; only the toast is shown and nothing else
		// changes.
		if (callCode != 0)
		{
			showToast(R.string.music_play_failed);
			return;
		}
		// The screen moves to the new track only after a successful call; isPlaying is left for
		// START_MOVIE to set.
		cur_index = index;
		duration = audioBean.getAudio_duration();
		music_cur_pos = 0;
		music_play_name_text.setText(audioBean.getAudio_display_name());
		music_play_artist_text.setText(audioBean.getAudio_artist());
		showProgress();
	}

	private void showProgress()
	{
		music_progress_seekbar.setMax(duration);
		// The position is clamped to the duration, e.g. 201500 with a duration of 200000 shows
		// 200000, which also keeps it within the bar's max.
		music_progress_seekbar.setProgress(Math.min(music_cur_pos, duration));
		music_cur_time_text.setText(CommonUtil.formatTimeStr(Math.min(music_cur_pos, duration)));
		music_duration_text.setText(CommonUtil.formatTimeStr(duration));
	}

	/* 播放状态：按键图片，封面旋转 */
	private void updatePlayUi()
	{
		// Each call while playing restarts the cover animation from its beginning.
		if (isPlaying)
		{
			music_play_stop_img.setImageResource(R.drawable.music_bottom_stop_selector);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.music_cover_anim);
			anim.setInterpolator(new LinearInterpolator());
			music_cover_img.startAnimation(anim);
		}
		else
		{
			music_play_stop_img.setImageResource(R.drawable.music_bottom_play_selector);
			music_cover_img.clearAnimation();
		}
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int vId = v.getId();
			// Back skips the click throttle below.
			if (vId == R.id.iv_back)
			{
				closeAndReport();
				return;
			}
			// Presses less than 2000 ms after the last accepted one only show a toast.
			long curClickTime = System.currentTimeMillis();
			if (curClickTime - clickTime < 2000)
			{
				CommonUtil.showToast(MusicPlayActivity.this, R.string.click_too_fast);
				return;
			}
			clickTime = curClickTime;
			switch (vId)
			{
				case R.id.music_prev_btn:
					if (cur_index <= 0)
					{
						CommonUtil.showToast(MusicPlayActivity.this, R.string.the_first_one);
					}
					else
					{
						playIndex(cur_index - 1);
					}
					break;
				case R.id.music_next_btn:
					// With an empty list size()-1 is -1, so next only shows the toast.
					if (cur_index >= ClientConfig.audioBeanList.size() - 1)
					{
						CommonUtil.showToast(MusicPlayActivity.this, R.string.the_last_one);
					}
					else
					{
						playIndex(cur_index + 1);
					}
					break;
				case R.id.music_play_stop_img:
					// The state changes only when the device answers (START_MOVIE/RESUME_MOVIE/PAUSE_MOVIE).
					if (isPlaying)
					{
						TFFMobileApi.getInstance().pausePlay();
					}
					else if (!isPlaybackStopped)
					{
						TFFMobileApi.getInstance().resumePlay();
					}
					else
					{
						playIndex(cur_index);
					}
					break;
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			if (seekBar == music_progress_seekbar)
			{
				// Runs for drags and for the setProgress in showProgress alike, so the time text
				// follows both.
				music_cur_time_text.setText(CommonUtil.formatTimeStr(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			if (seekBar == music_progress_seekbar)
			{
				isSeekBarTouched = true;
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			if (seekBar == music_vol_seekbar)
			{
				// Sends the bar as a 0-100 percentage, e.g. progress 50 of max 200 sends 25; the
				// float division keeps the fraction until the cast.
				TFFMobileApi.getInstance().setMediaVol(2, (int) ((float) seekBar.getProgress() / (float) seekBar.getMax() * 100f));
			}
			else
			{
				// The bar's max is the duration in ms, so the progress sent is a position in ms.
				TFFMobileApi.getInstance().seekMediaProgress(seekBar.getProgress());
				// Position messages sent before the seek took effect are ignored for 1 s.
				sendHandlerPostDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						isSeekBarTouched = false;
					}
				}, 1000);
			}
		}
	};

	@Override
	public void initHandler()
	{
		getHandler();
	}

	@Override
	public void handleMessages(Message message, int what)
	{
		// The base class sees every message first.
		super.handleMessages(message, what);
		switch (what)
		{
			case What.REQUEST_TIMEOUT:
				// Besides stopping the server, a timeout releases PlayLockObject as START_MOVIE
				// does.
				TFFMobileApi.getInstance().stopServer();
				synchronized (PlayLockObject.getInstance())
				{
					PlayLockObject.getInstance().setLockFlag(1);
					PlayLockObject.getInstance().notify();
				}
				isPlaying = false;
				isPlaybackStopped = true;
				updatePlayUi();
				showToast(R.string.request_timeout);
				break;
			case What.START_MOVIE:
				synchronized (PlayLockObject.getInstance())
				{
					PlayLockObject.getInstance().setLockFlag(1);
					PlayLockObject.getInstance().notify();
				}
				isPlaying = true;
				isPlaybackStopped = false;
				updatePlayUi();
				break;
			// Unlike the timeout, this does not touch PlayLockObject.
			case What.STOP_MOVIE:
				TFFMobileApi.getInstance().stopServer();
				isPlaying = false;
				isPlaybackStopped = true;
				updatePlayUi();
				break;
			case What.RESUME_MOVIE:
				isPlaying = true;
				isPlaybackStopped = false;
				updatePlayUi();
				break;
			case What.PAUSE_MOVIE:
				isPlaying = false;
				isPlaybackStopped = false;
				updatePlayUi();
				break;
			case What.VIDEONAME_TOO_LONG:
				TFFMobileApi.getInstance().stopServer();
				// isPlaying and the play button image are left as they were.
				isPlaybackStopped = true;
				showToast(R.string.video_name_too_long);
				break;
			case What.PIN_CODE_INPUT_ERROR: // the music tab behind asks for the PIN again
				finish();
				break;
			case What.UPDATE_POS_UI: //播放位置变化
				// obj must be an Integer in ms, since unboxing a null would throw. During a drag
				// the value is kept, and it is drawn by the first message after the flag clears.
				music_cur_pos = (Integer) message.obj;
				if (!isSeekBarTouched)
				{
					showProgress();
				}
				break;
			default:
				break;
		}
	}
}
