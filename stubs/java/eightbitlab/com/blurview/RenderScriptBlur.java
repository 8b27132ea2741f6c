package eightbitlab.com.blurview;

import android.content.Context;

/** Stand-in for the BlurView library's blur algorithm: it blurs nothing (see BlurView). */
public class RenderScriptBlur {
    public RenderScriptBlur(Context context) {
    }
}
