/*
 * Holds the abort flag and progress handler used around the native convert call, and loads its
 * three native libraries once, when the class is initialized.
 */
package tmn.mp3converter;

public class ConverterBackendNative {
	private int aborting;
	private progresshandler progresshandle;
	public ConverterBackendNative() {
		
		aborting = 0;
	}
	static {
		System.loadLibrary("mp3lame");
		System.loadLibrary("ffmpeg");
		System.loadLibrary("converter");		
	}
	/**
	 * Passes progress to the registered handler, or does nothing if none has been set.
	 */
	public void UpdateProgress(float progress)
	{
		if (null != progresshandle)
			progresshandle.updateprogress(progress);
	}
	interface progresshandler
	{
		public void updateprogress(float progress);
	}
	public native int convert(final String in,final String out,int quality);
	public int isAbort()
	{
		return aborting;
	}
	public void setAbort(int val)
	{
		aborting = val;
	}
	public void setProgressHandler(progresshandler handler)
	{
		progresshandle = handler;
	}
}
