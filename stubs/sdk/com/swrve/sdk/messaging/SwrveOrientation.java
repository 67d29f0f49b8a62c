// Stand-in for the Swrve SDK's SwrveOrientation.
package com.swrve.sdk.messaging;

public enum SwrveOrientation
{
	Portrait, Landscape, Both
}
