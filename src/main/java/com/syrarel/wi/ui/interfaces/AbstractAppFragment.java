/*
 * Distinguishes a fragment's first start, a re-creation with the same instance kept, and a rebuild
 * from saved state. It also owns a BitmapDownloader, which lives only from onCreate until
 * onDestroy.
 */
package com.syrarel.wi.ui.interfaces;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.syrarel.wi.support.asyncdrawable.BitmapDownloader;

public class AbstractAppFragment extends Fragment {
	
	/**
	 * Survives on the instance, so a second null-bundle call means this same object was reused.
	 */
	private boolean isFirstTimeStartFlag = true;
	
	/**
	 * Null before onCreate and again after onDestroy, which is also what getBitmapDownloader
	 * returns then.
	 */
	protected BitmapDownloader commander = null;
	
    /**
     * 刚初始化
     */
    protected final int FIRST_TIME_START;
    
	/**
	 * 屏幕旋转过 
	 */
	protected final int SCREEN_ROTATE;
	
	/**
	 * [Activity被销毁，又重新被创建]  
	 */
	protected final int ACTIVITY_DESTROY_AND_CREATE;
	
	/**
	 * 确定当前的状态
	 * 
	 * @param savedInstanceState
	 * @return
	 */
	protected int getCurrentState(Bundle savedInstanceState){
		int currentState = 0;
		
		// A saved bundle wins over the flag. With a null bundle, the first call gives
		// FIRST_TIME_START (0) and any later call gives SCREEN_ROTATE (1).
		if (savedInstanceState != null){
			isFirstTimeStartFlag = false;
			currentState = ACTIVITY_DESTROY_AND_CREATE;
		} else if (!isFirstTimeStartFlag){
			currentState = SCREEN_ROTATE;
		} else{
			isFirstTimeStartFlag = false;
			currentState = FIRST_TIME_START;
		}
		
		return currentState;
	}
	
	public AbstractAppFragment() {
		FIRST_TIME_START = 0;
		SCREEN_ROTATE = 1;
		ACTIVITY_DESTROY_AND_CREATE = 2;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		commander = new BitmapDownloader();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops pending loads before the reference is dropped.
		commander.totalStopLoadPicture();
		commander = null;
	}
	
	public BitmapDownloader getBitmapDownloader(){
		return commander;
	}
}
