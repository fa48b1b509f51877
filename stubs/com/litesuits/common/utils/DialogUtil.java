// Stand-in for LiteCommon's DialogUtil (com.litesuits.common.utils): an AlertDialog builder with title and message.
package com.litesuits.common.utils;

import android.app.AlertDialog;
import android.content.Context;

public class DialogUtil {

    public static AlertDialog.Builder dialogBuilder(Context context, int title, int msg) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(msg);
    }
}
