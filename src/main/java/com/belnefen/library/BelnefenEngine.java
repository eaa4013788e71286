/*
 * Wraps one native equalizer session behind a lazily created process-wide singleton that forwards
 * each call to belnefenCore with the stored session handle. The constructor opens the native
 * session through init, and release closes it. initSession sets the sample rate. GEQ setters
 * change gains, presets and Q. The frequency-response getters read curve data back, mostly logging
 * each value as they pass it through.
 */
package com.belnefen.library;

import android.util.Log;

public class BelnefenEngine {
	/**
	 * Set to null by release, so any method other than getInstance fails with a
	 * NullPointerException on this object after release.
	 */
	private belnefenCore core;
	/**
	 * Native session handle returned by libraryInit and passed as the first argument of every
	 * belnefenCore call.
	 */
	public long sessionHandle;
	/**
	 * Volatile so the double-checked lock in getInstance never hands another thread a partly
	 * constructed engine.
	 */
	private volatile static BelnefenEngine instance = null;
	
	private BelnefenEngine() {
		Log.i("BelnefenEngine", "create belnefenCore");
		this.core = new belnefenCore();
		// The native session exists as soon as the singleton is built, so callers never call init
		// themselves.
		this.init();
	}
	

	/**
	 * The outer null check lets callers skip the lock once the instance exists; the inner check
	 * inside the lock stops two threads that both saw null from building two engines.
	 */
	public static BelnefenEngine getInstance() {
		if(instance == null){
			synchronized (BelnefenEngine.class) {
				if(instance == null){
					Log.i("BelnefenEngine", "create instance!");
					instance = new BelnefenEngine();
				}
				else{
					Log.w("BelnefenEngine", "instance return null!");
				}
			}
		}
		else
			Log.i("BelnefenEngine", "getInstance()");
		return instance;
	}

	
	public void init() {
		Log.i("BelnefenEngine", "Init()");
		sessionHandle = this.core.libraryInit(65536);
		Log.d("Instance_value", "init instance : "+sessionHandle);
		// Pre-SRC is switched on and its decimation set right after the session is created, before
		// initSession sets the sample rate.
		core.setEnablePreSRC(sessionHandle, true);
		core.setSrcDecimation(sessionHandle,4);
	}

	public void release() {
		Log.i("BelnefenEngine", "Release()");
		if (core != null) {
			core.libraryRelease(sessionHandle);
			core = null;
			// Clearing the singleton makes the next getInstance build a fresh engine and native
			// session.
			instance = null;
		}
	}

	public void initSession(float srate) {
		Log.i("BelnefenEngine", "SessionInit(), fs:" + srate);
		// Passes fixed app handle 0 and stream type 2 and ignores the float the native call
		// returns.
		core.sessionInitWithFormat(sessionHandle, srate, 0, 2);
	}

	public void setEqType(int type) {
		if (type == 0)
			Log.i("BelnefenEngine", "setEqType(): EqualizerType_GEQ");
		else if (type == 1) {
			Log.i("BelnefenEngine", "setEqType(): EqualizerType_PEQ");
		}
		// Every type value is forwarded, including values other than 0 and 1, which are not
		// logged.
		core.setEqType(sessionHandle, type);
	}

	public void setGeqEnabled(boolean on) {
		Log.i("BelnefenEngine", "setGeqOn=" + on);
		core.setEnableGEQ(sessionHandle, on);

	}

	public void setGeqPreampGain(float value) {
		Log.i("BelnefenEngine", "setGeqPreampGain=" + value);
		core.setGeqPreGaindB(sessionHandle, value);
	}

	public void setGeqBandGain(int band, float gain) {
		Log.i("BelnefenEngine", "setGeqBand=" + band + " gain=" + gain);
		core.updateGeqLevel(sessionHandle, band, gain);
	}

	public float[] getGeqLevels() {
		float[] eq = new float[10];
		for (int i = 0; i < 10; i++) {
			// The band level is read twice per iteration, once for the log and once for the array.
			Log.i("BelnefenEngine",
					"getGeqBand" + i + ":"
							+ core.getGeqLevel(sessionHandle, i));
			eq[i] = core.getGeqLevel(sessionHandle, i);
		}
		return eq;
	}

	public float[] getGeqPresetLevels(int presetNum) {
		float[] eq = new float[10];
		for (int i = 0; i < 10; i++) {
			eq[i] = core.getGeqPresetLevel(sessionHandle, i, presetNum);
			// round to one decimal place based on the printed length of the value
			if (String.valueOf(eq[i]).contains("-")) {
				if (String.valueOf(eq[i]).length() == 5)
					eq[i] = (Math.round((eq[i] * -1) * 10) / 10.0f) * -1;
			} else {
				if (String.valueOf(eq[i]).length() == 4)
					eq[i] = (Math.round(eq[i] * 10) / 10.0f);
			}
			Log.i("BelnefenEngine", "getGeqPresetLevel" + i + ":"+ eq[i]);
		}
		
		return eq;
	}
	

	public void setGeqPreset(int preset) {
		// Presets 0 to 3, and negative values, are silently ignored.
		if(preset >3){
			core.setGeqFactoryPreset(sessionHandle, preset);
			Log.i("BelnefenEngine", "preset : "+preset);
		}
	}
	
	public void setGeqQFactor(float qFactor) {
		Log.i("BelnefenEngine", "setGeqQfactor(): " + qFactor);
		core.setGeqQfactor(sessionHandle, qFactor);
	}
	
	public int getNumFreqResponse() {
		Log.i("BelnefenEngine", "getNumFreqRsp(): "+ core.getNumFreqRsp(sessionHandle));
		return core.getNumFreqRsp(sessionHandle);
	}
	
	public void setFreqRspXScale(int xscale) {
		Log.i("BelnefenEngine", "setFreqRspXscale(): "+ xscale);
		core.setFreqRspXscale(sessionHandle, xscale);
	}
	
	public int getFreqZGridCount() {
		Log.i("BelnefenEngine", "getFreqZNumGrid(): "+ core.getFreqZNumGrid(sessionHandle));
		return core.getFreqZNumGrid(sessionHandle);
	}
	
	public void getFreqZGrid(float freqGrid[]) {
		Log.i("BelnefenEngine", "getFreqZGrid(): "+ freqGrid);
		core.getFreqZGrid(sessionHandle, freqGrid);
	}
	
	public void calcAllFreqZ() {
		core.calcAllEqFreqZ(sessionHandle);
	}
	/**
	 * The native code fills the caller's array, and the same array object is returned.
	 */
	public float[] getEqFreqZ(float[] eqFreqZ, int numEqGrid) {
		core.getEqFreqZ(sessionHandle, eqFreqZ, numEqGrid);
		return eqFreqZ;
	}
	
	public float getFreqZOffset() {
		Log.i("BelnefenEngine", "getFreqZoffset(): "+ core.getFreqZoffset(sessionHandle));
		return core.getFreqZoffset(sessionHandle);
	}
	
	

	

}
