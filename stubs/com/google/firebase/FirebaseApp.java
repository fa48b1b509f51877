// Stand-in for the Firebase core SDK (com.google.firebase.FirebaseApp): no Firebase project is reached.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    /**
     * Returns nothing here, while Firebase's initializeApp returns the FirebaseApp it creates.
     */
    public static void initializeApp(Context context) {
    }
}
