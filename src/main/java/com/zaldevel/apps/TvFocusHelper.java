package com.zaldevel.apps;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a visible TV focus indicator (3dp white stroke) to interactive elements
 * for Android TV devices.
 */
final class TvFocusHelper {

    private static final String FOCUS_COLOR = "#FFFFFF";
    /**
     * Width in dp. dp() turns it into pixels, e.g. 3 at density 2.0 gives 6 px.
     */
    private static final int FOCUS_STROKE_WIDTH = 3;

    private TvFocusHelper() {}

    static boolean isTv(Context context) {
        // Every setup method returns early when this is false, so non-TV devices get no listeners
        // or focus changes.
        return context.getResources().getBoolean(R.bool.is_tv);
    }

    /**
     * Sets up focus indicators and D-pad key handling on a card and its buttons.
     * When the card has focus, the left/right D-pad keys move focus to the first/last button.
     * When focus is on a button, pressing D-pad UP or DOWN moves between cards.
     */
    static void setupCardFocus(View cardView, ViewGroup container, MainActivity activity) {
        // cardView is cast to ViewGroup below, so it must be a ViewGroup.
        if (cardView == null || container == null) return;
        if (!isTv(cardView.getContext())) return;

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        // Block descendants from stealing focus when the card has focus
        ((ViewGroup) cardView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // Card-level focus indicator (stroke on MaterialCardView)
        if (cardView instanceof MaterialCardView) {
            MaterialCardView mcv = (MaterialCardView) cardView;
            // Captured once at setup so that losing focus restores the stroke the card had before
            // focus.
            int origStrokeWidth = mcv.getStrokeWidth();
            int origStrokeColor = mcv.getStrokeColor();
            // This replaces any focus listener already set on the card.
            cardView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    mcv.setStrokeColor(Color.parseColor(FOCUS_COLOR));
                    mcv.setStrokeWidth(dp(v.getContext(), FOCUS_STROKE_WIDTH));
                } else {
                    mcv.setStrokeWidth(origStrokeWidth);
                    mcv.setStrokeColor(origStrokeColor);
                }
            });
        }

        // Collect interactive buttons inside the card
        List<View> buttons = new ArrayList<>();
        // Only buttons visible at this point are collected. A button shown later is not reachable
        // through the card's LEFT/RIGHT keys.
        collectButtons((ViewGroup) cardView, buttons);

        for (View button : buttons) {
            button.setFocusable(true);
            button.setFocusableInTouchMode(true);
            setupButtonFocusVisual(button, cardView, container, activity, buttons);
        }

        // Card D-pad key interception when the card itself has focus
        setupCardKeyListener(cardView, container, activity, buttons);
    }

    // ---- internal helpers ----

    /** Recursively collects all visible MaterialButtons inside a ViewGroup. */
    private static void collectButtons(ViewGroup vg, List<View> out) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            // Hidden groups are skipped, so a button inside a GONE parent is not collected.
            if (child instanceof MaterialButton && child.getVisibility() == View.VISIBLE) {
                out.add(child);
            }
            if (child instanceof ViewGroup && child.getVisibility() == View.VISIBLE) {
                collectButtons((ViewGroup) child, out);
            }
        }
    }

    /** Applies a visual focus border to a single button and handles D-pad keys. */
    private static void setupButtonFocusVisual(View button, View cardView, ViewGroup container,
                                               MainActivity activity, List<View> buttons) {
        // collectButtons only yields MaterialButtons, so for them this guard never skips the key
        // listener below.
        if (!(button instanceof MaterialButton)) return;
        MaterialButton mb = (MaterialButton) button;
        int origStrokeWidth = mb.getStrokeWidth();
        ColorStateList origStrokeColor = mb.getStrokeColor();

        button.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                mb.setStrokeColor(ColorStateList.valueOf(Color.parseColor(FOCUS_COLOR)));
                mb.setStrokeWidth(dp(button.getContext(), FOCUS_STROKE_WIDTH));
            } else {
                mb.setStrokeWidth(origStrokeWidth);
                if (origStrokeColor != null) {
                    mb.setStrokeColor(origStrokeColor);
                }
            }
        });

        // D-pad navigation when a button has focus
        button.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down is handled. The matching key-up returns false and gets default
            // handling.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Move focus back to the parent card
                ((ViewGroup) cardView).setDescendantFocusability(
                        ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                cardView.requestFocus();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Restore BLOCK_DESCENDANTS so the card can receive focus
                ((ViewGroup) cardView).setDescendantFocusability(
                        ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                // Move to previous sibling card, or nav bar if first card
                View prevCard = findPreviousFocusableSibling(container, cardView);
                if (prevCard != null) {
                    prevCard.requestFocus();
                } else if (activity != null) {
                    // The nav bar is made focusable first, because requestFocus on a non-focusable
                    // view does nothing.
                    activity.setTvNavFocusablePublic(true);
                    View navButton = activity.findActiveTvNavButtonPublic();
                    if (navButton != null) {
                        navButton.requestFocus();
                    } else {
                        activity.focusTvNavHomePublic();
                    }
                }
                // UP is consumed even when there is no previous card and no activity, so focus
                // stays on the button.
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Restore BLOCK_DESCENDANTS so the card can receive focus
                ((ViewGroup) cardView).setDescendantFocusability(
                        ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                // Move to next sibling card
                View nextCard = findNextFocusableSibling(container, cardView);
                if (nextCard != null) {
                    nextCard.requestFocus();
                }
                // On the last card DOWN is still consumed, so focus does not leave the list.
                return true;
            }
            // LEFT, RIGHT and select fall through to default focus search and click handling
            // between the card's buttons.
            return false;
        });
    }

    /** Sets up D-pad key listener on the card to navigate between its buttons. */
    private static void setupCardKeyListener(View cardView, ViewGroup container,
                                             MainActivity activity, List<View> buttons) {
        cardView.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

            // LEFT goes to the first button and RIGHT to the last. The switch to AFTER_DESCENDANTS
            // has to precede requestFocus, because blocked descendants cannot take focus.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && !buttons.isEmpty()) {
                // Switch to AFTER_DESCENDANTS so buttons can receive focus
                ((ViewGroup) cardView).setDescendantFocusability(
                        ViewGroup.FOCUS_AFTER_DESCENDANTS);
                buttons.get(0).requestFocus();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && !buttons.isEmpty()) {
                // Switch to AFTER_DESCENDANTS so buttons can receive focus
                ((ViewGroup) cardView).setDescendantFocusability(
                        ViewGroup.FOCUS_AFTER_DESCENDANTS);
                buttons.get(buttons.size() - 1).requestFocus();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Only handle UP when this is the first focusable card in the container
                if (isFirstFocusableInContainer(container, cardView) && activity != null) {
                    activity.setTvNavFocusablePublic(true);
                    View navButton = activity.findActiveTvNavButtonPublic();
                    if (navButton != null) {
                        navButton.requestFocus();
                    } else {
                        activity.focusTvNavHomePublic();
                    }
                    return true;
                }
            }
            return false;
        });
    }

    /** Finds the previous visible + focusable sibling before the given card. */
    private static View findPreviousFocusableSibling(ViewGroup container, View current) {
        // If current is not a direct child, index is -1 and this returns null.
        int index = container.indexOfChild(current);
        for (int i = index - 1; i >= 0; i--) {
            View child = container.getChildAt(i);
            if (child.isFocusable() && child.getVisibility() == View.VISIBLE) {
                return child;
            }
        }
        return null;
    }

    /** Finds the next visible + focusable sibling after the given card. */
    private static View findNextFocusableSibling(ViewGroup container, View current) {
        // If current is not a direct child, index is -1 and the scan starts at 0, returning the
        // first focusable child.
        int index = container.indexOfChild(current);
        for (int i = index + 1; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child.isFocusable() && child.getVisibility() == View.VISIBLE) {
                return child;
            }
        }
        return null;
    }

    /** Checks whether this card is the first visible focusable element in the container. */
    private static boolean isFirstFocusableInContainer(ViewGroup container, View focused) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child.isFocusable() && child.getVisibility() == View.VISIBLE) {
                // Stops at the first visible focusable child. The result is true only if that
                // child is this card.
                return child == focused;
            }
        }
        return false;
    }

    private static int dp(Context context, int value) {
        // The cast truncates, e.g. 3 dp at density 1.5 gives 4.5, which becomes 4 px.
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Sets up focus indicators for a dialog or custom view.
     * Marks all MaterialButtons as focusable and requests initial focus on the
     * first button so that arrow keys / D-pad work automatically on Android TV.
     */
    static void setupDialogFocus(View dialogView) {
        if (dialogView == null) return;
        if (!isTv(dialogView.getContext())) return;

        List<View> buttons = new ArrayList<>();
        // dialogView must be a ViewGroup for this cast.
        collectButtons((ViewGroup) dialogView, buttons);
        for (View button : buttons) {
            button.setFocusable(true);
            button.setFocusableInTouchMode(true);
            // Only a focus stroke is added here, with no key listener, so D-pad movement uses
            // default focus search.
            applyFocusStroke(button);
        }

        // Request focus on the first button so D-pad works immediately
        if (!buttons.isEmpty()) {
            // Posted so the request runs on a later main-thread pass rather than during the
            // current setup.
            buttons.get(0).post(() -> buttons.get(0).requestFocus());
        }
    }

    /**
     * Sets up focus indicators and auto-focus for an AlertDialog.
     * Call before dialog.show().
     */
    static void setupAlertDialogFocus(AlertDialog dialog) {
        if (dialog == null) return;
        if (!isTv(dialog.getContext())) return;

        // Wait until dialog is shown to find the buttons
        dialog.setOnShowListener(d -> {
            // Get all three dialog buttons
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            Button neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

            List<Button> btns = new ArrayList<>();
            // Added in this order, so the positive button gets initial focus when present.
            if (positive != null) btns.add(positive);
            if (negative != null) btns.add(negative);
            if (neutral != null) btns.add(neutral);

            for (Button btn : btns) {
                btn.setFocusable(true);
                btn.setFocusableInTouchMode(true);
                // Show a stroke-only outline while focused and restore the
                // original background when focus is lost
                Drawable origBg = btn.getBackground();
                btn.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) {
                        // A new outline is built on each focus gain. Its transparent fill means
                        // the button's own background is fully replaced while focused.
                        GradientDrawable outline = new GradientDrawable();
                        outline.setCornerRadius(dp(v.getContext(), 8));
                        outline.setColor(Color.TRANSPARENT);
                        outline.setStroke(dp(v.getContext(), FOCUS_STROKE_WIDTH),
                                Color.parseColor(FOCUS_COLOR));
                        v.setBackground(outline);
                    } else {
                        v.setBackground(origBg);
                    }
                });
            }

            // Request focus on the first button
            if (!btns.isEmpty()) {
                btns.get(0).requestFocus();
            }
        });
    }

    /**
     * Sets up TV focus indicators on all visible MaterialCardViews and RadioButtons
     * in a settings panel or custom view.
     */
    static void setupSettingsFocus(View rootView) {
        if (rootView == null) return;
        if (!isTv(rootView.getContext())) return;

        List<View> focusables = new ArrayList<>();
        // collectFocusableCards also marks each collected view focusable as a side effect.
        collectFocusableCards((ViewGroup) rootView, focusables);
        for (View view : focusables) {
            applyFocusStrokeCard(view);
        }
    }

    /** Recursively collects focusable card-like items (MaterialCardView, RadioButton) inside a ViewGroup. */
    private static void collectFocusableCards(ViewGroup vg, List<View> out) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            // Cards are not recursed into, so RadioButtons inside a MaterialCardView are not
            // collected separately.
            if (child instanceof MaterialCardView && child.getVisibility() == View.VISIBLE) {
                child.setFocusable(true);
                child.setFocusableInTouchMode(true);
                out.add(child);
            } else if (child instanceof RadioButton && child.getVisibility() == View.VISIBLE) {
                child.setFocusable(true);
                child.setFocusableInTouchMode(true);
                out.add(child);
            } else if (child instanceof ViewGroup) {
                collectFocusableCards((ViewGroup) child, out);
            }
        }
    }

    /** Applies a visible focus border to a MaterialButton. */
    private static void applyFocusStroke(View view) {
        // Any other view type gets no focus indicator.
        if (!(view instanceof MaterialButton)) return;
        MaterialButton mb = (MaterialButton) view;
        int origStrokeWidth = mb.getStrokeWidth();
        ColorStateList origStrokeColor = mb.getStrokeColor();

        view.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                mb.setStrokeColor(ColorStateList.valueOf(Color.parseColor(FOCUS_COLOR)));
                mb.setStrokeWidth(dp(v.getContext(), FOCUS_STROKE_WIDTH));
            } else {
                mb.setStrokeWidth(origStrokeWidth);
                // With no original color, the white color stays and only the width is restored.
                if (origStrokeColor != null) {
                    mb.setStrokeColor(origStrokeColor);
                }
            }
        });
    }

    /** Applies a visible focus border to a card-like view (MaterialCardView or plain View). */
    private static void applyFocusStrokeCard(View view) {
        if (view instanceof MaterialCardView) {
            MaterialCardView mcv = (MaterialCardView) view;
            int origStrokeWidth = mcv.getStrokeWidth();
            int origStrokeColor = mcv.getStrokeColor();

            view.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    mcv.setStrokeColor(Color.parseColor(FOCUS_COLOR));
                    mcv.setStrokeWidth(dp(v.getContext(), FOCUS_STROKE_WIDTH));
                } else {
                    mcv.setStrokeWidth(origStrokeWidth);
                    mcv.setStrokeColor(origStrokeColor);
                }
            });
        } else {
            // For plain RadioButton or other views, save original background
            Drawable origBg = view.getBackground();
            view.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    GradientDrawable outline = new GradientDrawable();
                    outline.setCornerRadius(dp(v.getContext(), 8));
                    outline.setColor(Color.TRANSPARENT);
                    outline.setStroke(dp(v.getContext(), FOCUS_STROKE_WIDTH),
                            Color.parseColor(FOCUS_COLOR));
                    v.setBackground(outline);
                } else {
                    v.setBackground(origBg);
                }
            });
        }
    }
}
