// Stand-in for the Kiip SDK's KiipFragmentCompat: a support Fragment that shows a Poptart as a dialog.
package me.kiip.sdk;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.widget.TextView;

public class KiipFragmentCompat extends Fragment
{
	private DialogInterface.OnDismissListener mOnDismissListener;

	public void setOnDismissListener(DialogInterface.OnDismissListener listener)
	{
		mOnDismissListener = listener;
	}

	public void showPoptart(Poptart poptart)
	{
		if (poptart == null || getActivity() == null)
			return;
		Dialog dialog = new Dialog(getActivity());
		TextView text = new TextView(getActivity());
		text.setText(poptart.message);
		dialog.setContentView(text);
		dialog.setOnDismissListener(mOnDismissListener);
		dialog.show();
	}
}
