// Stand-in for FMOD's Android audio device, which plays the native game's sound. No native audio
// engine runs here, so starting and stopping it has nothing to drive.
package org.fmod;

public class FMODAudioDevice
{
	public void start() {}

	public void stop() {}
}
