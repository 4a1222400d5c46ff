// Stand-in for the ad SDK's banner view: this project has no ad network, so it shows a plain strip
// with the word "Ad"; see README.md.
package com.google.ads;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A banner. loadAd tells the listener that an ad was received; a tap on the banner reaches the
 * listener as an ad click does: the ad's screen is presented, then the application is left.
 */
public class AdView extends View implements Ad {

	private final AdSize size;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private AdListener listener;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		this.size = size;
		setBackgroundColor(Color.rgb(255, 224, 130));
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener == null) return;
				listener.onPresentScreen(AdView.this);
				listener.onLeaveApplication(AdView.this);
			}
		});
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		// The listener hears onReceiveAd at once, inside loadAd; the ad SDK reports only after
		// fetching an ad.
		if (listener != null) listener.onReceiveAd(this);
		invalidate();
	}

	public void destroy() {
		listener = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (size.height * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setTextSize(getHeight() * 0.6f);
		canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.72f, paint);
	}
}
