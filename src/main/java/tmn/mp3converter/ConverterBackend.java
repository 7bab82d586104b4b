/*
 * Wraps the native converter for callers: convert runs a blocking native conversion between
 * clearing the abort flag and resetting the converting flag, doAbort raises the abort flag read
 * through isAbortSet, and progress reported by the native object is passed on to an optional
 * listener.
 */
package tmn.mp3converter;

public class ConverterBackend implements ConverterBackendNative.progresshandler {
	private ConverterBackendNative convnative;
	private boolean isConverting;
	private updatehandle updatehandleimpl;
	
	public ConverterBackend()
	{
		convnative = new ConverterBackendNative();
		convnative.setProgressHandler(this);
	}
	public int convert(final String in,final String out,int quality)
	{
		// Clearing the flag first keeps an abort requested during an earlier run from affecting
		// this one.
		convnative.setAbort(0);
		isConverting = true;
		int result = convnative.convert(in, out,quality);
		isConverting = false;
		return result;
	}
	public void doAbort()
	{
		convnative.setAbort(1);
		isConverting = false;
	}
	public boolean isAbortSet()
	{
		return (convnative.isAbort() == 1);
	}
	public boolean isConvertingProgress()
	{
		return isConverting;
	}
	public void setUpdateHandler(updatehandle updatehandle)
	{
		this.updatehandleimpl = updatehandle;
	}
	public interface  updatehandle {
		public void progress(float loadedperc);
	}
	@Override
	public void updateprogress(float progress) {
		// Progress is dropped while no listener is set.
		if (null != updatehandleimpl)
		{
			updatehandleimpl.progress(progress);
		}
	}	
}
