/*
 * Base for fragments hosted by MainActivity, with shortcuts to the title, the support action bar
 * subtitle, the window and the theme color. It also listens to its own transition animations and
 * passes their start and end to an optional TransitionListener.
 */
package com.solralor.dailyfeed.base;

import android.animation.Animator;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;

import com.solralor.dailyfeed.activity.MainActivity;

public class TopFragmentBase extends FragmentBase implements Animator.AnimatorListener
{
	private TransitionListener mTransitionListener;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Camera distance scales with the screen width
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// A screen 1080 pixels wide at density 3 gives 1080 × 3 × 3 = 9720.
		view.setCameraDistance(metrics.widthPixels * metrics.density * 3);
	}

	protected ActionBar getActionBar()
	{
		// These helpers cast the host activity, so they throw ClassCastException under an activity
		// that is not an AppCompatActivity, or not a MainActivity for the theme color ones.
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

	protected int getThemeColor()
	{
		return (((MainActivity) getActivity()).getThemeColor());
	}

	protected void setThemeColor(int color)
	{
		((MainActivity) getActivity()).setThemeColor(color);
	}

	protected CharSequence getTitle()
	{
		return (getActivity().getTitle());
	}

	protected void setTitle(CharSequence title)
	{
		getActivity().setTitle(title);
	}

	protected void setTitle(int resId)
	{
		getActivity().setTitle(resId);
	}

	protected CharSequence getSubtitle()
	{
		return (getActionBar().getSubtitle());
	}

	protected void setSubtitle(CharSequence subtitle)
	{
		getActionBar().setSubtitle(subtitle);
	}

	protected void setSubtitle(int resId)
	{
		getActionBar().setSubtitle(resId);
	}

	protected Window getWindow()
	{
		return (getActivity().getWindow());
	}

	@Override
	public void onAnimationStart(Animator animator)
	{
		if (mTransitionListener != null)
			mTransitionListener.onTransitionStart(this);
	}

	@Override
	public void onAnimationEnd(Animator animator)
	{
		// A canceled animation still ends here, because Animator calls onAnimationEnd after
		// onAnimationCancel.
		if (mTransitionListener != null)
			mTransitionListener.onTransitionEnd(this);
	}

	@Override
	public void onAnimationCancel(Animator animator)
	{
	}

	@Override
	public void onAnimationRepeat(Animator animator)
	{
	}

	public void setTransitionListener(TransitionListener listener)
	{
		mTransitionListener = listener;
	}

	/**
	 * Returns false here, and subclasses may override it to return true.
	 */
	public boolean onBackPressed()
	{
		return false;
	}

	/**
	 * Both callbacks are empty by default, so a listener overrides only the one it needs.
	 */
	public static abstract class TransitionListener
	{
		public void onTransitionStart(FragmentBase fragment)
		{
		}

		public void onTransitionEnd(FragmentBase fragment)
		{
		}
	}
}
