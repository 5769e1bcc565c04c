/*
 * Holds references to the views of layout fragment_home, whose root is a DrawerLayout, plus a
 * nested binding for the items of the included drawer menu. inflate builds the tree, adds it to
 * parent when asked, and wraps it. The constructor resolves each view by id exactly once. A
 * LifecycleOwner can be stored alongside through its setter and getter.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.LifecycleOwner;

import com.alneno.net.android.R;

/**
 * View binding of layout fragment_home (the home screen with its drawer, layout
 * home_drawer_menu included as drawerMenu).
 */
public final class FragmentHomeBinding {
    private final DrawerLayout rootView;
    private LifecycleOwner lifecycleOwner;
    /**
     * This is the same object as rootView, exposed under the name of its layout role.
     */
    public final DrawerLayout drawerLayout;
    public final LinearLayout navigationView;
    public final DrawerMenuBinding drawerMenu;
    public final ScrollView scrollView;
    public final TextView menuButton;
    public final TextView localsButton;
    public final ImageView statusIcon;
    public final ProgressBar loadingIcon;
    public final TextView tipIcon;
    public final TextView timeText;
    public final TextView connectButton;
    public final LinearLayout nodeSelect;
    public final ImageView nodeIconImage;
    public final TextView nodeNameText;
    public final TextView inSpeedText;
    public final TextView outSpeedText;
    public final TextView delayText;
    public final FrameLayout adContainer;
    /**
     * Callers must null-check this field, since findViewById yields null when the layout has no
     * native_template view.
     */
    @Nullable
    public final TemplateView nativeTemplate;

    private FragmentHomeBinding(DrawerLayout rootView) {
        this.rootView = rootView;
        drawerLayout = rootView;
        navigationView = rootView.findViewById(R.id.navigation_view);
        // The menu items are looked up under the drawer_menu view. If that id is absent, the
        // nested constructor receives null and throws NullPointerException at its first lookup.
        drawerMenu = new DrawerMenuBinding(rootView.findViewById(R.id.drawer_menu));
        scrollView = rootView.findViewById(R.id.scroll_view);
        menuButton = rootView.findViewById(R.id.menu_button);
        localsButton = rootView.findViewById(R.id.locals_button);
        statusIcon = rootView.findViewById(R.id.status_icon);
        loadingIcon = rootView.findViewById(R.id.loading_icon);
        tipIcon = rootView.findViewById(R.id.tip_icon);
        timeText = rootView.findViewById(R.id.time_text);
        connectButton = rootView.findViewById(R.id.connect_button);
        nodeSelect = rootView.findViewById(R.id.node_select);
        nodeIconImage = rootView.findViewById(R.id.node_icon_image);
        nodeNameText = rootView.findViewById(R.id.node_name_text);
        inSpeedText = rootView.findViewById(R.id.in_speed_text);
        outSpeedText = rootView.findViewById(R.id.out_speed_text);
        delayText = rootView.findViewById(R.id.delay_text);
        adContainer = rootView.findViewById(R.id.ad_container);
        nativeTemplate = rootView.findViewById(R.id.native_template);
    }

    public DrawerLayout getRoot() {
        return rootView;
    }

    @Nullable
    public LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }

    public static FragmentHomeBinding inflate(LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here so that inflate returns the layout's own root rather
        // than parent. Adding the root to parent is done by hand afterwards.
        View root = inflater.inflate(R.layout.fragment_home, parent, false);
        // parent must be non-null whenever attachToParent is true, or addView throws.
        if (attachToParent) {
            parent.addView(root);
        }
        // The layout's root must be a DrawerLayout for this cast to succeed.
        return new FragmentHomeBinding((DrawerLayout) root);
    }

    /** Binding of layout home_drawer_menu. */
    public static final class DrawerMenuBinding {
        public final TextView speedTestItem;
        public final TextView shareItem;
        public final TextView privacyItem;
        public final TextView helpItem;
        public final TextView aboutItem;
        public final TextView closeButton;

        /**
         * The constructor is package-private and is given the drawer_menu view as the root for the
         * item lookups.
         */
        DrawerMenuBinding(View root) {
            speedTestItem = root.findViewById(R.id.speed_test_item);
            shareItem = root.findViewById(R.id.share_item);
            privacyItem = root.findViewById(R.id.privacy_item);
            helpItem = root.findViewById(R.id.help_item);
            aboutItem = root.findViewById(R.id.about_item);
            closeButton = root.findViewById(R.id.close_button);
        }
    }
}
