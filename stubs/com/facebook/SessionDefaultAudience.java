// Stand-in for Facebook SDK 3.x's SessionDefaultAudience: who sees what the app posts.
package com.facebook;

public enum SessionDefaultAudience {
    FRIENDS
}
