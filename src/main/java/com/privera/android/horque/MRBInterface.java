package com.privera.android.horque;

import android.os.Bundle;

/**
 * A part that takes the activity's messages that no earlier handler consumed. Returns true when
 * it consumed the message.
 */
public interface MRBInterface
{
	boolean RespondToMessage(Bundle data);
}
