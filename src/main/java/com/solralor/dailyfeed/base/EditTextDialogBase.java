/*
 * Base for a dialog with one text field and an accept button that is enabled only while the field
 * holds text. onCreateDialog builds it from the subclass's title, message, button label and input
 * type. The button reference arrives in onShow, and after that the text watcher keeps its enabled
 * state current. Accepting by the button or by the keyboard action both call onAccept.
 */
package com.solralor.dailyfeed.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solralor.dailyfeed.R;
import com.solralor.dailyfeed.api.common.StringHelper;

public abstract class EditTextDialogBase extends DialogFragment implements
		TextView.OnEditorActionListener, DialogInterface.OnClickListener, TextWatcher, DialogInterface.OnShowListener
{
	/**
	 * Set in onCreateDialog, whereas mPositiveButton stays null until onShow.
	 */
	private EditText mEditText;
	private Button mPositiveButton;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Inflate and build the dialog with the Holo Light theme instead of
		// the system theme
		ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(),
				android.R.style.Theme_Holo_Light);
		LayoutInflater inflater = LayoutInflater.from(wrapper);
		View view = inflater.inflate(R.layout.dialog_edit_text, null);

		mEditText = (EditText) view.findViewById(R.id.text);
		mEditText.addTextChangedListener(this);
		mEditText.setOnEditorActionListener(this);
		mEditText.setText(getMessage());

		if (getInputType() >= 0)
			mEditText.setInputType(getInputType());

		AlertDialog dialog = new AlertDialog.Builder(wrapper)
				.setTitle(getTitle())
				.setView(view)
				.setPositiveButton(getPositiveButton(), this)
				.setNegativeButton(android.R.string.cancel, null).create();
		dialog.setOnShowListener(this);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Only the positive button calls this, since the cancel button has a null listener. The dialog
	 * closes itself after the click.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		onAccept();
	}

	/**
	 * Returning false while the button is disabled leaves the key to the field's default handling.
	 * Otherwise the text is accepted and the dialog is dismissed here, because no button click
	 * closes it.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		if (!mPositiveButton.isEnabled())
			return false;

		onAccept();
		dismiss();
		return true;
	}

	/**
	 * Trimmed, so a field that holds only spaces yields an empty string.
	 */
	protected String getText()
	{
		return mEditText.getText().toString().trim();
	}

	@Override
	public void onShow(DialogInterface dialog)
	{
		mPositiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
		// Matches the starting state to the message set in onCreateDialog, so an empty message
		// starts with the button disabled.
		mPositiveButton.setEnabled(mEditText.getText().length() > 0);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// AfterTextChanged gets called by setText before the dialog is shown
		// and the positive button is loaded
		if (mPositiveButton != null)
			mPositiveButton.setEnabled(!StringHelper.isEmpty(s.toString()));
	}

	protected abstract String getMessage();

	protected abstract void onAccept();
	
	protected abstract String getTitle();
	
	protected abstract String getPositiveButton();

	protected int getInputType()
	{
		// If input type is -1 the EditText will have its default input type
		return -1;
	}
}
