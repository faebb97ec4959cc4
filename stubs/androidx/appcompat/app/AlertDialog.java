/*
 * Stand-in for androidx.appcompat's AlertDialog, which no registry here serves: the framework
 * AlertDialog. The app only declares a field of this type.
 */
package androidx.appcompat.app;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }
}
