/*
 * Hosts a transport screen: a container for child fragments and a bottom bar that swaps in
 * StopFragment or OthersFragment, or opens a dialog to phone a taxi or visit its web page. The
 * first view shows a StopFragment that receives this fragment's "id" argument when one was given.
 * Phoning needs CALL_PHONE; when it is missing the dialog asks for it, and
 * onRequestPermissionsResult places the call once it is granted.
 */
package com.belrovio.SmartHuesca.fragments2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.gberti.SmartHuesca.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

public class TransportFragment extends Fragment {

    /**
     * Both fields are set in onCreateView; the dialog and the permission result use them
     * afterward.
     */
    Activity activity;
    Context context;

    private BottomNavigationView.OnNavigationItemSelectedListener navListener =
            new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    // Stays null only in the taxi and default cases, which return before the
                    // transaction.
                    Fragment selectedFragment = null;
                    switch (item.getItemId()) {
                        case R.id.action_taxi:
                            // Returns true without replacing the child, so the current content
                            // stays under the dialog.
                            showTaxiDialog();
                            return true;
                        case R.id.action_bus:
                            selectedFragment = new StopFragment();
                            break;
                        case R.id.action_otros:
                            selectedFragment = new OthersFragment();
                            break;
                        default:
                            return false;
                    }
                    // Replaces without adding to the back stack, so back does not return to the
                    // previous tab's fragment.
                    getChildFragmentManager().beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .replace(R.id.espacioTransporte, selectedFragment)
                            .commit();
                    return true;
                }
            };

    public TransportFragment() {

    }

    private void showTaxiDialog() {
        AlertDialog.Builder dialogo = new AlertDialog.Builder(context);
        dialogo.setMessage(R.string.string_segurollamartaxi);
        dialogo.setCancelable(true);
        dialogo.setPositiveButton(getString(R.string.string_si), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // ACTION_CALL dials at once and needs CALL_PHONE at run time, otherwise
                // startActivity throws a SecurityException, so the permission is requested first.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The fragment's requestPermissions delivers the answer to this fragment's
                    // onRequestPermissionsResult under request code 1.
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
                    return;
                } else {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:974595959"));
                    startActivity(intent);
                }
            }
        });
        // A null listener makes the negative button just dismiss the dialog.
        dialogo.setNegativeButton(getString(R.string.string_no), null);
        dialogo.setNeutralButton(getString(R.string.str_taxi_web), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Opens the page in whatever app handles the link.
                Uri address = Uri.parse("http://www.radiotaxihuesca.com/inicio");
                Intent openLink = new Intent(Intent.ACTION_VIEW, address);
                startActivity(openLink);
            }
        });
        dialogo.create().show();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        context = getContext();

        activity.setTitle(getString(R.string.string_desplazarse));
        NavigationView nav_view = ((NavigationView) activity.findViewById(R.id.nav_view));
        nav_view.setCheckedItem(R.id.nav_desplazar);
        View rootView = inflater.inflate(R.layout.fragment_transporte, container, false);

        StopFragment selectedFragment = new StopFragment();

        Bundle args = new Bundle();
        // Without arguments the child still gets an empty Bundle.
        if (getArguments() != null)
            args.putString("id", getArguments().getString("id"));

        selectedFragment.setArguments(args);

        // A recreated view keeps the child it already has.
        if (getChildFragmentManager().findFragmentById(R.id.espacioTransporte) == null)
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.espacioTransporte, selectedFragment)
                    .addToBackStack(null)
                    .commit();

        BottomNavigationView bottomNav = (BottomNavigationView) rootView.findViewById(R.id.navbartransporte);
        bottomNav.setOnNavigationItemSelectedListener(navListener);

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // An empty result array means the request was interrupted, which falls through to the
            // refusal message below.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:974595959"));
                startActivity(intent);
            } else {
                // Shown for any refusal, an interrupted request included; no call is made.
                Toast.makeText(activity, "Has denegado el permiso para llamar", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
