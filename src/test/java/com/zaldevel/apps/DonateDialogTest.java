/*
 * Robolectric tests of the Revolut donate dialog. Each test opens one through open, keeps it with
 * its amount field, and reads a preset's highlight from its background tint. donate presses the
 * donate button of the latest dialog and returns the link it starts, whose amount is in cents.
 */
package com.zaldevel.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DonateDialogTest {

    @Rule
    public final CatalogServer catalog = new CatalogServer();

    private final MainActivity activity = TestApp.launch(new Intent(Intent.ACTION_MAIN)).get();
    /**
     * Declared after activity and before field, as each initializer needs the one above it.
     */
    private final Dialog dialog = open();
    private final TextInputEditText field = dialog.findViewById(R.id.custom_amount);

    private Dialog open() {
        new DonateDialog(activity, DonateDialog.Provider.REVOLUT).show();
        // Idling lets the dialog finish showing before the latest one is fetched.
        TestApp.idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void fivePreselectedPresetsFillTheFieldAndTypingClearsTheHighlight() {
        assertEquals("5", field.getText().toString());
        assertEquals(activity.getColor(R.color.brand_accent), tint(R.id.amount_5));

        button(R.id.amount_20).performClick();
        assertEquals("20", field.getText().toString());
        assertEquals(activity.getColor(R.color.brand_accent), tint(R.id.amount_20));
        assertEquals(Color.TRANSPARENT, tint(R.id.amount_5));

        // Typing clears every preset's highlight; 7 goes out as 700 cents.
        field.setText("7");
        assertEquals(Color.TRANSPARENT, tint(R.id.amount_20));
        assertEquals("https://revolut.me/exampleuser?amount=700&currency=EUR", donate());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void presetAmountGoesOutInCents() {
        button(R.id.amount_20).performClick();
        assertEquals("https://revolut.me/exampleuser?amount=2000&currency=EUR", donate());
    }

    @Test
    public void emptyFieldKeepsTheLastAmount() {
        button(R.id.amount_50).performClick();
        field.setText("");
        // With the field cleared, the last preset, 50, is sent as 5000 cents.
        assertEquals("https://revolut.me/exampleuser?amount=5000&currency=EUR", donate());
    }

    @Test
    public void nonNumericOrZeroFallsBackToFive() {
        // Neither an eleven-digit amount nor zero is used; both give 500 cents.
        field.setText("99999999999");
        assertEquals("https://revolut.me/exampleuser?amount=500&currency=EUR", donate());
        // open shows a second dialog, which donate then uses as the latest one.
        open();
        field.setText("0");
        assertEquals("https://revolut.me/exampleuser?amount=500&currency=EUR", donate());
    }

    @Test
    public void cancelCloses() {
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    private String donate() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_donate).performClick();
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    private MaterialButton button(int id) {
        return dialog.findViewById(id);
    }

    private int tint(int id) {
        // The default colour of the tint list shows the highlight: accent when selected,
        // transparent otherwise.
        return button(id).getBackgroundTintList().getDefaultColor();
    }
}
