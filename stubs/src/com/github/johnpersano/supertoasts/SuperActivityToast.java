// Stand-in for the SuperToasts library's SuperActivityToast (the served 1.3.4 lacks these calls):
// a bar at the bottom of the activity's content with the text and a button, removed after the duration.
package com.github.johnpersano.supertoasts;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The type argument is ignored, so a button always shows; in the library, the type picks the
 * toast's layout.
 */
public class SuperActivityToast {
	private final Activity activity;
	private final TextView text;
	private final Button button;
	private int duration;

	public SuperActivityToast(Activity activity, SuperToast.Type type) {
		this.activity = activity;
		text = new TextView(activity);
		button = new Button(activity);
	}

	public void setText(CharSequence s) {
		text.setText(s);
	}

	public void setButtonText(CharSequence s) {
		button.setText(s);
	}

	public void setButtonOnClickListener(View.OnClickListener listener) {
		button.setOnClickListener(listener);
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void show() {
		final LinearLayout bar = new LinearLayout(activity);
		bar.setBackgroundColor(Color.LTGRAY);
		bar.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		bar.addView(button);
		final FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		new Handler().postDelayed(new Runnable() {
			public void run() {
				content.removeView(bar);
			}
		}, duration);
	}
}
