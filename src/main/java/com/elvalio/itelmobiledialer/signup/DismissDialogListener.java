/*
 * Button handler for the invalid-login alert: pressing its neutral button only dismisses that
 * dialog, so the login screen stays open for another attempt.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
    final LoginStatusReceiver receiver;

    DismissDialogListener(LoginStatusReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
