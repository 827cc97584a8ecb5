/*
 * Displays the photos in the shared ClientConfig.photoBeanList as swipeable, zoomable pages and
 * has TFFMobileApi start each selected photo, passing devIp and pinCode. onCreate reads the launch
 * intent, builds the views and pager, and starts the tapped photo. Each later page selection
 * starts the new photo, unless it comes within 200 ms of the last accepted one. Zoom and pan on
 * the current page go to the SDK through onMove, and zoom values the SDK sends back arrive as
 * UPDATE_PHOTOSCALE messages. Resume and several SDK messages set a flag on a shared lock
 * singleton and notify it, to wake a thread waiting on that object.
 */
package com.quatetor.testtffmobilesdk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatetor.testtffmobilesdk.R;
import com.quatetor.testtffmobilesdk.common.ClientConfig;
import com.quatetor.testtffmobilesdk.component.TouchImageView;
import com.quatetor.testtffmobilesdk.utils.CommonUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.torsavel.mobile.common.PlayLockObject;
import com.torsavel.mobile.common.StopLockObject;
import com.torsavel.mobile.common.TimeoutLockObject;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.sdk.TFFMobileApi;

/**
 * Implements the touch listener so that onMove is called for whichever page view initImageView
 * last registered.
 */
public class PhotoPlayActivity extends com.torsavel.mobile.base.BaseActivity implements TouchImageView.OnTouchImageViewListener
{
	private static final String TAG = PhotoPlayActivity.class.getSimpleName();
	private ImageView iv_back;
	private TextView photo_name;
	private String devIp = null;
	private String name = null;
	private String path = null;
	private int clicked_position = 0; //记录点击的图片的位置
	private ViewPager pager;
	/**
	 * View of the current primary page, assigned in setPrimaryItem; it stays null until the first
	 * layout pass, so onMove and UPDATE_PHOTOSCALE check it first.
	 */
	private TouchImageView touchImageView;
	private int pinCode = 0;
	/**
	 * Set by setPrimaryItem and after each accepted page start; it is logged when START_MOVIE
	 * arrives.
	 */
	private int prePosition = 0;
	/**
	 * Last selected page, recorded even when the selection is throttled and nothing is started.
	 */
	private int tempPosition = 0;
	private int scrollTimeTag = 0;
	/**
	 * Time in ms of the last page selection that was let through the 200 ms throttle in
	 * onPageSelected.
	 */
	private long lastPlayTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_play);
		initIntentValue();	//初始化意图里带的值
		initView();
		// Must run after initIntentValue and initView, because it needs clicked_position and the
		// pager they set.
		initPageView(pager,clicked_position);
		
		// path is null when the intent lacked a "path" extra, and then nothing is started until
		// the user swipes.
		if(null != path)
		{
			TFFMobileApi.getInstance().startTffMovie(3,devIp,path,pinCode); //3：图片类型
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.e(TAG,"onDestroy");
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		Log.e(TAG,"onRestart");
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Log.e(TAG,"onStart");
	}
	
	@Override
	protected void onStop()
	{
		Log.e(TAG,"onStop");
		super.onStop();
	}

	@Override
	protected void onResume()
	{
		Log.e(TAG,"PhotoPlayActivity.onResume() enter.");
		super.onResume();
		//PhotoPlayActivity界面show出来，释放PlayLockObject锁
		synchronized (PlayLockObject.getInstance())
		{
			Log.e(TAG,"PhotoPlayActivity.onResume() release PlayLockObject");
			// The flag is set and notify is called while holding the object's monitor, which Java
			// requires for notify.
			PlayLockObject.getInstance().setLockFlag(1);
			PlayLockObject.getInstance().notify();
		}

		Log.e(TAG,"PhotoPlayActivity.onResume() exit.");
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		Log.e(TAG,"onPause");
	}

	/* 初始化意图传过来的数据 */
	private void initIntentValue()
	{
		Intent intent = getIntent();
		if(intent != null)
		{
			devIp = intent.getStringExtra("devIp"); //设备IP
			name = intent.getStringExtra("name"); //图片名
			path = intent.getStringExtra("path"); 
			// Missing extras fall back to 0, so an intent with no position opens the first page.
			pinCode = intent.getIntExtra("pin_code",0);
			clicked_position = intent.getIntExtra("clicked_position",0);

			Log.e(TAG,"initIntentValue() clicked_position="+clicked_position+"; devIp="+devIp+"; name="+name+"; path="+path);
		}
	}
	
	private void initView()
	{
		photo_name = (TextView) findViewById(R.id.photo_name); 
		pager = (ViewPager) findViewById(R.id.pager);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The back icon stops the SDK movie before closing, as the system back key does in
				// onBackPressed.
				TFFMobileApi.getInstance().stopTffMovie();
				finish();
			}
		});
		photo_name.setText(name);
	}
	
	//初始化图片翻页的ViewPager及其适配器
	private void initPageView(ViewPager pager, int photo_index)
	{
		// 图片显示选项
		DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.build();
		
		new DisplayImageOptions.Builder()
				.build();
		
		// The pager builds one TouchImageView per page on demand and loads its image
		// asynchronously, using the displayImageOptions captured from this method.
		pager.setAdapter(new PagerAdapter()
		{
			
					public Object instantiateItem(ViewGroup container, int position){
						
						TouchImageView tiv = new TouchImageView(PhotoPlayActivity.this);
						getImageLoader(getApplicationContext()).displayImage("file://"+ ClientConfig.photoBeanList.get(position).getImage_path(), tiv, displayImageOptions);
						
						container.addView(tiv);
						return tiv;
					}
					
					public void destroyItem(ViewGroup container, int position, Object object) {
						TouchImageView tiv = (TouchImageView)object;
						if(null != tiv){
							// Reset zoom so a recycled position does not keep an old zoom state.
							tiv.resetZoom();
						}
						container.removeView(tiv);
					}

					@Override
					public boolean isViewFromObject(View view, Object object) {
						// Identity works because instantiateItem returns the view itself as the
						// page key.
						return view==object;
					}

					@Override
					public int getCount() {
						// The page count follows the shared list, and ViewPager throws if that
						// list changes size without notifyDataSetChanged.
						return ClientConfig.photoBeanList.size();
					}
					
					//记录当前显示的页，并初始化其图片组件
					@Override
					public void setPrimaryItem(ViewGroup container, int position, Object object) {
						// Runs on every layout pass; the view is initialised and its zoom reset
						// only when the page changes.
						prePosition = position;
						if (touchImageView != object) {
							touchImageView = (TouchImageView) object;
							initImageView(touchImageView);
						}
					}
				});
		
		// The page is set before the listener is attached, so jumping to clicked_position does not
		// call onPageSelected and does not start again the photo onCreate already started.
		pager.setCurrentItem(photo_index);
		pager.setOnPageChangeListener(new PhotoChangeListener());
	}
	
	/**
	 * Called once each time a different page becomes primary: resets its zoom and routes its touch
	 * callbacks to this activity.
	 */
	private void initImageView(TouchImageView tiv){

		if(null != tiv){
			tiv.resetZoom();//图片在滑动到另一个图片时，要使其回复原先原比例
			tiv.setEnableSuperMin(true);
			tiv.setOnTouchImageViewListener(this);
		}
				
	}
	
	// 获取ImageLoader，未初始化时使用默认配置初始化
	private ImageLoader getImageLoader(Context context)
	{
		// The singleton is set up with the default configuration on first use only; later calls
		// reuse it.
		ImageLoader imageLoader = ImageLoader.getInstance();
		// 如果 ImageLoader 还没 init
		if(!imageLoader.isInited())
		{
			ImageLoaderConfiguration imageLoaderConfiguration = ImageLoaderConfiguration.createDefault(context);
			imageLoader.init(imageLoaderConfiguration);
		}
		return imageLoader;
	}

	@Override
	public void onMove()
	{
		if(null != touchImageView){
			// Sends the current zoom and the x and y of getScrollPosition, in the argument order
			// scalePhoto takes.
			float cur_zoom = touchImageView.getCurrentZoom();
			float center_x = touchImageView.getScrollPosition().x;
			float center_y = touchImageView.getScrollPosition().y;
			TFFMobileApi.getInstance().scalePhoto(center_x,center_y,cur_zoom);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
		}
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
		}

		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// super.onBackPressed finishes the activity first; the SDK movie is then stopped.
		TFFMobileApi.getInstance().stopTffMovie();
	}

	// 滚动图片监听器
	private class PhotoChangeListener implements ViewPager.OnPageChangeListener
	{

		@Override
		public void onPageSelected(int position)
		{
			Log.e(TAG,"onPageSelected() position="+position);
			tempPosition = position;
			
			long tempPlayTime = System.currentTimeMillis();
			// Example: a photo is accepted at t=1000, a swipe at t=1150 only shows a toast, and a
			// swipe at t=1250 starts its photo. The pager still moves on a rejected swipe.
			if(tempPlayTime - lastPlayTime < 200)
			{
				CommonUtil.showToast(PhotoPlayActivity.this, R.string.slide_too_fast);
			}
			else
			{
				lastPlayTime  = tempPlayTime;
				
				scrollTimeTag = 0;
				
				String path = ClientConfig.photoBeanList.get(position).getImage_path();
				
				// With a null path, the title and prePosition stay as they were.
				if(null == path) {
					showToast(R.string.photo_illegal);
				} else {
					TFFMobileApi.getInstance().startTffMovie(3,devIp,path,pinCode); //3：图片类型
					String name = ClientConfig.photoBeanList.get(position).getImage_name();
					photo_name.setText(name);
					prePosition = position;
				}
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
		}

	}

	@Override
	public void initHandler()
	{
		getHandler();
	}

	@Override
	public void handleMessages(Message msg, int what)
	{
		super.handleMessages(msg, what);

		switch(what)
		{
			case What.REQUEST_TIMEOUT:
				// finish only schedules closing, so the notify below still runs after it.
				TFFMobileApi.getInstance().stopServer(); //超时后，释放Server
				showToast(R.string.request_timeout);
				finish();

				//信号量，通知等待的线程
				synchronized (TimeoutLockObject.getInstance())
				{
					Log.e(TAG,TAG+" handleMessages() case What.REQUEST_TIMEOUT");
					TimeoutLockObject.getInstance().setLockFlag(1);
					TimeoutLockObject.getInstance().notify();
				}
				break;
			case What.STOP_MOVIE:
				TFFMobileApi.getInstance().stopServer();
				finish();

				//信号量，通知等待的线程
				synchronized (StopLockObject.getInstance())
				{
					Log.e(TAG,TAG+" handleMessages() case What.STOP_MOVIE");
					StopLockObject.getInstance().setLockFlag(1);
					StopLockObject.getInstance().notify();
				}
				break;
			case What.START_MOVIE:
				Log.e(TAG, TAG+" handleMessages() case What.START_MOVIE, prePosition="+prePosition+"; tempPosition="+tempPosition);
				// Sets the shared ClientConfig.isInputedPinCode flag to 1 whenever START_MOVIE
				// arrives.
				ClientConfig.isInputedPinCode = 1;

				//信号量，通知等待的线程
				synchronized (PlayLockObject.getInstance())
				{
					Log.e(TAG,TAG+" handleMessages() case What.START_MOVIE");
					PlayLockObject.getInstance().setLockFlag(1);
					PlayLockObject.getInstance().notify();
				}
				break;
			case What.UPDATE_PHOTOSCALE:
				// msg.obj must be a float[] of at least three values. Element 2 goes first to
				// setZoom, followed by elements 0 and 1. A shorter array throws
				// ArrayIndexOutOfBoundsException.
				float[] photoScale = (float[])msg.obj;
				if(null != touchImageView){
					touchImageView.setZoom(photoScale[2], photoScale[0], photoScale[1]);
				}
				break;
				
			case What.VIDEONAME_TOO_LONG:
				// Unlike a timeout, this shows a toast but leaves the activity open.
				TFFMobileApi.getInstance().stopServer(); //视频名太长，释放Server
				showToast(R.string.video_name_too_long);
				break;
			default:
				break;
		}

	}

}
