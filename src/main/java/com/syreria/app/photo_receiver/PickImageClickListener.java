/*
 * Opens a gallery app when the button is clicked. It lists activities that handle an image pick
 * and activities shown in the launcher, and keeps the launcher entries whose package also offers
 * picking. With no picker it only logs. With exactly one it starts that app directly, preferring
 * its launcher entry and pointing it at the save folder. With several it shows the system activity
 * chooser for a result. Any exception is caught and logged.
 */
package com.syreria.app.photo_receiver;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class PickImageClickListener implements View.OnClickListener {
    final ImageReceiveActivity activity;

    PickImageClickListener(ImageReceiveActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");

            // MATCH_DEFAULT_ONLY limits both queries to activities that accept the default
            // category, which is what startActivity would resolve.
            List<ResolveInfo> pickActivities = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> launcherActivities = activity.getPackageManager().queryIntentActivities(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);

            // The nested loops add a launcher entry once for each matching picker, so a package
            // with two pick activities appears twice; only entry 0 is read below.
            List<ResolveInfo> launchablePickActivities = new ArrayList<ResolveInfo>();
            for (ResolveInfo launcher : launcherActivities) {
                for (ResolveInfo picker : pickActivities) {
                    if (launcher.activityInfo.packageName.equals(picker.activityInfo.packageName)) {
                        launchablePickActivities.add(launcher);
                    }
                }
            }

            if (pickActivities.size() == 0) {
                String message = "ギャラリーアプリがインストールされていません";
                ReceiverUtils.logDebug("ギャラリー", message);
            } else if (pickActivities.size() == 1) {
                Intent fixedIntent = new Intent();
                if (launchablePickActivities.size() > 0) {
                    fixedIntent.setClassName(launchablePickActivities.get(0).activityInfo.packageName,
                                                 launchablePickActivities.get(0).activityInfo.name);
                } else {
                    fixedIntent.setClassName(pickActivities.get(0).activityInfo.packageName,
                                                 pickActivities.get(0).activityInfo.name);
                }
                fixedIntent.setAction(Intent.ACTION_PICK_ACTIVITY);
                try {
                    // If setting the data or starting fails (newer platform versions refuse a plain
                    // file address), the intent is started once more without the data; a second
                    // failure falls to the outer catch.
                    fixedIntent.setData(Uri.parse(activity.fileUriPrefix + Environment.getExternalStorageDirectory().toString() + activity.savePath));
                    activity.startActivity(fixedIntent);
                } catch (Exception ex) {
                    fixedIntent.setData(null);
                    activity.startActivity(fixedIntent);
                }
            } else {
                // For several pickers, ACTION_PICK_ACTIVITY with the image pick intent as
                // EXTRA_INTENT lets the user choose, and the result returns to the activity under
                // activityRequestCode.
                Intent chooserIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
                                activity.startActivityForResult(chooserIntent, activity.activityRequestCode);
            }
        } catch (Exception ex) {
            ReceiverUtils.logError("ギャラリー", ex);
        }
    }
}
