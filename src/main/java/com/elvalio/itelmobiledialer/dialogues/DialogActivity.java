package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Shows a message as a dialog: its title and text with OK, and "open" for its link if it has one.
 */
public class DialogActivity extends Activity {

    public enum DialogType {
        MESSAGE_FROM_FCM
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        final String link = intent.getStringExtra("KEY_DIALOG_LINK");
        // However the dialog closes, OK included, the dismiss listener finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(intent.getStringExtra("KEY_DIALOG_TITLE"))
                .setMessage(intent.getStringExtra("KEY_DIALOG_MESSAGE"))
                .setOnDismissListener(dialog -> finish())
                .setPositiveButton("OK", null);
        // Without a link extra there is no open button; the link string goes to Uri.parse as it
        // came.
        if (link != null) {
            builder.setNeutralButton("open", (DialogInterface dialog, int which) ->
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
        }
        builder.show();
    }
}
