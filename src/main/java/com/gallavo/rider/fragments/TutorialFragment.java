package com.gallavo.rider.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Walks through the tutorial pages one at a time with Back and Next buttons. The views are built
 * in code, so no layout resource is needed.
 */
public class TutorialFragment extends Fragment implements View.OnClickListener {

	private static final String[][] PAGES = {
			{ "Rides near you",
					"The map shows the rides around you: buses and trains, bike share stations, car sharing, taxis and parking. Tap a marker to see its details." },
			{ "Search from A to B",
					"Tap the search button and enter where you start and where you want to go, or pick both points on the map." },
			{ "Compare trips",
					"The results list every way to make the trip. Sort them by departure, arrival or cost, and open one to see each step." },
			{ "Book your ride",
					"From a trip's details you can reserve a car, hail a taxi or set notifications for your bus, right from the app." } };

	private static final String KEY_PAGE = "page";

	private int mPage;
	private TextView mTitle;
	private TextView mText;
	private TextView mCounter;
	private Button mBack;
	private Button mNext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mPage = savedInstanceState.getInt(KEY_PAGE);
		}
		int padding = dp(16);

		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		root.setPadding(padding, padding, padding, padding);
		// Keeps touches from reaching the map below.
		root.setClickable(true);

		mTitle = new TextView(getActivity());
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		mTitle.setTextColor(Color.BLACK);
		root.addView(mTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		ScrollView scroll = new ScrollView(getActivity());
		mText = new TextView(getActivity());
		mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mText.setTextColor(Color.DKGRAY);
		mText.setPadding(0, padding, 0, padding);
		scroll.addView(mText);
		root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout buttons = new LinearLayout(getActivity());
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.CENTER_VERTICAL);

		mBack = new Button(getActivity());
		mBack.setText("Back");
		mBack.setOnClickListener(this);
		buttons.addView(mBack);

		mCounter = new TextView(getActivity());
		mCounter.setGravity(Gravity.CENTER);
		buttons.addView(mCounter, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		mNext = new Button(getActivity());
		mNext.setOnClickListener(this);
		buttons.addView(mNext);

		root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		showPage();
		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_PAGE, mPage);
	}

	/**
	 * Done on the last page closes the tutorial by popping the back stack entry it was added with.
	 */
	@Override
	public void onClick(View view) {
		if (view == mBack) {
			if (mPage > 0) {
				mPage--;
				showPage();
			}
		} else if (view == mNext) {
			if (mPage < PAGES.length - 1) {
				mPage++;
				showPage();
			} else {
				getFragmentManager().popBackStack();
			}
		}
	}

	private void showPage() {
		mTitle.setText(PAGES[mPage][0]);
		mText.setText(PAGES[mPage][1]);
		mCounter.setText((mPage + 1) + " / " + PAGES.length);
		mBack.setEnabled(mPage > 0);
		mNext.setText(mPage < PAGES.length - 1 ? "Next" : "Done");
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density);
	}
}
