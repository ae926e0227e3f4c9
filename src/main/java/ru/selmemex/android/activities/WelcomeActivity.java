/*
 * Runs a four-page welcome pager whose four indicator circles fade with the scroll position. A
 * touch listener turns taps and swipes into page changes, and `onStartClick` opens the disclaimer
 * screen.
 */
package ru.selmemex.android.activities;

import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import ru.selmemex.android.R;

import unnamed.WelcomePagerAdapter;

public class WelcomeActivity extends RoboBindToServiceFragmentActivity {
	/**
	 * Matches the four indicator circles gathered in onCreate.
	 */
	public static final int PAGE_COUNT = 4;
	private ViewPager pager;
	private WelcomePagerAdapter pagerAdapter;
	private float swipeThreshold = 0f;
	private static final float DIM_ALPHA = 0.3f;
	private static final float ACTIVE_ALPHA = 0.8f;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome_activity);

		// Check device version
		WindowManager wm = this.getWindowManager();

		// Display.getSize needs API 13, so older devices fall back to getHeight. Either way the
		// threshold is 20% of screen height, for example 384 px on a 1920 px display.
		if (Build.VERSION.SDK_INT >= 13) {
			Point size = new Point();
			wm.getDefaultDisplay().getSize(size);
			swipeThreshold = size.y * 0.2f; 
		} else
			swipeThreshold = wm.getDefaultDisplay().getHeight() * 0.2f;

		// welcome page initialization
		pager = (ViewPager) findViewById(R.id.welcomeViewPager);
		pagerAdapter = new WelcomePagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		
		final List<View> circles = new ArrayList<View>();
		circles.add(findViewById(R.id.bottom_circle1));
		circles.add(findViewById(R.id.bottom_circle2));
		circles.add(findViewById(R.id.bottom_circle3));
		circles.add(findViewById(R.id.bottom_circle4));
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				for(final View view : circles) {
					view.setAlpha(DIM_ALPHA);
				}
				// The current page's circle fades as the next one brightens, never below
				// DIM_ALPHA. For example, offset 0.25 gives 0.6 for the current circle and
				// max(0.3, 0.2) = 0.3 for the next.
				circles.get(position).setAlpha(Math.max(DIM_ALPHA, (1 - positionOffset)*ACTIVE_ALPHA));
				// Page 3 is the last, so it has no next circle.
				if(position < 3)
					circles.get(position + 1).setAlpha(Math.max(DIM_ALPHA, (positionOffset)*ACTIVE_ALPHA));
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		pager.setOnTouchListener(new View.OnTouchListener() {
			
			// touchSlop is 10 px of horizontal movement, below which a touch counts as a tap.
			private float startY = 0, endY = 0, startX = 0, endX = 0, touchSlop = 10;
			private boolean moved = false;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					startX = event.getX();
					startY = event.getY();
					moved = false;
				}

				if(event.getAction() == MotionEvent.ACTION_MOVE) {
					endX = event.getX();
					endY = event.getY();
					
					if(Math.abs(startX - endX) > touchSlop) {
						moved = true;
					}
				}

				// A tap or a leftward swipe moves forward. A rightward swipe also moves forward if
				// it moved vertically by more than swipeThreshold; otherwise it moves back.
				if(event.getAction() == MotionEvent.ACTION_UP) {
					int currentItem = pager.getCurrentItem();
					if(!moved) {
						currentItem++;
					} else {
						if (startX > endX) {
							currentItem++;
						} else if (Math.abs(startY - endY) > swipeThreshold) {
							currentItem++;
						} else {
							currentItem--;
						}
					}
					pager.setCurrentItem(currentItem);
				}

				// Returning false lets the ViewPager handle the same event as well.
				return false;
			}
		});
	}

	public void onStartClick(View view) {
		startActivity(new Intent(this,DisclaimerActivity.class));
	}
}
