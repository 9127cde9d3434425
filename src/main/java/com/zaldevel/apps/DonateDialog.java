/*
 * Shows a donation dialog with six preset amount buttons and a free-text amount field, then opens
 * a payment link for the chosen amount. The button listeners, the field's TextWatcher and the
 * donate click share three pieces of state: selectedAmount, activeButton and suppressClear.
 * Tapping a preset highlights that button and writes its value into the field, and suppressClear
 * stops that write from clearing the highlight. On donate, the field's value takes precedence, is
 * converted to cents and is opened through an ACTION_VIEW intent.
 */
package com.zaldevel.apps;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;
import java.util.Map;

/**
 * Dialog per donazioni tramite Revolut.
 * Mostra importi predefiniti (1, 3, 5, 10, 20, 50) e un campo personalizzato.
 */
public class DonateDialog {

    public enum Provider {
        REVOLUT
    }

    private final FragmentActivity activity;
    private final Provider provider;

    private static final String REVOLUT_BASE_URL = "https://revolut.me/exampleuser";

    /**
     * Used as the initial selection, and also when parsing fails or the amount is below 1.
     */
    private static final int DEFAULT_AMOUNT = 5;

    private int selectedAmount = DEFAULT_AMOUNT;
    private MaterialButton activeButton = null;
    /**
     * Keyed by amount in euros. Each show() call fills it, and it is read only to find the button
     * for the default selection.
     */
    private final Map<Integer, MaterialButton> amountButtons = new HashMap<>();
    /**
     * True only while code writes to the field itself, so the watcher can tell those writes apart
     * from user typing.
     */
    private boolean suppressClear = false;

    public DonateDialog(FragmentActivity activity, Provider provider) {
        this.activity = activity;
        this.provider = provider;
    }

    public void show() {
        // Inflated with a null root because the dialog provides the parent once setView is called.
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_donate, null);

        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.Theme_ZaldeVelApps_AlertDialog)
                .setView(dialogView)
                .create();

        // Imposta icona e titolo
        ImageView headerIcon = dialogView.findViewById(R.id.donate_header_icon);
        TextView headerTitle = dialogView.findViewById(R.id.donate_header_title);

        headerIcon.setImageResource(R.drawable.ic_revolut);
        headerTitle.setText(R.string.donate_revolut_title);

        TextInputEditText customAmount = dialogView.findViewById(R.id.custom_amount);
        MaterialButton btnDonate = dialogView.findViewById(R.id.btn_donate);
        MaterialButton btnCancel = dialogView.findViewById(R.id.btn_cancel);

        // Setup amount buttons
        int[] amounts = {1, 3, 5, 10, 20, 50};
        // Matched to amounts by index, so both arrays must stay the same length and in the same
        // order.
        int[] ids = {R.id.amount_1, R.id.amount_3, R.id.amount_5,
                     R.id.amount_10, R.id.amount_20, R.id.amount_50};

        for (int i = 0; i < amounts.length; i++) {
            MaterialButton btn = dialogView.findViewById(ids[i]);
            final int amount = amounts[i];
            amountButtons.put(amount, btn);
            // The listener highlights first and writes to the field second, and it keeps the flag
            // set around both steps so the watcher leaves the new highlight in place.
            btn.setOnClickListener(v -> {
                suppressClear = true;
                selectAmount(amount, btn);
                customAmount.setText(String.valueOf(amount));
                suppressClear = false;
            });
        }

        // Set default selection: €5
        suppressClear = true;
        // DEFAULT_AMOUNT must be one of the preset amounts. Otherwise get returns null and
        // selectAmount skips the highlight.
        selectAmount(DEFAULT_AMOUNT, amountButtons.get(DEFAULT_AMOUNT));
        customAmount.setText(String.valueOf(DEFAULT_AMOUNT));
        suppressClear = false;

        // TextWatcher per campo personalizzato
        customAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Skips writes made by the preset buttons or by the default setup.
                if (suppressClear) return;

                // An empty field keeps the last amount and highlight. Any non-empty edit removes
                // the highlight, even when the text matches a preset. Text that cannot be parsed,
                // such as "abc", becomes 5.
                if (s.length() > 0) {
                    try {
                        selectedAmount = Integer.parseInt(s.toString());
                    } catch (NumberFormatException e) {
                        selectedAmount = DEFAULT_AMOUNT;
                    }
                    clearSelection();
                }
            }
        });

        // Donate button click listener
        btnDonate.setOnClickListener(v -> {
            // getText can return null, and the code treats that the same as an empty field.
            String customText = customAmount.getText() != null
                    ? customAmount.getText().toString() : "";
            int finalAmount;
            // Text that does not parse as an int, such as a number too long for int, falls back to
            // selectedAmount.
            if (!customText.isEmpty()) {
                try {
                    finalAmount = Integer.parseInt(customText);
                } catch (NumberFormatException e) {
                    finalAmount = selectedAmount;
                }
            } else {
                finalAmount = selectedAmount;
            }

            // Replaces zero or negative input with 5. For example, "0" becomes 5, which then
            // becomes 500 cents.
            if (finalAmount < 1) finalAmount = DEFAULT_AMOUNT;

            // Revolut expects the amount in cents
            int amountInCents = finalAmount * 100;
            // Example: 20 becomes amount=2000&currency=EUR.
            String link = REVOLUT_BASE_URL + "?amount=" + amountInCents + "&currency=EUR";

            // The dialog is dismissed only after startActivity returns.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            activity.startActivity(intent);
            dialog.dismiss();
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * clearSelection must run before activeButton is reassigned so that the previously highlighted
     * button gets its outline style back.
     */
    private void selectAmount(int amount, MaterialButton btn) {
        selectedAmount = amount;
        clearSelection();
        activeButton = btn;
        if (btn != null) {
            ColorStateList accent = ColorStateList.valueOf(activity.getColor(R.color.brand_accent));
            btn.setBackgroundTintList(accent);
            btn.setTextColor(activity.getColor(R.color.text_on_primary));
            btn.setStrokeColor(accent);
        }
    }

    /**
     * Restores the outlined look and always leaves activeButton null, whether or not a button was
     * highlighted.
     */
    private void clearSelection() {
        if (activeButton != null) {
            activeButton.setBackgroundTintList(ColorStateList.valueOf(activity.getColor(android.R.color.transparent)));
            activeButton.setTextColor(activity.getColor(R.color.brand_accent_light));
            activeButton.setStrokeColor(ColorStateList.valueOf(activity.getColor(R.color.brand_accent)));
        }
        activeButton = null;
    }
}
