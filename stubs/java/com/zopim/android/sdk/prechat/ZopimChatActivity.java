// Stand-in for the live chat SDK's chat screen (see ZopimChat): it shows the visitor's details.
package com.zopim.android.sdk.prechat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;

public class ZopimChatActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VisitorInfo visitor = ZopimChat.getVisitorInfo();
        TextView text = new TextView(this);
        text.setText("Live chat\n" + visitor.name + "\n" + visitor.email + "\n" + visitor.note);
        setContentView(text);
    }
}
