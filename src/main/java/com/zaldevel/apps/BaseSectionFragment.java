/*
 * Provides the base for section screens that fill one vertical LinearLayout. The default
 * onCreateView inflates the section layout, stores its container and has the subclass fill it
 * through buildContent; onViewCreated then plays a staggered entrance animation. Subclasses that
 * replace onCreateView must assign container themselves, since every helper here adds to or
 * iterates over it.
 */
package com.zaldevel.apps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class BaseSectionFragment extends Fragment {

    /**
     * Root of a section's content. Header, subsection and spacer helpers require it to be set;
     * animateChildrenIn and applyTvFocus return when it is null.
     */
    protected LinearLayout container;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_section, container, false);
        this.container = root.findViewById(R.id.section_container);
        buildContent(this.container);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        animateChildrenIn();
    }

    /**
     * Called during onCreateView before the view is returned, so children added here exist when
     * onViewCreated animates them.
     */
    protected abstract void buildContent(LinearLayout container);

    /**
     * Applies TV remote D-pad focus handling to all child cards.
     * No-op when not running on a TV.
     */
    protected void applyTvFocus() {
        if (container == null) return;
        if (!TvFocusHelper.isTv(requireContext())) return;

        // Stays null when the host is not MainActivity, and null is passed on to each card setup.
        MainActivity activity = null;
        if (getActivity() instanceof MainActivity) {
            activity = (MainActivity) getActivity();
        }

        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            TvFocusHelper.setupCardFocus(child, container, activity);
        }
    }

    /**
     * Add a section header to the container.
     */
    protected void addSectionHeader(String title) {
        View header = getLayoutInflater().inflate(R.layout.section_header, container, false);
        TextView titleView = header.findViewById(R.id.section_title);
        titleView.setText(title);
        container.addView(header);
    }

    /**
     * Add a subsection header (smaller text).
     */
    protected void addSubsectionHeader(String title) {
        TextView tv = new TextView(requireContext());
        tv.setText(title);
        tv.setTextAppearance(requireContext(), R.style.TextAppearance_ZaldeVelApps_Subsection);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Bottom margin is half the top margin by integer division, so 25 pixels on top gives 12
        // below.
        int margin = (int) getResources().getDimension(R.dimen.subsection_spacing);
        lp.topMargin = margin;
        lp.bottomMargin = margin / 2;
        tv.setLayoutParams(lp);
        container.addView(tv);
    }

    /**
     * Add spacing between card groups.
     */
    protected void addSpacer(int heightDp) {
        View spacer = new View(requireContext());
        int height = (int) (heightDp * getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        lp.topMargin = height;
        spacer.setLayoutParams(lp);
        container.addView(spacer);
    }

    /**
     * Animate all child views with a staggered entrance animation.
     */
    protected void animateChildrenIn() {
        if (container == null) return;
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // Each child gets its own loaded Animation so each can have a distinct start offset: i
            // * 40 ms makes the fifth child (i = 4) start at 160 ms.
            Animation a = AnimationUtils.loadAnimation(requireContext(), R.anim.item_enter);
            a.setStartOffset(i * 40L);
            child.startAnimation(a);
        }
    }
}
