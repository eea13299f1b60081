/*
 * Static helpers for the theme app: a connectivity check, an installed-and-enabled check, and
 * intents for the store page, sharing and uninstalling. applyTheme launches the activity named by
 * ThemeJsonFactory.PACKAGE_NAME and CLASS_NAME, and falls back to dialogs when that launcher is
 * missing or not yet known. The dialog helpers build an AlertDialog and post show to the UI
 * thread; their retry buttons call MainActivity.load.
 */
package com.dorritix.theme.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.dorritix.theme.MainActivity;
import com.dorritix.theme.R;

public class Utils {
    private Utils(){}
    /**
     * Returns true as soon as any network reports connected. From Lollipop on it walks
     * getAllNetworks; before that it checks every NetworkInfo state and then the active network. A
     * missing ConnectivityManager counts as offline.
     */
    public static boolean checkInternetConntection(Context context) {
        ConnectivityManager conMgr =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null) return false;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] arrNt = conMgr.getAllNetworks();
            if (arrNt != null) {
                for (int i = 0; i < arrNt.length; i++) {
                    // Null entries in the network array are skipped rather than queried.
                    NetworkInfo info = arrNt[i] != null ? conMgr.getNetworkInfo(arrNt[i]) : null;
                    if (info != null && info.isConnected()) {
                        return true;
                    }
                }
            }
        }else {
            NetworkInfo[] arrI = conMgr.getAllNetworkInfo();
            if (arrI != null) {
                for (int i = 0; i < arrI.length; i++) {
                    if (arrI[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }

            NetworkInfo info = conMgr.getActiveNetworkInfo();
            if (info != null && info.isConnected()) return true;
        }

        return false;
    }

    /**
     * True only when the package is found and its application is enabled. A disabled package gives
     * false, and a lookup failure such as an unknown name is caught and gives false.
     */
    public static boolean isInstalled(Context context, String packagename) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_META_DATA);
            if (info != null && info.applicationInfo != null)
                if(info.applicationInfo.enabled)
                return true;
            else {
                return false;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static void openMarketPackage(Activity context, String packagename) {
        try {
            // If no app handles the market scheme, startActivity throws and the store's web page
            // is opened instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagename)));
        } catch (Exception e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packagename)));
        }
    }

    public static void shareTheme(Activity context, String themeTitle) {
        try{
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The formatted share message is followed directly by the store link for this app's
            // own package.
            intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.intent_share_message, themeTitle) + "http://play.google.com/store/apps/details?id=" + context.getPackageName());
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.intent_share_title)));
        } catch (Exception e) {

        }
    }

    public static void deleteTheme(Activity context){
        try {
            // Asks the system to uninstall this app itself.
            context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", context.getPackageName(), null)));
        } catch (Exception e) {
        }
    }


    public static void applyTheme(final MainActivity activity){
        try {
            // A null PACKAGE_NAME means no catalogue with a mainapp entry has been parsed. The
            // dialog shown depends on connectivity, and both let the user retry the load.
            if (ThemeJsonFactory.PACKAGE_NAME == null){
                if(Utils.checkInternetConntection(activity))
                    errorDialog(activity);
                else noNetworkDialog(activity);
                return;
            }

            if (isInstalled(activity, ThemeJsonFactory.PACKAGE_NAME)) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The launcher is started as an explicit component in a new task, and the package
                // extra tells it which theme package to apply.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setClassName(ThemeJsonFactory.PACKAGE_NAME, ThemeJsonFactory.CLASS_NAME);
                i.putExtra("package", activity.getPackageName());
                activity.startActivity(i);
                // The applied flag and time are saved only after startActivity returns, so a
                // failed launch leaves them unchanged and ends at the toast.
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putBoolean("ISNOTAPPLIED", false).putLong("APPLIEDTIME", System.currentTimeMillis()).apply();
                activity.finish();
            } else  {
                showInstallLauncherDialog(activity);
            }

        } catch (Exception e) {
            // Any exception while launching, including a missing component, ends here with a
            // toast.
            Toast.makeText(activity, R.string.title_dialog_nolauncher, Toast.LENGTH_LONG).show();
        }
    }

    private static void showInstallLauncherDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.title_dialog_nolauncher);
        builder.setMessage(R.string.message_dialog_nolauncher);
        builder.setPositiveButton(R.string.btn_dialog_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Yes opens the store page for the launcher package so the user can install it.
                Utils.openMarketPackage(activity, ThemeJsonFactory.PACKAGE_NAME);
            }
        });
        builder.setNegativeButton(R.string.btn_dialog_no, null);
        try {
            // show runs on the UI thread, so these dialogs can be requested from a background
            // callback.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.create().show();
                }
            });

        }catch (Exception e){}
    }


    private static void noNetworkDialog(final MainActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.title_dialog_nointernet);
        builder.setMessage(R.string.message_dialog_nointernet);
        builder.setPositiveButton(R.string.btn_dialog_retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Retry calls the activity's load again.
                activity.load();
            }
        });
        builder.setNegativeButton(R.string.btn_dialog_cancel, null);
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.create().show();
                }
            });
        }catch (Exception e){}
    }

    /**
     * Shown when online but with no launcher name, whereas noNetworkDialog is shown when offline.
     */
    private static void errorDialog(final MainActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.title_dialog_error);
        builder.setMessage(R.string.message_dialog_error);
        builder.setPositiveButton(R.string.btn_dialog_retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activity.load();
            }
        });
        builder.setNegativeButton(R.string.btn_dialog_cancel, null);

        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.create().show();
                }
            });
        }catch (Exception e){}
    }

    /**
     * Shows a one-button informational dialog with the more-themes message.
     */
    public static void showTip(MainActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.cd_more_theme);
        builder.setPositiveButton(R.string.btn_dialog_gotit, null);
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.create().show();
                }
            });
        }catch (Exception e){}
    }
}
