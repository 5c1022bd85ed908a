// Stand-in for the StartApp SDK, which no registry here serves: a banner is a plain, empty view.
package com.startapp.android.publish.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class Banner extends View {
    public Banner(Activity activity) {
        this((Context) activity);
    }

    public Banner(Context context) {
        super(context);
    }

    public void setAdTag(String adTag) { }
}
