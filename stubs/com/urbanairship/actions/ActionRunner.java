// Stand-in for Urban Airship 5.x's ActionRunner (the SDK is not served; no push server): runs
// the tag actions the app uses on the push manager's tag set, then reports to the callback.
package com.urbanairship.actions;

import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.util.Set;

public class ActionRunner {

    private static final String ADD_TAGS_ACTION = "add_tags_action";
    private static final String REMOVE_TAGS_ACTION = "remove_tags_action";

    private static final ActionRunner sShared = new ActionRunner();

    public static ActionRunner shared() {
        return sShared;
    }

    /**
     * Runs the action on the calling thread; the callback may be null. The tag actions take one
     * tag as a String value. Before takeOff, UAirship.shared() throws IllegalStateException.
     */
    public void runAction(String name, ActionArguments arguments, ActionCompletionCallback callback) {
        ActionResult.Status status;
        if (!ADD_TAGS_ACTION.equals(name) && !REMOVE_TAGS_ACTION.equals(name)) {
            status = ActionResult.Status.ACTION_NOT_FOUND;
        } else if (arguments == null || !(arguments.getValue() instanceof String)) {
            status = ActionResult.Status.REJECTED_ARGUMENTS;
        } else {
            PushManager pushManager = UAirship.shared().getPushManager();
            synchronized (pushManager) {
                Set<String> tags = pushManager.getTags();
                if (ADD_TAGS_ACTION.equals(name)) {
                    tags.add((String) arguments.getValue());
                } else {
                    tags.remove(arguments.getValue());
                }
                pushManager.setTags(tags);
            }
            status = ActionResult.Status.COMPLETED;
        }
        if (callback != null) {
            callback.onFinish(new ActionResult(status));
        }
    }
}
