// Stand-in for the Fyber SDK's AdFormat: the kind of ad an ad Intent carries.
package com.fyber.ads;

import android.content.Intent;

public enum AdFormat {
    REWARDED_VIDEO;

    public static final String EXTRA = "com.fyber.AD_FORMAT";

    public static AdFormat fromIntent(Intent intent) {
        String name = intent.getStringExtra(EXTRA);
        return name == null ? null : valueOf(name);
    }
}
