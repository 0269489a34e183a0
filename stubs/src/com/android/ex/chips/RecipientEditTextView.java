// Stand-in for the Android chips library's RecipientEditTextView (not served by any registry): a plain MultiAutoCompleteTextView.
package com.android.ex.chips;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

/**
 * No chips are drawn here; the library's view turns each chosen recipient into a chip.
 */
public class RecipientEditTextView extends MultiAutoCompleteTextView {
	public RecipientEditTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
