/*
 * Runs the navigation drawer. onCreateView builds the action bar's custom SourceSelector view and
 * the menu list, and setUp later wires the DrawerLayout and its toggle and selects the current
 * SideMenu section. selectItem is where a section choice highlights its row, closes the drawer and
 * reaches the activity callback. Fields built in onCreateView (menuAdapter, drawerHeaderTheme,
 * actionBarView) and in setUp (drawerLayout, drawerView, drawerToggle) are shared by the other
 * methods, several of which null-check them. The initial selection made in setUp can only
 * highlight a row if onCreateView has already run.
 */
package com.evletor.rfm.view.drawer;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.logging.RemoteLogger;
import app.task.ClipCallback;
import com.evletor.android.rfm.R;
import com.evletor.rfm.MainActivity;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.menu.SourceSelector;
import com.evletor.rfm.message.MessageBox;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawer fragment that builds the action bar custom view and the menu list, and forwards section
 * choices to the NavigationDrawerCallbacks captured in onAttach(Context).
 */
public class SideMenuFragment extends Fragment {
    /**
     * The instance hash, in hex, keeps log lines from different fragment instances apart.
     */
    private final String TAG = "SideMenuFragment@"+ Integer.toHexString(hashCode());

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(SideMenu.Section section);
    }

    /**
     * Set in onAttach and cleared in onDetach, which is why selectItem checks it for null before
     * notifying.
     */
    private NavigationDrawerCallbacks callbacks;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private View drawerView;
    private DrawerMenuAdapter menuAdapter;
    private SourceSelector actionBarView;
    private DrawerHeaderTheme drawerHeaderTheme;

    /**
     * Returns null while the fragment is not attached; otherwise the host is cast to
     * AppCompatActivity.
     */
    private ActionBar getSupportActionBar(){
        if(getActivity()==null) return null;
        return ((AppCompatActivity)getActivity()).getSupportActionBar();
    }

    @Override public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps later selections from reaching the detached activity.
        callbacks = null;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        if(RemoteLogger.isActive()) RemoteLogger.verbose(TAG, "onCreate: "+ savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void closeDrawer() {
        // isDrawerOpen already checks drawerLayout, so this does nothing before setUp.
        if(isDrawerOpen()) drawerLayout.closeDrawer(drawerView);
    }

    public SourceSelector getActionBarView(){ return actionBarView; }

    /**
     * False before setUp has assigned drawerLayout.
     */
    public boolean isDrawerOpen(){ return null!=drawerLayout && drawerLayout.isDrawerOpen(drawerView); }

    public void syncDrawerState(){
        if(null==drawerToggle) return;
        // Brings the toggle's indicator in step with whether the drawer is open; skipped before
        // setUp creates the toggle.
        drawerToggle.syncState();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Returns early with no action bar. Otherwise it expects onCreateView to have built
     * drawerHeaderTheme and menuAdapter already.
     */
    public void updateTheme(){
        if(getSupportActionBar()==null) return;
        // Reads the primary colour again, so a changed theme replaces the background set in
        // onCreateView.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ThemeColors.getInstance().getPrimaryColor(getContext())));
        drawerHeaderTheme.applyTheme();
        // The redraw makes getView reread the theme colours for every row.
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * This requires a non-null action bar and a MainActivity, because both are used
     * without checks.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(RemoteLogger.isActive()) RemoteLogger.verbose(TAG, "onCreateView: "+ savedInstanceState);
        View actionbar = inflater.inflate(R.layout.actionbar, container, false);
        // SourceSelector wraps the inflated layout, which is then installed as the action bar's
        // custom view below.
        actionBarView = new SourceSelector((MainActivity) getActivity(), actionbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(ThemeColors.getInstance().getPrimaryColor(getContext())));
        // Shows the custom view in place of the title and enables the home button, which the
        // toggle built in setUp responds to.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setCustomView(actionbar);

        List<DrawerMenuAdapter.MenuEntry> entries = new ArrayList<DrawerMenuAdapter.MenuEntry>();
        // One entry per menu returned by SideMenu.getMenus, in that order; none starts selected.
        for(SideMenu.MenuItem2 item : SideMenu.getMenus()) entries.add(new DrawerMenuAdapter.MenuEntry(item));
        // Rows are inflated with the action bar's themed context.
        menuAdapter = new DrawerMenuAdapter(actionBar.getThemedContext(), entries);

        View view = inflater.inflate(R.layout.fragment_side_menu, container, false);
        // The view at R.id.layout inside the fragment layout becomes the header that
        // DrawerHeaderTheme hides and colours.
        drawerHeaderTheme = new DrawerHeaderTheme(getActivity(), view.findViewById(R.id.layout));

        ListView drawerListView = (ListView) view.findViewById(R.id.list);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Entries without a SideMenu.MenuItem2 are only logged and never selected.
                SideMenu.MenuItem2 item = ((DrawerMenuAdapter.MenuEntry) menuAdapter.getItem(position)).item;
                if(item == null) {
                    if(RemoteLogger.isActive())RemoteLogger.verbose(TAG, "title");
                } else {
                    selectItem(item.section);
                }
            }
        });
        // The click listener reads entries back through this same adapter, so positions line up
        // with the entries list.
        drawerListView.setAdapter(menuAdapter);
        return view;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        if(RemoteLogger.isActive()) RemoteLogger.verbose(TAG, "onActivityCreated: "+ savedInstanceState);
        super.onActivityCreated(savedInstanceState);
        // Without this, onOptionsItemSelected is not delivered to the fragment and the toggle
        // never sees home button presses.
        setHasOptionsMenu(true);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle is asked first so a home button press opens or closes the drawer rather than
        // being handled as another item.
        if(drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if(item.getItemId() == R.id.action_example) {
            Toast.makeText(getContext(), "Example action.", Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The cast fails at this point with a clear message when the activity does not implement
     * NavigationDrawerCallbacks.
     */
    @Override public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            callbacks = (NavigationDrawerCallbacks) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * When there is no activity or context, nothing is wired. drawerToggle and drawerLayout stay null, so
     * closeDrawer, isDrawerOpen and syncDrawerState remain no-ops.
     */
    public void setUp(int fragmentId,
                      DrawerLayout drawerLayout,
                      final MessageBox messageBox,
                      final ClipCallback openedCallback,
                      final ClipCallback closedCallback
    ) {
        if(RemoteLogger.isActive()) RemoteLogger.verbose(TAG, "setUp");
        if(getActivity() == null || getContext() == null) return;


        // The drawer panel is looked up in the activity by id; isDrawerOpen and closeDrawer both
        // act on this view.
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        // The shadow is drawn on the start edge, the side the drawer slides in from.
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close
        ) {
            @Override public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // When the fragment is not added, only the toggle's own handling in super runs and the
                // follow-up work is skipped.
                if(!SideMenuFragment.this.isAdded()) return;
                // Rebuilds the options menu so it reflects the drawer now being closed.
                SideMenuFragment.this.getActivity().supportInvalidateOptionsMenu();
                if(null!=closedCallback)closedCallback.call();
            }

            @Override public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if(!SideMenuFragment.this.isAdded()) return;
                SideMenuFragment.this.getActivity().supportInvalidateOptionsMenu();
                // An expanded message box is collapsed before the opened callback runs.
                messageBox.hideIfExpanded();
                if(null!=openedCallback)openedCallback.call();
            }
        };

        // Drawer open and close events reach the overrides above only through this listener.
        this.drawerLayout.setDrawerListener(drawerToggle);
        // Applies the stored section: its row is highlighted, closeDrawer does nothing while the
        // drawer is closed, and the activity is notified once for each setUp call.
        selectItem(SideMenu.getInstance().getCurrent());
    }

    /**
     * The order is: highlight the row, close the drawer, then notify. menuAdapter may be null
     * before view creation, and callbacks may be null after onDetach().
     */
    public void selectItem(SideMenu.Section section) {
        if(RemoteLogger.isActive()) RemoteLogger.verbose(TAG,"select: "+ section);
        if(null!=menuAdapter) menuAdapter.setSelectedItem(section);
        closeDrawer();

        if(null!=callbacks) callbacks.onNavigationDrawerItemSelected(section);
    }

}
