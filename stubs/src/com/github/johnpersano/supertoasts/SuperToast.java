// Stand-in for the SuperToasts library's SuperToast (the served 1.3.4 lacks these calls): shows a plain Toast.
package com.github.johnpersano.supertoasts;

import android.content.Context;
import android.widget.Toast;

public class SuperToast {
	public enum Type { BUTTON }

	private final Toast toast;

	private SuperToast(Toast toast) {
		this.toast = toast;
	}

	public static SuperToast createLightSuperToast(Context context, String text, int duration, int animation) {
		// Ignores animation and rounds duration to short or long, unlike SuperToasts.
		return new SuperToast(Toast.makeText(context, text, duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT));
	}

	public void show() {
		toast.show();
	}
}
