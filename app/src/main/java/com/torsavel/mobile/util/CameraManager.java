/*
 * Wraps a single android.hardware.Camera as a lazily created singleton that handles opening with a
 * chosen preview size, toggling between camera ids 0 and 1, zoom, tap-to-focus, torch, and capture
 * with a shutter click. All calls share the camera field, which is null when nothing is open. Most
 * methods then do nothing, but stopPreview uses the field directly. openCamera or switchCamera
 * must have run before preview, focus, zoom, flash or capture take effect, and releaseCamera must
 * run before another open. Chosen preview sizes are written into CameraActivity's static
 * previewWidth and previewHeight.
 */
package com.torsavel.mobile.util;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.torsavel.mobile.ui.activity.CameraActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class CameraManager {
	/**
	 * The only open Camera. It is set to null after each release so the other methods can tell
	 * that nothing is open.
	 */
	private Camera camera;
	/**
	 * Created on the first audible shutter and kept for later captures.
	 */
	private MediaPlayer shutterPlayer;
	/**
	 * Camera id last opened by switchCamera, 0 or 1. openCamera does not change it, so it stays 0
	 * until a switch.
	 */
	public int cameraFacing;
	/**
	 * Torch state, updated only after setParameters succeeds in the two flash methods.
	 */
	public Boolean flashOn = Boolean.valueOf(false);

	/**
	 * Created on the first call and then reused, so every caller shares one camera.
	 */
	public static CameraManager getInstance() {
		if (instance == null)
			instance = new CameraManager();
		return instance;
	}


	/**
	 * Returns -1 when no camera is open or zoom is unsupported, otherwise the device maximum
	 * capped at 40; a device reporting 99 gives 40.
	 */
	public final int getMaxZoom() {
		int maxZoom = -1;
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			if (parameters.isZoomSupported()) {
				maxZoom = parameters.getMaxZoom();
				if (maxZoom > 40)
					maxZoom = 40;
			}
		}
		return maxZoom;
	}
	
	/**
	 * Toggles between camera ids 0 and 1 and returns the new facing. On failure it returns the old
	 * facing, or -1 when no camera is open afterwards (open failed or returned null). The old
	 * camera must be released before the other is opened, because Camera allows only one open
	 * client at a time.
	 */
	public final int switchCamera(SurfaceHolder surfaceHolder,
			PreviewCallback previewCallback, int displayOrientation, int screenWidth,
			int screenHeight) {
		int facing = -1;
		// The direction of the switch follows cameraFacing. With no camera open neither branch
		// runs and the result is -1.
		if ((camera != null) && (this.cameraFacing == 0))
		{
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
			try {
				// If this open throws, camera stays null and the final check returns -1.
				camera = Camera.open(1);
				
				if (camera == null)
					return facing;
				// The surface must be attached before startPreview below, or the frames have
				// nowhere to be drawn.
				camera.setPreviewDisplay(surfaceHolder);
				camera.setDisplayOrientation(displayOrientation);
				Camera.Parameters parameters = camera.getParameters();
				parameters.setPreviewFormat(ImageFormat.NV21);
		        parameters.setPreviewFrameRate(10);
		        camera.setPreviewCallback(previewCallback);
		        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
	                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
	            }
		        
		        // Chooses and applies the preview and picture sizes on the newly opened camera
		        // before its preview starts.
		        setCameraParameters(screenWidth, screenHeight);
		        
				camera.startPreview();
				// cameraFacing changes only after startPreview succeeds, so an exception above
				// keeps the old value.
				cameraFacing = 1;
				
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
			
		} else if ((camera != null) && (this.cameraFacing == 1)) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
			try {
				
				camera = Camera.open(0);
				
				if (camera == null)
					return facing;
				
				camera.setPreviewDisplay(surfaceHolder);  
				camera.setDisplayOrientation(displayOrientation);
				Camera.Parameters parameters = camera.getParameters();
				parameters.setPreviewFormat(ImageFormat.NV21);
		        parameters.setPreviewFrameRate(10);
		        camera.setPreviewCallback(previewCallback);
		        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
	                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
	            }
		        
		        setCameraParameters(screenWidth, screenHeight);
		        
				camera.startPreview();
				cameraFacing = 0;
				
				setCameraParameters(screenWidth, screenHeight);
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
			
		}
		if (camera != null)
			facing = cameraFacing;
		return facing;
	}
	
	/**
	 * displayOrientation is in degrees. Returns the
	 * chosen preview size, or null after releasing the camera on any failure. It also publishes
	 * the size to CameraActivity.
	 */
	public final Size openCamera(SurfaceHolder surfaceHolder, PreviewCallback previewCallback,int displayOrientation, int cameraId) {
		Size size = null;
		try {
			camera = Camera.open(cameraId);
			Camera.Parameters parameters = camera.getParameters();
			// chooseBestPreviewSize returns null for an empty list, so size.width then throws, and
			// the catch releases the camera and returns null.
			size = chooseBestPreviewSize(parameters.getSupportedPreviewSizes());
			parameters.setPreviewSize(size.width, size.height);
			// Published before setParameters, so these stay set even if a later step throws and
			// null is returned.
			CameraActivity.previewWidth =  size.width;
			CameraActivity.previewHeight =  size.height;
			if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			camera.setParameters(parameters);
			camera.setPreviewDisplay(surfaceHolder);
			camera.setDisplayOrientation(displayOrientation);
			parameters.setPreviewFormat(ImageFormat.NV21);
			camera.setPreviewCallback(previewCallback);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			// camera can be null here when Camera.open itself threw.
			if (camera != null) {
				camera.release();
				camera = null;
			}
			size = null;
		}
		return size;
	}

	/**
	 * Unlike the other methods this has no null check, so it must only be called while a camera is
	 * open.
	 */
	public final void stopPreview() {
		this.camera.stopPreview();
	}

	/**
	 * zoom is passed to the camera unchecked; the valid range is 0 to the device maximum that
	 * getMaxZoom caps.
	 */
	public final void setZoom(int zoom) {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			if (parameters.isZoomSupported()) {
				parameters.setZoom(zoom);
				camera.setParameters(parameters);
			}
		}
	}

	/**
	 * Description: applies the preview size and a picture size matching the
	 * screen's aspect ratio (4:3 or 16:9).
	 */
	public final void setCameraParameters(int screenWidth, int screenHeight) {
		DebugLog.logInfo("--setCameraParameters-- screenWidth = " + screenWidth + " , screenHeight = " + screenHeight);
		try {
			if (camera != null) {
				Camera.Parameters parameters = camera.getParameters();
				Size size = chooseBestPreviewSize(parameters.getSupportedPreviewSizes());
				parameters.setPreviewSize(size.width, size.height);
				CameraActivity.previewWidth =  size.width;
				CameraActivity.previewHeight =  size.height;
				
		        parameters.setPictureFormat(PixelFormat.JPEG); //图片格式
		        
		        // The ratio is width over height: 1440x1080 gives 1.333 and picks 4:3, 1920x1080
		        // gives 1.778, off by 0.448, and picks 16:9, and portrait figures 1080x1440 give
		        // 0.75 and also pick 16:9.
		        boolean is4to3 = Math.abs(screenWidth / (float) screenHeight - 1.33f) <= 0.2;
		        Size pictureSize = null;
		        
        		if (is4to3) {//4:3
	        		pictureSize = chooseSizeByRatio(parameters, (float)4 / (float)3);
	        	}else {
	        		pictureSize = chooseSizeByRatio(parameters, (float)16 / (float)9);
	        	}
		        
		        // Any exception in this block, such as from an empty supported-size list, is
		        // caught below, and then none of these parameters are applied.
		        parameters.setPictureSize(pictureSize.width, pictureSize.height);
		        
		        camera.setParameters(parameters);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps sizes whose width/height equals ratio exactly and whose sides are at most 2000, and
	 * picks the widest. For 4/3 with 2592x1944, 1600x1200 and 1280x960, 2592x1944 is over the cap
	 * and 1600x1200 wins.
	 */
	private static Size chooseSizeByRatio(Camera.Parameters parameters, float ratio) {
		List<Size> pictureSizes = parameters.getSupportedPictureSizes();
		Size size = null;
		Iterator<Size> iterator = pictureSizes.iterator();
		while (iterator.hasNext()) {
			Size candidate = iterator.next();
			if (((float) candidate.width / candidate.height) == ratio 
					&& candidate.width <= 2000
					&& candidate.height <= 2000) {
				
				if (size == null) {
					size = candidate;
				} else if (candidate.width > size.width) {
					size = candidate;
				}
			}
		}
		// With no exact match under the cap, the first supported size is used whatever its ratio;
		// an empty list makes get(0) throw.
		if (size == null) {
			size = pictureSizes.get(0);
		}
		return size;
	}
	
	// Prefers a 16:9 size with height closest to 720, otherwise the size closest to 1280x720 pixels.
	private static Size chooseBestPreviewSize(List<Size> sizes) {
		// Stays null for a null list, and an empty list also ends with null because both loops
		// find nothing.
		Size size = null;
		if (sizes != null) {
			Iterator<Size> sizeIterator = sizes.iterator();
			Size best;
			double minHeightDiff = Double.POSITIVE_INFINITY;
			// The loop carries the current best in best through size, so each pass starts
			// with size = best so far.
			for (best = null; sizeIterator.hasNext(); best = size) {
				size = best;
				Size candidate = sizeIterator.next();
				// Accepts ratios within 0.05 of 16:9, so 1920x1080 and 1280x720 qualify but
				// 640x480 does not. Among those, 1280x720 wins with a height difference of 0. The
				// strict comparison keeps the earlier of two equally close sizes.
				if (Math.abs((double) candidate.width / candidate.height - 16 / 9.0D) <= 0.05D) {
					if (Math.abs(candidate.height - 720) < minHeightDiff) {
						size = candidate;
						minHeightDiff = Math.abs(candidate.height - 720);
					}
				}
			}
			Size result = best;
			// Fallback example: with only 640x480 and 800x600, the area differences from 921600
			// are 614400 and 441600, so 800x600 is chosen.
			if (best == null) {
				Iterator<Size> iterator = sizes.iterator();
				double minAreaDiff = Double.POSITIVE_INFINITY;
				while (iterator.hasNext()) {
					Size candidate = iterator.next();
					if (Math.abs(candidate.height * candidate.width - 921600) < minAreaDiff) {
						result = candidate;
						minAreaDiff = Math.abs(candidate.height * candidate.width - 921600);
					}
				}
			}
			size = result;
		}
		return size;
	}
	
	/**
	 * Description: 拍照
	 */
	public final void takePicture(final Context context, PictureCallback pictureCallback) {
		if (camera != null) {
			try {
				// The raw callback is null, so only the JPEG data reaches pictureCallback.
				camera.takePicture(new ShutterCallback() {
					@Override
					public final void onShutter() {
						try {
							// With the notification stream muted, no click is played.
							// The MediaPlayer is created once and reused.
							if (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
								if (CameraManager.this.shutterPlayer == null) {
									CameraManager.this.shutterPlayer = MediaPlayer.create(context,
											Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
								}
								// MediaPlayer.create returns null when it cannot prepare the file,
								// so the player is checked again before start.
								if (CameraManager.this.shutterPlayer != null)
								{
									CameraManager.this.shutterPlayer.start();//服务拍照时，发出声音

								}
							}
						} catch (Exception e) {
						}
					}
				},null, pictureCallback);
			} catch (Exception e) {
				// A failure to start the capture is not rethrown; only a short toast is shown.
				Toast.makeText(context, "拍照出现异常，请退出重新进入拍照", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	
	/**
	 * The Camera stops its preview when it takes a picture, so this reattaches the frame callback
	 * and restarts the preview. It does nothing when no camera is open.
	 */
	public final void startPreview(PreviewCallback previewCallback) {
		if (camera != null) {
			camera.setPreviewCallback(previewCallback);
			camera.startPreview();
		}
	}
	
	/**
	 * CAMERA_FACING_BACK is 0, so this is true while cameraFacing is 0, which includes the state
	 * right after openCamera.
	 */
	public final boolean isBackCamera(){
		//back camera
		return (cameraFacing == CameraInfo.CAMERA_FACING_BACK) ;
	}
	
	/**
	 * Returns false on every path; the focus result arrives only through callback. point must
	 * already be in the camera's -1000..1000 area coordinates, since no conversion happens here.
	 */
	public final boolean focusAt(Point point, AutoFocusCallback callback) {
		if (camera != null) {
			Camera.Parameters parameters = null;
			try {
				parameters = camera.getParameters();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
			// Focus areas exist from API 14 on. On older versions only the plain autoFocus below
			// runs.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// When the camera supports no focus areas, autofocus runs without a region and the
				// method returns early.
				if (parameters.getMaxNumFocusAreas() <= 0) {
					try {
						camera.autoFocus(callback);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return false;
				}
				new StringBuilder("onCameraFocus:")
						.append(point.x).append(",").append(point.y);
				List<Area> focusAreas = new ArrayList<Area>();
				// 600x600 focus area around the point, clamped to the camera's -1000..1000 range
				int i = point.x - 300;
				int j = point.y - 300;
				int k = point.x + 300;
				int m = point.y + 300;
				// The variables are reused: n ends as left, i as top, j as right and k as bottom.
				// Example: point (900, -800) gives left 600, top -1000, right 1000, bottom -500.
				int n = i;
				if (i < -1000)
					n = -1000;
				i = j;
				if (j < -1000)
					i = -1000;
				j = k;
				if (k > 1000)
					j = 1000;
				k = m;
				if (m > 1000)
					k = 1000;
				focusAreas.add(new Area(new Rect(n, i, j, k),
						100));
				parameters.setFocusAreas(focusAreas);
				// A rejected setParameters is only printed, and autoFocus below still runs without
				// the new area.
				try {
					camera.setParameters(parameters);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				camera.autoFocus(callback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Clears the preview callback before stopping so no frame arrives during release. Setting
	 * camera to null makes a second call do nothing.
	 */
	public final void releaseCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			//关闭摄像头
			camera.release();
			camera = null;
		}
	}
	
	private static CameraManager instance;
	
	private CameraManager(){}

	/**
	 * Torch mode keeps the flash lit continuously. Returns false with no camera or when the
	 * parameters are rejected, and flashOn is then left unchanged.
	 */
	public final boolean turnOnFlashLight() {
		if (camera != null) {
			DebugLog.logFormat("CameraManager", "turnOnFlashLight---");
			try {
				Camera.Parameters parameters = camera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(parameters);
				this.flashOn = Boolean.valueOf(true);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Mirrors turnOnFlashLight with FLASH_MODE_OFF.
	 */
	public final boolean turnOffFlashLight() {
		if (camera != null) {
			DebugLog.logFormat("CameraManager", "turnOffFlashLight---");
			try {
				Camera.Parameters parameters = camera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(parameters);
				this.flashOn = Boolean.valueOf(false);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
