// Stand-in for Fabric: with() starts the given kits, which getKit then hands out.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric
{
	private static Kit[] sKits = new Kit[0];

	public static void with(Context context, Kit... kits)
	{
		sKits = kits.clone();
	}

	public static <T extends Kit> T getKit(Class<T> type)
	{
		for (Kit kit : sKits)
			if (type.isInstance(kit))
				return type.cast(kit);
		return null;
	}
}
