package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Lets the user pick one of the numbers in ListOfNumbers; returns it as NumberPicked, with the
 * request's Action as Return Action.
 */
public class ConfirmDialogue extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String action = getIntent().getStringExtra("Action");
        ArrayList<String> numbers = new ArrayList<>();
        // Needs a ListOfNumbers bundle holding a PhoneList list. Elements are taken by toString,
        // and empty ones are skipped.
        for (Object number : (ArrayList<?>) getIntent().getBundleExtra("ListOfNumbers").getSerializable("PhoneList")) {
            if (number.toString().length() > 0) {
                numbers.add(number.toString());
            }
        }
        final String[] items = numbers.toArray(new String[0]);
        // Cancelling finishes without setResult, so the caller gets RESULT_CANCELED and no extras.
        new AlertDialog.Builder(this)
                .setItems(items, (dialog, which) -> {
                    Intent result = new Intent();
                    result.putExtra("Return Action", action);
                    // which indexes items, the filtered list, not the original PhoneList.
                    result.putExtra("NumberPicked", items[which]);
                    setResult(Activity.RESULT_OK, result);
                    finish();
                })
                .setOnCancelListener(dialog -> finish())
                .show();
    }
}
