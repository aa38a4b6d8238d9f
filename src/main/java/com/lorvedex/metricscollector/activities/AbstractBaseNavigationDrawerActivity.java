/*
 * Base for the screens that live inside the navigation drawer shell. setView puts the shared
 * nav_drawer_layout in place, inflates a page layout into its layout_holder and hooks up the
 * toolbar with a drawer toggle. Subclasses must set the drawerLayout and navigationView fields
 * before goToActivity, onBackPressed or onResume run, because those use the fields without setting
 * them. Each onResume asks the subclass to mark the drawer item for the current screen. The three
 * dialog helpers show a message with a single OK button, which closes the dialog.
 */
package com.lorvedex.metricscollector.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lorvedex.metricscollector.R;
import com.google.android.material.navigation.NavigationView;

public abstract class AbstractBaseNavigationDrawerActivity extends AppCompatActivity {

    /**
     * Set to this in onCreate and used as the Context for intents that leave this screen.
     */
    protected AppCompatActivity activity;
    protected DrawerLayout drawerLayout;
    protected NavigationView navigationView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
    }

    /**
     * The order matters. layout_holder and toolbar_small exist only once nav_drawer_layout is the
     * content view, so setContentView must come first.
     */
    protected void setView(int id) {
        setContentView(R.layout.nav_drawer_layout);
        inflateLayout(id);
        loadActionBar(R.id.toolbar_small);
    }

    /**
     * Because a root is passed, the inflated page is attached to layout_holder as its child.
     */
    protected void inflateLayout(int id) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup layoutHolderVgroup = findViewById(R.id.layout_holder);
        inflater.inflate(id, layoutHolderVgroup);
    }

    protected void loadActionBar(int toolbarId) {
        Toolbar topToolBar = findViewById(toolbarId);

        setSupportActionBar(topToolBar);
        // This local variable is separate from the drawerLayout field, which this method leaves
        // unset.
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toolBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, topToolBar,
                R.string.drawer_open, R.string.drawer_close);
        // syncState makes the toolbar's drawer icon match whether the drawer is open or closed.
        toolBarDrawerToggle.syncState();
    }

    protected void setBarTitle(String title) {
        TextView txtView = findViewById(R.id.bar_title);
        txtView.setText(title);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the highlighted drawer item is correct again after the user
        // comes back to this screen.
        setSelectedItemInNavDrawer();
    }

    protected abstract void setSelectedItemInNavDrawer();

    /**
     * Closes the drawer, then starts mActivity unless the current activity's class name contains
     * the target's name. For example, choosing About while on AboutActivity only closes the
     * drawer. CLEAR_TOP finishes any activities above an existing instance of the target in the
     * task.
     */
    protected void goToActivity(Class mActivity) {
        drawerLayout.closeDrawer(Gravity.LEFT);
        if(!activity.getClass().getName().contains(mActivity.getName())) {
            Intent intent = new Intent(activity, mActivity);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only with the drawer closed does it leave the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Resolves both the title and the message from resource ids.
     */
    protected void createAndShowDialogMessage(int title_id, int msg_id, int icon_id) {
        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(this);
        mDialogBuilder.setMessage(getString(msg_id));
        mDialogBuilder.setPositiveButton(getString(R.string.OK),  (dialog, which) -> {});
        mDialogBuilder.setTitle(getString(title_id));
        mDialogBuilder.setIcon(icon_id);
        mDialogBuilder.create().show();
    }

    /**
     * The title comes from a resource id and the message is a ready-made string.
     */
    protected void createAndShowDialogMessage(int title_id, String msg, int icon_id) {
        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(this);
        mDialogBuilder.setMessage(msg);
        mDialogBuilder.setPositiveButton(getString(R.string.OK),  (dialog, which) -> {});
        mDialogBuilder.setTitle(getString(title_id));
        mDialogBuilder.setIcon(icon_id);
        mDialogBuilder.create().show();
    }

    /**
     * Both the title and the message are plain strings; only the OK label is looked up.
     */
    protected void createAndShowDialogMessage(String title, String msg, int icon_id) {
        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(this);
        mDialogBuilder.setMessage(msg);
        mDialogBuilder.setPositiveButton(getString(R.string.OK),  (dialog, which) -> {});
        mDialogBuilder.setTitle(title);
        mDialogBuilder.setIcon(icon_id);
        mDialogBuilder.create().show();
    }

}
