/*
 * Tags the device through the Urban Airship action runner and remembers each tag's last requested
 * state in a private preferences file. setTag and removeTag run the add or remove tag action and,
 * when the action finishes, write "added" or "removed" under a key built by keyName.
 * setOrReplaceTag reads those keys to pick between adding a tag and swapping one tag for another,
 * so it only sees changes whose callbacks have already run.
 */
package com.gallavo.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.urbanairship.actions.ActionArguments;
import com.urbanairship.actions.ActionCompletionCallback;
import com.urbanairship.actions.ActionResult;
import com.urbanairship.actions.ActionRunner;
import com.urbanairship.actions.Situation;

public class UA {

    private static final String ACTION_ADD_TAGS = "add_tags_action";
    private static final String ACTION_REMOVE_TAGS = "remove_tags_action";
    /**
     * Preferences file returned by getPreferences; it holds one "tag_<tag>" entry per tag ever set
     * or removed.
     */
    private static final String PREFS_NAME = "urbanairship";

    private static final String VALUE_ADDED = "added";
    private static final String VALUE_REMOVED = "removed";

    private static final String TAG = UA.class.getSimpleName();

    public static final String TAG_SET_HOMEADDR               = "";
    public static final String TAG_SET_WORKADDR               = "";
    public static final String TAG_SET_RIDEPROVIDER_PREFS     = "";
    public static final String TAG_OPENEDAPPONCE              = "OpenedAppOnce";
    public static final String TAG_OPENEDAPP_THRICE           = "OpenedAppThree";
    public static final String TAG_COMPLETED_SOCIAL_LOGIN     = "CompletedSocialLogin";
    public static final String TAG_BOOKED_CAR2GO              = "BookedCar2Go";
    public static final String TAG_AB_SEARCH                  = "";
    public static final String TAG_OPENEDAPP                  = "OpenedApp";

    /**
     * The preference entry is written in onFinish, so it lags behind this call, and it is written
     * whatever status the result reports. Exceptions thrown while starting the action are logged
     * and swallowed.
     */
    public static void setTag(final Context context, final String tag) {
        try {
            Log.d("UA", "setting tag: " + tag);
            ActionArguments args = new ActionArguments(Situation.MANUAL_INVOCATION, tag);
            ActionRunner.shared().runAction(ACTION_ADD_TAGS, args, new ActionCompletionCallback() {
                @Override
                public void onFinish(ActionResult actionResult) {
                    Log.d("UA", "add tag result: " + actionResult.getStatus());
                    getPreferences(context)
                            .edit()
                            .putString(keyName(tag), VALUE_ADDED)
                            .apply();
                }
            });
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
        }
    }

    /**
     * The entry is overwritten with "removed" rather than deleted, so contains in setOrReplaceTag
     * still finds it afterwards.
     */
    public static void removeTag(final Context context, final String tag) {
        try {
            Log.d("UA", "removing tag: " + tag);
            ActionArguments args = new ActionArguments(Situation.MANUAL_INVOCATION, tag);
            ActionRunner.shared().runAction(ACTION_REMOVE_TAGS, args, new ActionCompletionCallback() {
                @Override
                public void onFinish(ActionResult actionResult) {
                    Log.d("UA", "remove tag result: " + actionResult.getStatus());
                    getPreferences(context)
                            .edit()
                            .putString(keyName(tag), VALUE_REMOVED)
                            .apply();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Steps forward one stage per call: with no entry for toReplace, only toReplace is set; once
     * that entry exists and replaceTag has none, toReplace is removed and replaceTag set; when
     * both exist nothing runs. For example, three calls with ("OpenedAppOnce", "OpenedAppThree")
     * set the first tag, then swap it for the second, then do nothing.
     */
    public static void setOrReplaceTag(Context context, String toReplace, String replaceTag) {
        SharedPreferences prefs = getPreferences(context);
        try {
            // contains checks key presence only, so an entry holding "removed" counts as present.
            if (!prefs.contains(keyName(toReplace))) {
                setTag(context, toReplace);
            } else if (!prefs.contains(keyName(replaceTag))) {
                removeTag(context, toReplace);
                setTag(context, replaceTag);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private static synchronized SharedPreferences getPreferences(final Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * For example "OpenedApp" becomes "tag_OpenedApp"; a null tag gives "tag_null".
     */
    private static String keyName(String tag) {
        return String.format("tag_%s", tag);
    }

}
