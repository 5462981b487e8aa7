/*
 * Base screen for the test activities. It inflates a shared frame with title, back and
 * connection-status views, and lets subclasses place their own layout inside it. Every created
 * instance is tracked on a static stack: onCreate pushes, finish pops only when the activity is on
 * top, and finishAll unwinds the whole stack before exiting the process.
 */
package com.symevan.test;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symevan.utils.DevilUtil;

import java.util.Stack;

public class BaseActivity extends Activity implements View.OnClickListener{
	/**
	 * Shared by all subclasses and ordered by creation, newest on top.
	 */
	private static final Stack<BaseActivity> _stack = new Stack<BaseActivity>();
	public ZCSApplication application;
	
	protected RelativeLayout baseMainFrame;
	protected LayoutInflater inflater;
	protected ImageView iv_status;
	protected ImageView iv_back;
	protected TextView tv_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);
		_stack.push(this);
		// The cast requires the application class to be ZCSApplication.
		application=(ZCSApplication) getApplicationContext();
		
		baseMainFrame=findViewById(R.id.baseMainFrame);
		inflater = LayoutInflater.from(this);
		iv_status = findViewById(R.id.base_status);
		iv_back = findViewById(R.id.base_back);
		iv_back.setOnClickListener(this);
		tv_title = findViewById(R.id.base_title);
	}
	
	/**
	 * The child layout fills baseMainFrame's width and height; call it only after onCreate has set
	 * baseMainFrame.
	 */
	protected void setChildContentView(int resource) {
		ViewGroup layout = (ViewGroup) inflater.inflate(resource,null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		baseMainFrame.addView(layout,params);
	}
	
	protected void setTitle(String name){
		tv_title.setText(name);
	}
	
	/**
	 * INVISIBLE keeps the view's space, so the title bar layout doesn't shift.
	 */
	protected void setBackGone() {
		iv_back.setVisibility(View.INVISIBLE);
	}
	
	protected void setBackShow() {
		iv_back.setVisibility(View.VISIBLE);
	}
	
	protected void setConnGone() {
		iv_status.setVisibility(View.INVISIBLE);
	}
	
	protected void setConnShow() {
		iv_status.setVisibility(View.VISIBLE);
	}
	
	/**
	 * application.scanBLE runs on a new background thread, so the caller returns at once.
	 */
	protected void scanBLE(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.e("Base", "scanBLE");
				application.scanBLE();
			}
		}).start();
	}
	
	/**
	 * Hides the soft keyboard when the screen is touched outside the focused input
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			// Acts only on the down event, and only when DevilUtil judges the touch to be outside
			// the focused input; the event is dispatched normally afterward.
			if (DevilUtil.isShouldHideInput(v, ev)) {
				InputMethodManager im = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
				DevilUtil.hideSoftInput(v.getWindowToken(), im);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.base_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void finish() {
		// Pops only when this activity is on top, so finishing a lower one leaves the stack
		// untouched.
		if (!_stack.isEmpty() && (_stack.peek() == this)) {
			_stack.pop();
		}
		super.finish();
	}

	public void finishAll() {
		// Each activity is popped before its finish runs, so finish's peek check cannot remove a
		// different entry; the process then exits.
		while (!_stack.isEmpty()) {
			BaseActivity activity = _stack.pop();
			activity.finish();
		}
		System.exit(0);
	}
}
