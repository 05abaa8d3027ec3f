// Stand-in for an outside SDK with hidden names (fsl.pfj.kkz.tvqckpu): its three calls do nothing.
package fsl.pfj.kkz;

import android.app.Activity;

public class tvqckpu {
    public static void bmevorzt(Activity activity) {
    }

    public static void nenhrngb(Activity activity) {
    }

    public static void upsiyodm(Activity activity) {
    }
}
