// Stand-in for LiteCommon's Toastor (com.litesuits.common.assist): one shared toast whose text is replaced.
package com.litesuits.common.assist;

import android.content.Context;
import android.widget.Toast;

public class Toastor {
    private static Toast singletonToast;
    private Context context;

    public Toastor(Context context) {
        this.context = context.getApplicationContext();
    }

    public void showSingletonToast(String text) {
        if (singletonToast == null) {
            singletonToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        } else {
            singletonToast.setText(text);
        }
        singletonToast.show();
    }
}
