/*
 * Keeps every subclass registered with BusHelper only from onStart to onStop, so bus events reach
 * it only while it is started.
 */
package com.solralor.dailyfeed.base;

import android.support.v4.app.Fragment;

import com.solralor.dailyfeed.api.common.BusHelper;

public abstract class FragmentBase extends Fragment
{
	@Override
	public void onStart()
	{
		super.onStart();
		BusHelper.register(this);
	}

	@Override
	public void onStop()
	{
		BusHelper.unregister(this);
		super.onStop();
	}
}
