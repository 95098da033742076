/*
 * Turns a horizontal swipe into a channel change on a LiveActivity, the only activity type this
 * cast allows. It records raw X on down and notes any move. It returns false, so the view's other
 * touch handling still runs.
 */
package com.jalviria.VacronGo;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

/**
 * 滑动触摸监听事件，当水平滑动距离超过屏幕宽度四分之一时 切换频道
 */
class MySlideOnTouchListener implements View.OnTouchListener {
	float downX = -1f;
	float upX = -1f;
	boolean move = false;
	Activity mActivity;

	public MySlideOnTouchListener(Activity activity) {
		this.mActivity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getRawX();
			break;
		case MotionEvent.ACTION_MOVE:
			move = true;
			break;
		case MotionEvent.ACTION_UP:
			upX = event.getRawX();
			// The threshold is a quarter of mScreenWidth in either direction. With a width of 1080
			// it is 270, so a move from 100 to 400 stops playback and changes channel.
			if (move && (upX >= downX + ((LiveActivity) mActivity).mScreenWidth / 4)) {
				((LiveActivity) mActivity).stop(false);
				((LiveActivity) mActivity).changeCH();
			} else if (move && (upX <= downX - ((LiveActivity) mActivity).mScreenWidth / 4)) {
				((LiveActivity) mActivity).stop(false);
				((LiveActivity) mActivity).changeCH();
			}
			move = false;
			break;
		default:
			break;
		}// end switch

		return false;
	}
}
