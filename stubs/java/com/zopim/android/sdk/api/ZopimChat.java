// Stand-in for the Zopim live chat SDK (not served by Maven Central; no chat service here): it keeps
// the visitor's details for ZopimChatActivity to show.
package com.zopim.android.sdk.api;

import com.zopim.android.sdk.model.VisitorInfo;

public class ZopimChat {
    private static VisitorInfo visitorInfo;

    public static void setVisitorInfo(VisitorInfo info) {
        visitorInfo = info;
    }

    public static VisitorInfo getVisitorInfo() {
        return visitorInfo;
    }
}
