/*
 * Checks what a plain launch leaves behind: the native lifecycle calls in order, the directories,
 * display size and version exposed through NativeBindings, and no alert. The other two tests
 * shrink free storage with ShadowStatFs and expect an exit dialog, first for internal storage,
 * then for external storage when the external-filesystem switch is on.
 */
package com.privera.android.horque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchSetsTheDeviceFieldsAndCreatesTheGame() {
        // These are reset before launch so the asserted values come from this launch and not from
        // an earlier test.
        ReflectionHelpers.setStaticField(HorqueActivity.class, "sBootstrap", true);
        NativeBindings.internalDir = null;
        NativeBindings.displayWidth = 0;
        Start.prepareDevice();
        HorqueActivity activity = Start.launch(new Intent(Intent.ACTION_MAIN)).get();

        // The asset manager is handed over before OnCreate, then OnStart and OnResume follow.
        assertEquals(Arrays.asList("native SetAssetManager AssetManager", "native OnCreate HorqueActivity",
                "native OnStart", "native OnResume"), ShadowNativeBindings.calls());
        assertEquals(activity.getFilesDir().getAbsolutePath(), NativeBindings.GetInternalDir());
        assertEquals(activity.getCacheDir().getAbsolutePath(), NativeBindings.GetExternalCacheDir());
        assertTrue(NativeBindings.GetDisplayWidth() > 0 && NativeBindings.GetDisplayHeight() > 0);
        assertEquals("1.0", NativeBindings.GetAppVersion());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void tooLittleFreeStorageShowsTheExitDialog() {
        Start.prepareDevice();
        // 60000 blocks of 4096 bytes is about 234 MB, under the 256 MB the game needs.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 60000, 60000, 60000);
        HorqueActivity activity = Start.launch(new Intent(Intent.ACTION_MAIN)).get();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // The neutral button finishes the activity; settle runs the click's posted work before the
        // check.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Start.settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withExternalStorageTheExternalSpaceIsCheckedToo() {
        // The switch is static, so the finally block restores 0 for later tests.
        HorqueGameSwitches.HORQUE_EXTERNAL_FILESYSTEM = 1;
        try {
            Start.prepareDevice();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // 5000 blocks of 4096 bytes is about 20 MB: enough inside, too little outside.
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 5000, 5000, 5000);
            Start.launch(new Intent(Intent.ACTION_MAIN));

            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // 5000 x 4096 = 20,480,000 bytes, and divided by 1024 x 1024 that gives 19.53, printed
            // to two decimals next to the 256.00 requirement.
            assertTrue(Shadows.shadowOf(dialog).getMessage().toString().endsWith("External avail: 19.53MB, req: 256.00MB"));
        } finally {
            HorqueGameSwitches.HORQUE_EXTERNAL_FILESYSTEM = 0;
        }
    }
}
