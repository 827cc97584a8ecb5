/*
 * Lazily created singleton around the native speex library, which is loaded once at class
 * initialization; the first getInstance call constructs the instance, and the constructor calls
 * the native open with 4.
 */
package com.torsavel.mobile.speex;

public class SpeexUtil {
	private static volatile SpeexUtil instance = null;
	
	SpeexUtil(){
		open(4);
	}
	
	public static SpeexUtil getInstance()
	{
		if(instance == null)
		{
			synchronized (SpeexUtil.class) {
				if(instance == null)
					instance = new SpeexUtil();
			}
		}
		return instance;
	}
	static {
	    // A load failure is only printed, so the class still initializes, and the first native
	    // call then throws UnsatisfiedLinkError.
	    try {
	    	  System.loadLibrary("speex");
	    } catch (Throwable e) {
	        e.printStackTrace();
	    }
	}
	  public native int open(int compression);
	  public native int getFrameSize();
	  public native int encode(short lin[], int offset, byte encoded[], int size);
}
