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
 * choices to the NavigationDrawerCallbacks captured in a(Context).
 */
public class SideMenuFragment extends Fragment {
    /**
     * The identity hash is in the tag so log lines from different fragment instances can be told
     * apart.
     */
    private final String TAG = "SideMenuFragment@"+ Integer.toHexString(hashCode());

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(SideMenu.Section section);
    }

    private NavigationDrawerCallbacks callbacks;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private View drawerView;
    private DrawerMenuAdapter menuAdapter;
    private SourceSelector actionBarView;
    private DrawerHeaderTheme drawerHeaderTheme;

    private ActionBar getSupportActionBar(){
        if(l()==null) return null;
        return ((AppCompatActivity)l()).j();
    }

    /**
     * With callbacks cleared, later selectItem calls still update the list but no longer notify a
     * listener.
     */
    @Override public void V() {
        super.V();
        callbacks = null;
    }

    @Override public void c(Bundle savedInstanceState) {
        if(RemoteLogger.isActive()) RemoteLogger.verbose(TAG, "onCreate: "+ savedInstanceState);
        super.c(savedInstanceState);
    }

    @Override public void e(Bundle outState) {
        super.e(outState);
    }

    /**
     * Does nothing before setUp has assigned drawerLayout, and does nothing when the drawer is
     * already closed.
     */
    public void closeDrawer() {
        if(isDrawerOpen()) drawerLayout.a(drawerView);
    }

    public SourceSelector getActionBarView(){ return actionBarView; }

    public boolean isDrawerOpen(){ return null!=drawerLayout && drawerLayout.h(drawerView); }

    /**
     * Does nothing until setUp has created the toggle.
     */
    public void syncDrawerState(){
        if(null==drawerToggle) return;
        drawerToggle.b();
    }

    /**
     * This assumes setUp has already run, because drawerToggle is only assigned there.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.a(newConfig);
    }

    /**
     * Returns early with no action bar. Otherwise it expects a(...) to have built
     * drawerHeaderTheme and menuAdapter already.
     */
    public void updateTheme(){
        if(getSupportActionBar()==null) return;
        getSupportActionBar().a(new ColorDrawable(ThemeColors.getInstance().getPrimaryColor(s())));
        drawerHeaderTheme.applyTheme();
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * This requires a non-null action bar and a MainActivity from l(), because both are used
     * without checks.
     */
    @Override public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(RemoteLogger.isActive()) RemoteLogger.verbose(TAG, "onCreateView: "+ savedInstanceState);
        View actionbar = inflater.inflate(R.layout.actionbar, container, false);
        actionBarView = new SourceSelector((MainActivity) l(), actionbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.a(new ColorDrawable(ThemeColors.getInstance().getPrimaryColor(s())));
        actionBar.g(true);
        actionBar.d(true);
        actionBar.f(false);
        actionBar.e(true);

        // The custom view is attached after the display flags above are set.
        actionBar.a(actionbar);

        List<DrawerMenuAdapter.MenuEntry> entries = new ArrayList<DrawerMenuAdapter.MenuEntry>();
        for(SideMenu.Entry item : SideMenu.getMenus()) entries.add(new DrawerMenuAdapter.MenuEntry(item));
        // Rows are inflated with the context returned by actionBar.h().
        menuAdapter = new DrawerMenuAdapter(actionBar.h(), entries);

        View view = inflater.inflate(R.layout.fragment_side_menu, container, false);
        // The header comes from this fragment's own layout, and its constructor hides it.
        drawerHeaderTheme = new DrawerHeaderTheme(l(), view.findViewById(R.id.layout));

        ListView drawerListView = (ListView) view.findViewById(R.id.list);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Entries without a SideMenu.Entry are only logged and never selected.
                SideMenu.Entry item = ((DrawerMenuAdapter.MenuEntry) menuAdapter.getItem(position)).item;
                if(item == null) {
                    if(RemoteLogger.isActive())RemoteLogger.verbose(TAG, "title");
                } else {
                    selectItem(item.section);
                }
            }
        });
        drawerListView.setAdapter(menuAdapter);
        return view;
    }

    @Override public void b(Bundle savedInstanceState) {
        if(RemoteLogger.isActive()) RemoteLogger.verbose(TAG, "onActivityCreated: "+ savedInstanceState);
        super.b(savedInstanceState);
        f(true);
    }

    @Override public boolean b(MenuItem item) {
        // Toggle handling is tried before any other item, and this needs setUp to have run.
        if(drawerToggle.a(item)) {
            return true;
        }

        if(item.getItemId() == R.id.action_example) {
            Toast.makeText(s(), "Example action.", Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.b(item);
    }

    /**
     * The cast fails at this point with a clear message when l() does not implement
     * NavigationDrawerCallbacks.
     */
    @Override public void a(Context activity) {
        super.a(activity);
        try {
            callbacks = (NavigationDrawerCallbacks) l();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        super.a(menu, inflater);
    }

    /**
     * When l() or s() is null, nothing is wired. drawerToggle and drawerLayout stay null, so
     * closeDrawer, isDrawerOpen and syncDrawerState remain no-ops.
     */
    public void setUp(int fragmentId,
                      DrawerLayout drawerLayout,
                      final MessageBox messageBox,
                      final ClipCallback openedCallback,
                      final ClipCallback closedCallback
    ) {
        if(RemoteLogger.isActive()) RemoteLogger.verbose(TAG, "setUp");
        if(l() == null || s() == null) return;


        drawerView = l().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        this.drawerLayout.b(R.drawable.drawer_shadow, Gravity.START);

        drawerToggle = new ActionBarDrawerToggle(l(), this.drawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close
        ) {
            @Override public void b(View drawerView) {
                super.b(drawerView);
                // When K() is false, only the toggle's own handling in super runs and the
                // follow-up work is skipped.
                if(!SideMenuFragment.this.K()) return;
                SideMenuFragment.this.l().h();
                if(null!=closedCallback)closedCallback.call();
            }

            @Override public void a(View drawerView) {
                super.a(drawerView);
                if(!SideMenuFragment.this.K()) return;
                SideMenuFragment.this.l().h();
                // messageBox has no null check, so setUp needs a non-null MessageBox. Either clip
                // callback may be null.
                messageBox.dismiss();
                if(null!=openedCallback)openedCallback.call();
            }
        };

        this.drawerLayout.setDrawerListener(drawerToggle);
        // Selecting the current section here notifies callbacks at once, so the host gets a
        // selection event during setUp.
        selectItem(SideMenu.getInstance().getCurrent());
    }

    /**
     * The order is: highlight the row, close the drawer, then notify. menuAdapter may be null
     * before view creation, and callbacks may be null after V().
     */
    public void selectItem(SideMenu.Section section) {
        if(RemoteLogger.isActive()) RemoteLogger.verbose(TAG,"select: "+ section);
        if(null!=menuAdapter) menuAdapter.setSelectedItem(section);
        closeDrawer();

        if(null!=callbacks) callbacks.onNavigationDrawerItemSelected(section);
    }

}
