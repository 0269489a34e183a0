/*
 * A RecipientEditTextView with an RFC 822 tokenizer whose validator slot is held by an inner
 * forwarding validator installed in the constructor. Later setValidator calls only swap the
 * delegate, and fixText hands text back unchanged.
 */
package com.quavefen.shouldifly.types;

import android.content.Context;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;

import com.android.ex.chips.RecipientEditTextView;

public class ChipsFiltersTextView extends RecipientEditTextView
{
	private final ForwardValidator mInternalValidator = new ForwardValidator();

	@Override
	public void setValidator(final Validator validator)
	{
		mInternalValidator.setValidator(validator);
	}

	private class ForwardValidator implements Validator
	{
		private Validator mValidator = null;

		public void setValidator(final Validator v)
		{
			mValidator = v;
		}

		@Override
		public boolean isValid(final CharSequence text)
		{
			// With no delegate set, every text counts as valid.
			return mValidator != null ? mValidator.isValid(text) : true;
		}

		@Override
		public CharSequence fixText(final CharSequence invalidText)
		{
			return invalidText;
		}
	}

	public ChipsFiltersTextView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		super.setValidator(mInternalValidator);

		setTokenizer(new Rfc822Tokenizer());
	}
}
