// Stand-in for the analytics helper (com.umeng.example.analytics.MyUm): records nothing.
package com.umeng.example.analytics;

import android.app.Activity;

public class MyUm {
    public static void ac(Activity activity) {
    }
}
