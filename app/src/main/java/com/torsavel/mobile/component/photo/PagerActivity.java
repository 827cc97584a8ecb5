/*
 * Shows the shared DeviceManager.photoPaths list as full-screen pages in a ViewPager, loading each
 * path into a TouchImageView with Universal Image Loader. When playType is 0 it keeps a selected
 * device in step with the phone. Settling on a new page starts ServerController for that file and
 * sends its name over udpService. Rotations, zoom and scroll changes are sent as well, and leaving
 * sends an exit. Handler messages run the other way: UPDATE_PHOTOSCALE applies a remote zoom or
 * page step, and the movie and timeout messages set a shared lock object's flag and wake one
 * thread waiting on it.
 */
package com.torsavel.mobile.component.photo;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.torsavel.mobile.R;
import com.torsavel.mobile.util.DebugLog;
import com.torsavel.mobile.base.BaseActivity;
import com.torsavel.mobile.common.PlayLockObject;
import com.torsavel.mobile.common.StopLockObject;
import com.torsavel.mobile.common.TimeoutLockObject;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.component.net.ServerController;
import com.torsavel.mobile.ui.ClientApplication;

/**
 * Registers itself as each primary page's touch listener in initImageView, so onTransformChanged
 * fires for whichever page is in front.
 */
public class PagerActivity extends BaseActivity implements TouchImageView.OnTouchImageViewListener {
	public static final String TAG = PagerActivity.class.getSimpleName();

	private ImageView rotateLeftButton;
	private ImageView rotateRightButton;
	private ViewPager viewPager = null;
	/**
	 * Unrotated bitmap of the settled page, filled by the loadImage callbacks in onPageScrolled.
	 * It is null while loading or after a failure or cancel, and the rotate buttons do nothing
	 * while it is null.
	 */
	private Bitmap currentBitmap = null;
	TouchImageView touchImageView;
	/**
	 * Absolute angle in degrees, stepped by 90 and never wrapped: three left clicks give -270. It
	 * returns to 0 whenever the shown page changes.
	 */
	int rotation = 0;
	/**
	 * Last page index seen by setPrimaryItem or onPageScrolled; a different incoming index counts
	 * as a page change.
	 */
	int currentPageIndex = 0;
	

