/*
 * Drives video playback through TFFMobileApi, using the duration and name passed in the launch
 * intent. The screen has a play/pause toggle, a volume bar with mute and max icons, and a progress
 * bar for seeking. handleMessages reacts to SDK messages: it switches the play state and icon and
 * moves the progress display. Position updates are ignored while the progress bar is being dragged
 * and for 1000 ms after release. onResume and the START_MOVIE, STOP_MOVIE and REQUEST_TIMEOUT
 * messages set a flag on PlayLockObject and notify it. A receiver registered in onCreate and
 * unregistered in onDestroy closes the screen when the pin-code-error broadcast arrives.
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
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quatetor.testtffmobilesdk.R;
import com.quatetor.testtffmobilesdk.utils.CommonUtil;
import com.torsavel.mobile.common.PlayLockObject;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.sdk.TFFMobileApi;

public class VideoPlayActivity extends com.torsavel.mobile.base.BaseActivity
{
	private static final String TAG = VideoPlayActivity.class.getSimpleName();

	private String path = null; //视频路径
	private String name = null; //视频名
	/**
	 * Same unit as the position values in UPDATE_POS_UI messages, since it serves as the progress
	 * bar's max and as the clamp for those positions.
	 */
	private int duration = 0; //视频时长
	private int video_cur_pos = 0; //视频当前播放位置

	private ImageView iv_back; //返回键图片
	private ImageView video_vol_mute_img; //左静音键图片
	private ImageView video_vol_max_img; //右最大声音键图片
	private ImageView video_play_stop_img; //播放/停止键图片
	private TextView video_play_status_text; //播放状态提示文本
	private TextView video_cur_time_text; //视频当前播放时长提示文本
	private TextView video_duration_text; //视频时长提示文本
	private TextView video_play_name_text; //播放视频名提示文本
	private SeekBar video_vol_seekbar; //视频声音seekbar
	private SeekBar video_progress_seekbar; //视频播放进度seekbar
	/**
	 * Starts false, so the first accepted tap calls resumePlay. It changes only when START_MOVIE,
	 * RESUME_MOVIE or PAUSE_MOVIE arrives, not on the tap itself.
	 */
	private boolean isPlaying; //是否正在播放中，否则暂停播放中
	/**
	 * True from the start of a progress drag until 1000 ms after release; while true,
	 * UPDATE_POS_UI leaves the bar and time text alone.
	 */
	private boolean isSeekBarTouched;

	/**
	 * Time of the last accepted play/pause tap, used for the 2000 ms throttle.
	 */
	private long play_stop_img_click_time = 0; //点击播放/停止键时的系统时间ms
	private IntentFilter mFilter = new IntentFilter(); //意图过滤器
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_play);

		initIntentValue();	//初始化意图传过来的数据
		initView(); //初始化组件

		/* 注册广播 */
		mFilter.addAction("com.quatetor.testtffmobilesdk.ACTION_PIN_CODE_ERROR");
		// Registered here and unregistered in onDestroy; unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		registerReceiver(mReceiver, mFilter);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		//VideoPlayActivity界面show出来，释放PlayLockObject锁
		synchronized (PlayLockObject.getInstance())
		{
			Log.e(TAG,TAG+" onResume()");
			// The monitor must be held for notify, which is why the flag and notify sit inside
			// synchronized.
			PlayLockObject.getInstance().setLockFlag(1);
			PlayLockObject.getInstance().notify();
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		Log.e(TAG,"onPause");
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		Log.e(TAG,"onStop");
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	/* 初始化意图传过来的数据 */
	private void initIntentValue()
	{
		Intent intent = getIntent();
		if(null != intent)
		{
			path = intent.getStringExtra("video_path"); //视频路径
			name = intent.getStringExtra("video_name"); //视频名
			// A missing duration gives 0, so the bar's max is 0 and every reported position counts
			// as the end.
			duration = intent.getIntExtra("video_duration",0); //视频时长

			Log.e(TAG,"initIntentValue() duration=" + duration);
		}
	}

	/* 初始化组件 */
	private void initView()
	{
		iv_back = (ImageView) findViewById(R.id.iv_back);
		video_vol_mute_img = (ImageView) findViewById(R.id.video_vol_mute_img);
		video_vol_max_img = (ImageView) findViewById(R.id.video_vol_max_img);
		video_play_stop_img = (ImageView) findViewById(R.id.video_play_stop_img);
		iv_back.setOnClickListener(mOnClickListener);
		video_vol_mute_img.setOnClickListener(mOnClickListener);
		video_vol_max_img.setOnClickListener(mOnClickListener);
		video_play_stop_img.setOnClickListener(mOnClickListener);

		video_play_status_text = (TextView) findViewById(R.id.video_play_status_text);
		video_cur_time_text = (TextView) findViewById(R.id.video_cur_time_text);
		video_duration_text = (TextView) findViewById(R.id.video_duration_text);
		video_play_name_text = (TextView) findViewById(R.id.video_play_name_text);
		video_cur_time_text.setText(CommonUtil.formatTimeStr(video_cur_pos));
		video_duration_text.setText(CommonUtil.formatTimeStr(duration));
		video_play_name_text.setText(name);

		video_vol_seekbar = (SeekBar) findViewById(R.id.video_vol_seekbar);
		// The bar starts at 50, but nothing is sent to the SDK until the user changes the volume,
		// because the volume branch of onProgressChanged does nothing.
		video_vol_seekbar.setProgress(50);
		video_progress_seekbar = (SeekBar) findViewById(R.id.video_progress_seekbar);
		video_vol_seekbar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		video_progress_seekbar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		video_progress_seekbar.setProgress(0);
		// The max is the intent's duration, so bar progress maps directly to the value sent to
		// seekMediaProgress.
		video_progress_seekbar.setMax(duration);
	}

	/*视频组件点击监听器*/
	private View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int vId = v.getId();

			switch(vId)
			{
				case R.id.iv_back: //返回键
					TFFMobileApi.getInstance().stopTffMovie();
					finish();
					break;
				case R.id.video_vol_mute_img: //左静音键
					video_vol_seekbar.setProgress(0);
					// setProgress alone does not reach the SDK, so the volume is also sent here.
					TFFMobileApi.getInstance().setMediaVol(0, 0);
					break;
				case R.id.video_vol_max_img: //右最大声音键
					video_vol_seekbar.setProgress(100);
					TFFMobileApi.getInstance().setMediaVol(2, 100);
					break;
				case R.id.video_play_stop_img: //播放/停止键
					Log.e(TAG,"video_play_stop_img, isPlaying="+isPlaying);
					long curClickTime = System.currentTimeMillis();
					// Example: a tap at t=0 is accepted, a tap at t=1500 only shows a toast, and a
					// tap at t=2100 is accepted because it is compared with t=0.
					if(curClickTime - play_stop_img_click_time < 2000)
					{
						CommonUtil.showToast(VideoPlayActivity.this, R.string.click_too_fast);
					}
					else
					{
						play_stop_img_click_time = curClickTime;

						if(isPlaying)
						{
							TFFMobileApi.getInstance().pausePlay();
						}
						else
						{
							TFFMobileApi.getInstance().resumePlay();
						}
					}
					break;
			}
		}
	};

	/*seekbar拖动滚轴手势监听器*/
	private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			if(seekBar == video_vol_seekbar)
			{

			}
			else if(seekBar == video_progress_seekbar)
			{
				// Also runs when UPDATE_POS_UI calls setProgress, so the time text follows both
				// dragging and playback.
				video_cur_time_text.setText(CommonUtil.formatTimeStr(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			if(seekBar == video_vol_seekbar)
			{
				
			}
			else if(seekBar == video_progress_seekbar)
			{
				isSeekBarTouched = true;
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			if(seekBar == video_vol_seekbar)
			{
				int progress = seekBar.getProgress();
				seekBar.getMax();
				// Converts the bar to a percentage and truncates it: max 200 and progress 75 give
				// 37.5, sent as 37.
				float vol_progress = ((float)progress/(float)seekBar.getMax())*100f;
				int vol = (int)vol_progress;

				//设置视频/音频声音
				TFFMobileApi.getInstance().setMediaVol(2,vol);
			}
			else if(seekBar == video_progress_seekbar)
			{
				int progress = seekBar.getProgress();

				// The seek is sent only on release, not while dragging.
				TFFMobileApi.getInstance().seekMediaProgress(progress);

				// Until this Runnable clears the flag, UPDATE_POS_UI keeps leaving the bar and
				// time text alone.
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

	/* 监听广播 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Log.e(TAG,"mReceiver, action="+action);

			//PIN码错误时
			if("com.quatetor.testtffmobilesdk.ACTION_PIN_CODE_ERROR".equals(action))
			{
				
				// Closes without calling stopTffMovie, unlike the back icon and the back key.
				finish();
			}
		}
	};

	@Override
	public void onBackPressed()
	{
		// Stops the SDK movie and finishes directly, without calling super.onBackPressed.
		TFFMobileApi.getInstance().stopTffMovie();
		finish();
	}
	
	@Override
	public void initHandler()
	{
		getHandler();
	}

	@Override
	public void handleMessages(Message message, int what)
	{
		super.handleMessages(message, what);

		switch(what)
		{
			// A timeout stops the server, notifies PlayLockObject and shows a toast, but leaves
			// the screen open.
			case What.REQUEST_TIMEOUT:
				TFFMobileApi.getInstance().stopServer(); //超时后，释放Server
				Log.e(TAG,"REQUEST_TIMEOUT");

				//信号量，通知等待的线程
				synchronized (PlayLockObject.getInstance())
				{
					Log.e(TAG,TAG+" handleMessages() case What.START_MOVIE");
					PlayLockObject.getInstance().setLockFlag(1);
					PlayLockObject.getInstance().notify();
				}

				showToast(R.string.request_timeout);
				break;
			case What.STOP_MOVIE:
				TFFMobileApi.getInstance().stopServer();
				// finish only schedules closing, so the notify below still runs.
				finish();
				Log.e(TAG,"STOP_MOVIE");

				//信号量，通知等待的线程
				synchronized (PlayLockObject.getInstance())
				{
					Log.e(TAG,TAG+" handleMessages() case What.STOP_MOVIE");
					PlayLockObject.getInstance().setLockFlag(1);
					PlayLockObject.getInstance().notify();
				}
				break;
			case What.START_MOVIE:
				Log.e(TAG,"START_MOVIE");
				isPlaying = true;
				video_play_stop_img.setImageResource(R.drawable.music_bottom_stop_selector);
				video_play_status_text.setText(R.string.video_playing);

				//信号量，通知等待的线程
				synchronized (PlayLockObject.getInstance())
				{
					Log.e(TAG,TAG+" handleMessages() case What.START_MOVIE");
					PlayLockObject.getInstance().setLockFlag(1);
					PlayLockObject.getInstance().notify();
				}
				break;
			case What.RESUME_MOVIE:
				// message.obj must be a non-null Boolean, since unboxing null throws
				// NullPointerException. The flag is only logged, and the UI goes to the playing
				// state either way.
				boolean isResumeOk = (Boolean) message.obj;
				Log.e(TAG,"RESUME_MOVIE, isResumeOk="+isResumeOk);
				isPlaying = true;
				video_play_stop_img.setImageResource(R.drawable.music_bottom_stop_selector);
				video_play_status_text.setText(R.string.video_playing);
				break;
			case What.PAUSE_MOVIE:
				boolean isPauseOk = (Boolean) message.obj;
				Log.e(TAG, "PAUSE_MOVIE, isPauseOk="+isPauseOk);
				isPlaying = false;
				video_play_stop_img.setImageResource(R.drawable.music_bottom_play_selector);
				video_play_status_text.setText(R.string.video_pause);
				break;
			case What.VIDEONAME_TOO_LONG:
				Log.e(TAG,"VIDEONAME_TOO_LONG");
				// Stops the server without a toast and keeps the screen open.
				TFFMobileApi.getInstance().stopServer(); //视频名太长，释放Server
				break;

			case What.UPDATE_POS_UI: //播放位置变化
				// message.obj must be an Integer. Positions at or past the end are clamped: with
				// duration 300, a position of 305 shows 300 and fills the bar.
				video_cur_pos = (Integer) message.obj;
				if(!isSeekBarTouched)
				{
					if(video_cur_pos >= duration)
					{
						video_cur_time_text.setText(CommonUtil.formatTimeStr(duration));
						video_progress_seekbar.setProgress(duration);
					}
					else
					{
						video_cur_time_text.setText(CommonUtil.formatTimeStr(video_cur_pos));
						video_progress_seekbar.setProgress(video_cur_pos);
					}
				}
				break;
			default:
				break;
		}
	}
}
