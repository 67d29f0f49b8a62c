// Stand-in for the Swrve SDK's install button listener (the project only passes it on).
package com.swrve.sdk.messaging;

public interface ISwrveInstallButtonListener
{
}
