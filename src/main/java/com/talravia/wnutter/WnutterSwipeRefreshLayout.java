package com.talravia.wnutter;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class WnutterSwipeRefreshLayout extends SwipeRefreshLayout {

	private PointF mPointStart;
	private PointF mPointEnd;
	
	private boolean mLockPressFinger = false;
	
	private WnutterSwipeRefreshListener mListener;

	interface WnutterSwipeRefreshListener extends SwipeRefreshLayout.OnRefreshListener{
		
		public void onEndDragDown();
		public void onStartDragDown();
	}
	
	public WnutterSwipeRefreshLayout(Context context){
		super(context);
		
	}
	
	public WnutterSwipeRefreshLayout(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	@Override
	public void setOnRefreshListener (SwipeRefreshLayout.OnRefreshListener listener){
		super.setOnRefreshListener(listener);
		// The listener must implement WnutterSwipeRefreshListener, or this cast throws. It must be
		// set before any touch arrives.
		mListener = (WnutterSwipeRefreshListener) listener;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev){
		int action = ev.getAction();

		// getAction() is not masked, so multi-pointer actions match none of these cases.
		switch (action){
		case MotionEvent.ACTION_DOWN:
			mPointStart = new PointF(ev.getX(), ev.getY());
			break;
		case  MotionEvent.ACTION_MOVE:
			if(mPointStart != null){
				mPointEnd = new PointF(ev.getX(), ev.getY());
				
				// A downward move of more than 20 raw pixels from touch-down fires onStartDragDown
				// once per gesture. The lock holds until ACTION_UP or ACTION_CANCEL.
				if(mPointEnd.y - mPointStart.y > 20 && ! mLockPressFinger){
					mListener.onStartDragDown();
					mLockPressFinger = true;
				}
				
			}
			break;
		// Fires onEndDragDown on every lift or cancel, even if no drag start was reported.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLockPressFinger = false;
			mListener.onEndDragDown();
			break;	
		}
		
		return super.onTouchEvent(ev);
		
	}
	
	@Override
	public  void clearAnimation(){
		// Ending the refresh animation also reports the end of a drag.
		mListener.onEndDragDown();
		super.clearAnimation();
	}
	
}
