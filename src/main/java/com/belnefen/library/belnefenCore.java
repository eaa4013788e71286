/*
 * Declares the JNI entry points of the shared belnefen library. Each method except libraryInit
 * takes the handle that libraryInit returned.
 */
package com.belnefen.library;

/**
 * Renaming this class, its package or its native methods changes the JNI symbol names the
 * belnefen-shared library must provide.
 */
public class belnefenCore {

	public native long libraryInit(int flags);

	public native float sessionInitWithFormat(long engineHandle,
			float srate, int app_handle, int streamType);

	public native void libraryRelease(long instance);

	public native void setEnablePreSRC(long instance, boolean stage);

	public native void setSrcDecimation(long instance, int order);

	public native void setEqType(long instance, int type);

	public native void updateGeqLevel(long instance, int index, float gaindB);

	public native void setEnableGEQ(long instance, boolean on);

	public native void setGeqPreGaindB(long instance, float gaindB);

	public native float getGeqLevel(long instance, int index);

	public native float getGeqPresetLevel(long instance, int index, int preset);

	public native float setGeqFactoryPreset(long instance, int preset);
	
	public native void setGeqQfactor(long instance, float qFactor);

	public native int getNumFreqRsp(long instance);

	public native int getFreqZNumGrid(long instance);

	public native void getFreqZGrid(long instance, float freqZGrids[]);

	public native void setFreqRspXscale(long instance, int xscale);

	public native float getFreqZoffset(long instance);

	public native void calcAllEqFreqZ(long instance);

	public native void getEqFreqZ(long instance, float freqZ[], int numEqGrid);
	
	static {
		System.loadLibrary("belnefen-shared");
	}
}
