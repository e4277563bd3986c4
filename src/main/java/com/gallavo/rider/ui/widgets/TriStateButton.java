/*
 * An image button that moves through three preference states, one step per tap, and shows a
 * different drawable for each state. It registers itself as its own click handler, so each tap
 * first advances the state and redraws, then calls any listener set from outside. It starts as
 * NEUTRAL.
 */
package com.gallavo.rider.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ridescoutapp.android.gallavo.R;

public class TriStateButton extends ImageView implements View.OnClickListener {
	
	/**
	 * Each state pairs a value of -1, 0 or 1 with the drawable it shows.
	 */
	public static enum State {
		
		UNPREFERRED(-1, R.drawable.ic_ride_unpreferred), 
		NEUTRAL(0, R.drawable.ic_ride_neutral), 
		PREFERRED(1, R.drawable.ic_ride_preferred);
		
		private int mValue;
		private int mResource;

		private State(int value, int resource) {
			mValue = value;
			mResource = resource;
		}
		public int getValue() {
			return mValue;
		}
		public int getResource() {
			return mResource;
		}
		/**
		 * Steps in a cycle: UNPREFERRED to NEUTRAL to PREFERRED, then back to UNPREFERRED.
		 */
		public State getNext() {
			return this == UNPREFERRED ? NEUTRAL : (this == NEUTRAL ? PREFERRED : UNPREFERRED);
		}
		/**
		 * Reverses getValue; any value other than -1, 0 or 1 gives null.
		 */
		public static State fromValue(int value) {
			State s;
			switch (value) {
			case -1: s = UNPREFERRED; break;
			case 0: 	s = NEUTRAL; 			break;
			case 1: 	s = PREFERRED; 		break;
			default: 	s = null;				break;
			}
			return s;
		}
	};
	
	private State currentState;
	private View.OnClickListener clickListener;
	
	public TriStateButton(Context context) {
		super(context);
		init();
	}
	public TriStateButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public TriStateButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		// Calls the superclass method because this class's override only stores the listener and
		// would leave taps unhandled.
		super.setOnClickListener(this);
		currentState = State.NEUTRAL;
		updateUI();
	}
	
	/**
	 * Stores the listener rather than registering it, so onClick always changes the state before
	 * the caller is told.
	 */
	public void setOnClickListener(View.OnClickListener listener) {
		clickListener = listener;
	}
	
	/**
	 * Advances the state the same way a tap does, but does not call the stored listener.
	 */
	public void clicked() {
		currentState = currentState.getNext();
		updateUI();
	}
	
	@Override
	public void onClick(View v) {
		currentState = currentState.getNext();
		updateUI();
		if (clickListener != null) clickListener.onClick(v);
	}
	
	public void setState(State state) {
		currentState = state;
		updateUI();
	}
	
	public void setState(int state) {
		currentState = State.fromValue(state);
		updateUI();
	}
	
	public State getState() {
		return currentState;
	}
	
	private void updateUI() {
		Resources res = getResources();
		if (res != null) setImageDrawable(res.getDrawable(currentState.getResource()));
	}
	
}
