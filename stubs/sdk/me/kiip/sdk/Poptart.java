// Stand-in for the Kiip SDK's Poptart: a reward that KiipFragmentCompat shows.
package me.kiip.sdk;

public class Poptart
{
	public final String message;

	public Poptart(String message)
	{
		this.message = message;
	}
}
