/*
 * Hosts the main screen: a toolbar with a navigation drawer and one fragment container that shows
 * either the device list or the app settings. onCreate first requests location permissions, gets
 * the device manager and asks the user to turn on Bluetooth if it is off, and only then builds the
 * layout. Drawer items either swap the container's fragment or open a web page in a Custom Tab.
 * Back closes an open drawer, returns from another fragment to the device list, or moves from the
 * device list to the home screen.
 */
package com.valroren.blusensor.platform.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.valroren.blusensor.platform.BluSensorActivity;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.ui.fragment.DeviceListFragment;
import com.valroren.blusensor.platform.ui.fragment.SettingsAppFragment;
import com.google.android.material.navigation.NavigationView;

public class MainActivity extends BluSensorActivity implements NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Request code sent with the Bluetooth enable intent.
	 */
	private static final int REQUEST_ENABLE_BT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getPermissionsManager().requestLocationPermissions(this);
		// The returned manager is not kept; requestEnableBluetooth fetches it again.
		getDeviceManager();
		requestEnableBluetooth();

		setContentView(R.layout.activity_main);
		setupToolbar();
		setupNavigationView();
		// Fragments are replaced without adding to the back stack, so back navigation is handled
		// in onBackPressed. A recreated activity keeps the fragment that was shown.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment, new DeviceListFragment()).commit();

	}

	private void requestEnableBluetooth() {
		if (!getDeviceManager().isBluetoothEnabled()) {
			// Opens the system dialog that asks the user to turn Bluetooth on.
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
	}

	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The toggle connects the drawer to the toolbar's navigation button; syncState sets the
		// button's icon to match the drawer's current state.
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		toggle.syncState();
	}

	private void setupNavigationView() {
		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
	}

	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			// Check if current fragment is a DeviceListFragment, if so having the MainActivity behave like a normal launch screen
			FragmentManager fragmentManager = getSupportFragmentManager();
			Fragment fragment = fragmentManager.findFragmentById(R.id.fragment);
			if (fragment instanceof DeviceListFragment)
			{
				// Starting the home intent puts the app in the background without finishing this
				// activity.
				Intent homeIntent = new Intent(Intent.ACTION_MAIN);
				homeIntent.addCategory(Intent.CATEGORY_HOME);
				homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(homeIntent);
			}
			else
			{
				// Any other fragment in the container is replaced by a new device list.
				fragmentManager.beginTransaction().replace(R.id.fragment, new DeviceListFragment()).commit();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Each selection creates a new fragment, even if one of the same type is already shown.
		if (id == R.id.nav_devices) {
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment, new DeviceListFragment()).commit();
		} else if (id == R.id.nav_settings) {
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment, new SettingsAppFragment()).commit();
		} else if (id == R.id.nav_help) {
			openChromeCustomTab(getString(R.string.WEBLINK_BLUSENSOR_HELP));
		} else if (id == R.id.nav_shop) {
			openChromeCustomTab(getString(R.string.WEBLINK_BLUSENSOR_SHOP));
		} else if (id == R.id.nav_agb) {
			openChromeCustomTab(getString(R.string.WEBLINK_BLUSENSOR_AGB));
		} else if (id == R.id.nav_book) {
			openChromeCustomTab(getString(R.string.WEBLINK_BLUSENSOR_EBOOK));
		} else if (id == R.id.nav_privacy) {
			openChromeCustomTab(getString(R.string.WEBLINK_BLUSENSOR_APP_PRIVACY));
		}
		// The drawer is closed after any item, including ids not matched above, and returning true
		// marks the item as selected.
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	private void openChromeCustomTab(String url) {
		// A default Custom Tab, with no toolbar color or other options set.
		CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
		customTabsIntent.launchUrl(this, Uri.parse(url));
	}
}