	/**
	 * Time of the last page sync that passed the 200 ms throttle in onPageScrolled.
	 */
	private long lastPlayTime = 0;
	private long currentTime = 0;
	/**
	 * Path last sent to the device. It starts at the intent's photo, so settling on the opening
	 * page does not restart the server.
	 */
	private String currentPhotoPath ;
	private int scrollState = 0; // 1 while the pager is idle, 0 while it is dragging or settling
	private int playType = 0; // "play_type" extra; 0 keeps the device in sync with the shown photo

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// notify must run while holding the same object's monitor, or Java throws
		// IllegalMonitorStateException; the flag is set first so the woken thread sees 1.
		synchronized (PlayLockObject.getInstance()) {
			DebugLog.logVerbose(TAG, "PagerActivity.onResume() release PlayLockObject");
			PlayLockObject.getInstance().setLockFlag(1);
			PlayLockObject.getInstance().notify();
		}
	}

	@Override
	public void handleMessages(Message msg, int what) {
		super.handleMessages(msg, what);
		float[] transform = null;
		switch (what) {
		case What.START_MOVIE:
			synchronized (PlayLockObject.getInstance()) {
				DebugLog.logVerbose(TAG, TAG + " handleMessages() case What.START_MOVIE");
				PlayLockObject.getInstance().setLockFlag(1);
				PlayLockObject.getInstance().notify();
			}
			break;
		case What.STOP_MOVIE:
			ServerController.getInstance().stopServer();
			// finish only schedules the close, so the notify below still runs and releases the
			// waiting thread.
			finish();
			synchronized (StopLockObject.getInstance()) {
				DebugLog.logVerbose(TAG, TAG + " handleMessages() case What.STOP_MOVIE");
				StopLockObject.getInstance().setLockFlag(1);
				StopLockObject.getInstance().notify();
			}
			break;
		case What.UPDATE_PHOTOSCALE:
			transform = (float[]) msg.obj;
			int direction = -1;
			// A four-element array carries a page direction in its last slot: 0 steps back, 1
			// steps forward, bounded by the ends of photoPaths. Any other length leaves direction
			// at -1 and the first three values are applied as the zoom and scroll position
			// instead.
			if (transform.length == 4) {
				direction = (int) transform[3];
			}
			// Page stepping is only honoured on compatible ids of 4 and up. On lower ids even a
			// four-element array goes to setTransform.
			if (direction != -1 && DeviceManager.selectedCompatibleId >= 4) {
				if (viewPager != null) {
					final StringBuilder log = new StringBuilder();
					log.append(" -- UPDATE_PHOTOSCALE -- ")
					.append("pager.getCurrentItem() = ").append(viewPager.getCurrentItem());
					// The outgoing page gets its unrotated bitmap back before the move. At index 0
					// a backward step is ignored.
					if (direction == 0 && viewPager.getCurrentItem() > 0) {
						if (touchImageView != null && currentBitmap != null) {
							touchImageView.setImageBitmap(currentBitmap);
						}
						rotation = 0;
						viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
					} else if (direction == 1
							&& viewPager.getCurrentItem() < DeviceManager.photoPaths.size() - 1) {
						if (touchImageView != null && currentBitmap != null) {
							touchImageView.setImageBitmap(currentBitmap);
						}
						rotation = 0;
						viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
					}
				}
			} else {
				if (touchImageView != null) {
					touchImageView.setTransform(transform[2], transform[0], transform[1]);
				}
			}
			break;
		case What.REQUEST_TIMEOUT:
			ServerController.getInstance().stopServer();
			showToast(R.string.request_timeout);
			finish();
			synchronized (TimeoutLockObject.getInstance()) {
				DebugLog.logVerbose(TAG, TAG + " handleMessages() case What.REQUEST_TIMEOUT");
				TimeoutLockObject.getInstance().setLockFlag(1);
				TimeoutLockObject.getInstance().notify();
			}
			
			break;
		case What.VIDEONAME_TOO_LONG:
			// Unlike the timeout case, the activity stays open here; only the server is stopped.
			ServerController.getInstance().stopServer();
			showToast(R.string.video_name_too_long);
			break;
		}
		
	}

	@Override
	public void initHandler() {
		getHandler();

	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// super.onBackPressed already finishes the activity, so only the exit message is added,
		// and only for playType 0. The back icon below uses a different test: it sends the exit
		// for every value but 1.
		if (playType == 0) {
			exitPager();
		}
	}
	
	private void exitPager() {
		// Tells the device to leave before this screen closes.
		ClientApplication.getInstance().udpService.sendExit();
		finish();
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts idle so the rotate buttons work before the pager reports any scroll state.
		scrollState = 1;
		// 设置全屏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_pager);
		rotateLeftButton = (ImageView) findViewById(R.id.rotate_left);
		rotateRightButton = (ImageView) findViewById(R.id.rotate_right);
		// Uses the same id threshold as page stepping in handleMessages.
		if (DeviceManager.selectedCompatibleId < 4) {
			rotateLeftButton.setVisibility(View.GONE);
			rotateRightButton.setVisibility(View.GONE);
		} else {
			rotateLeftButton.setVisibility(View.VISIBLE);
			rotateRightButton.setVisibility(View.VISIBLE);
		}

		rotateLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Rotation is refused mid-swipe and until the page's bitmap has loaded.
				if (touchImageView != null && currentBitmap != null && scrollState == 1) {
					// Clears zoom and pan, so the rotated image is shown from the default view.
					touchImageView.resetTransform();
					rotation -= 90;
					Matrix rotateMatrix = new Matrix();
					rotateMatrix.setRotate(rotation);
					int width = currentBitmap.getWidth();
					int height = currentBitmap.getHeight();
					// Each click rotates the original currentBitmap by the full accumulated angle,
					// not the last rotated copy. Two right clicks make one 180-degree copy from
					// the source.
					Bitmap bmp = Bitmap.createBitmap(currentBitmap, 0, 0, width, height, rotateMatrix, true);
					touchImageView.setImageBitmap(bmp);
					if(playType == 0){
						StringBuilder log = new StringBuilder();
						log.append("mBtnRotateLeft click, rotation=").append(rotation);
						// Sends the absolute angle rather than the 90-degree step, so the device
						// gets the same value the phone shows.
						ClientApplication.getInstance().udpService.sendRotation(DeviceManager.selectedIp, rotation);
					}
				}
			}
		});

		rotateRightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (touchImageView != null && currentBitmap != null && scrollState == 1) {
					touchImageView.resetTransform();
					rotation += 90;
					Matrix rotateMatrix = new Matrix();
					rotateMatrix.setRotate(rotation);
					int width = currentBitmap.getWidth();
					int height = currentBitmap.getHeight();
					Bitmap bmp = Bitmap.createBitmap(currentBitmap, 0, 0, width, height, rotateMatrix, true);
					touchImageView.setImageBitmap(bmp);
					if(playType == 0){
						StringBuilder log = new StringBuilder();
						log.append("mBtnRotateRight click, rotation=").append(rotation);
						ClientApplication.getInstance().udpService.sendRotation(DeviceManager.selectedIp, rotation);
					}
				}
			}
		});

		View backImageView = findViewById(R.id.back_imageView);
		backImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (playType == 1) {
					finish();
				} else {
					exitPager();
				}

			}
		});

		viewPager = (ViewPager) this.findViewById(R.id.pager);

		Intent data = getIntent();
		int pos = data.getIntExtra("photo_index", 0);
		// photo_index must be a valid index into photoPaths; a missing extra falls back to the
		// first photo.
		currentPhotoPath = DeviceManager.photoPaths.get(pos);
		playType = data.getIntExtra("play_type", 0);
		// resetViewBeforeLoading clears a page before its image arrives. cacheInMemory lets the
		// later loadImage of the same path in onPageScrolled be served from memory.
		final DisplayImageOptions options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true).build();

		PagerAdapter adapter = new PagerAdapter() {

			@Override
			public int getCount() {
				// The count is read live from the shared static list.
				return DeviceManager.photoPaths.size();
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {

				TouchImageView view = (TouchImageView) object;
				if (view != null) {
					// Drops the page's zoom before the view is removed.
					view.resetTransform();
				}
				container.removeView((TouchImageView) object);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {

				TouchImageView view = new TouchImageView(PagerActivity.this);
				StringBuilder log = new StringBuilder();
				log.append(" -- instantiateItem -- ").append("position = ").append(position)
						.append(", ").append("pager.getCurrentItem = ").append(viewPager.getCurrentItem());
				ImageLoader imageLoader = ImageLoader.getInstance();
				// The loader is set up lazily with default settings here or in onPageScrolled,
				// whichever runs first.
				if (!imageLoader.isInited()) {
					imageLoader.init(ImageLoaderConfiguration.createDefault(PagerActivity.this));
				}
				imageLoader.displayImage(DeviceManager.photoPaths.get(position), view, options);
				container.addView(view);

				return view;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key object is its own TouchImageView.
				return view == object;
			}

			// The pager calls this whenever the primary page is set, so touchImageView always
			// tracks the page in front and gets this activity as its touch listener. It runs
			// before onPageScrolled, so a new page drops the old one's rotation here.
			@Override
			public void setPrimaryItem(ViewGroup container, int position, Object object) {
				if (position != currentPageIndex) {
					if (touchImageView != null && currentBitmap != null) {
						touchImageView.setImageBitmap(currentBitmap);
					}
					rotation = 0;
				}
				currentPageIndex = position;
				touchImageView = (TouchImageView) object;
				// Runs on every primary-item call, so the current page is always reset and
				// listening.
				initImageView(touchImageView);
			}
		};

		viewPager.setAdapter(adapter);
		// The adapter must be set first, or there are no items to jump to.
		viewPager.setCurrentItem(pos);
		viewPager.setOnPageChangeListener(new PageChangeListener());
	}

	private void initImageView(TouchImageView view) {
		if (view != null) {
			view.resetTransform();
			view.setEnableSuperMin(true);
			view.setOnTouchImageViewListener(this);
			StringBuilder log = new StringBuilder();
			log.append("initImageView, rotation=").append(rotation);
		}
	}

	private final class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
			switch (state) {
			// Only an idle pager allows rotation.
			case ViewPager.SCROLL_STATE_IDLE:
				scrollState = 1;
				break;
			case ViewPager.SCROLL_STATE_DRAGGING:
				scrollState = 0;
				break;
			case ViewPager.SCROLL_STATE_SETTLING:
				scrollState = 0;
				break;
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Zero offsets mean the pager is resting exactly on a page, so the per-page work runs
			// only once a swipe has settled.
			if (positionOffset == 0 && positionOffsetPixels == 0) {
				if (position != currentPageIndex) {
					if (touchImageView != null && currentBitmap != null) {
						touchImageView.setImageBitmap(currentBitmap);
					}

					rotation = 0;
				}
				ImageLoader imageLoader = ImageLoader.getInstance();
				if (!imageLoader.isInited()) {
					imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
				}
				// Loads asynchronously; onLoadingStarted clears currentBitmap first, so a rotate
				// click cannot use the previous page's bitmap.
				imageLoader.loadImage(DeviceManager.photoPaths.get(position), new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						currentBitmap = null;
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						currentBitmap = null;
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						currentBitmap = loadedImage;
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						currentBitmap = null;
					}
				});
				currentPageIndex = position;

				// 单机播放时同步传送手机图片给电视
				if (playType == 0) {
					currentTime = System.currentTimeMillis();
					long diffTime = currentTime - lastPlayTime;
					StringBuilder log = new StringBuilder();
					log.append(TAG).append(" readyToPlay() enter. diffTime=").append(diffTime);
					// Settles under 200 ms apart are dropped without moving lastPlayTime or
					// currentPhotoPath. Settling at 1000 ms then at 1150 ms sends only the first,
					// and the second page is sent only if it settles again later.
					if (currentTime - lastPlayTime < 200) {
						return;
					}
					lastPlayTime = currentTime;

					String path = DeviceManager.photoPaths.get(position);
					// Re-settling on the photo already sent does not restart the server.
					if (path.equals(currentPhotoPath)) {
						return;
					}
					currentPhotoPath = path;
					// The server gets the path minus its first seven characters; the device gets
					// only the text after that path's last slash.
					String fileName = path.substring(7);
					boolean serverStartedSuccess = ServerController.getInstance().startServer(fileName);
					if (!serverStartedSuccess) {
						DebugLog.logVerbose("serverStartedSuccess=" + serverStartedSuccess);
					} else {
						DebugLog.logVerbose("serverStartedSuccess=" + serverStartedSuccess);
						// The server is started before any device is known, so with no devices it
						// still runs and the user only sees a toast.
						if (DeviceManager.getDeviceCount() > 0) {
							// 将文件名发送给已选设备
							ClientApplication.getInstance().udpService.playPhoto(DeviceManager.selectedIp,
									fileName.substring(fileName.lastIndexOf('/') + 1),
									DeviceManager.photoPaths.size() == 1);

						} else {
							showToast(R.string.device_unsearched);
						}
					}
				}

			}
		}

		@Override
		public void onPageSelected(int position) {

		}

	}

	@Override
	public void onTransformChanged() {
		// Returns quietly if the UDP service is not ready yet.
		if (touchImageView == null || ClientApplication.getInstance().udpService == null) {
			return;
		}

		float scale = touchImageView.getCurrentZoom();
		float x = touchImageView.getScrollPosition().x;
		float y = touchImageView.getScrollPosition().y;

		if (playType == 0) {
			// Sends the current zoom and pan; UPDATE_PHOTOSCALE carries the same three values back
			// in slots 0 to 2.
			ClientApplication.getInstance().udpService.sendScrollPosition(x, y, scale);
		}
	}

}
