/*
 * Main menu screen. Its buttons are labelled from the "settingsFile" preferences and lead to the
 * result lists, the language settings and HomeActivity. onCreate runs the same two-stage
 * connectivity check as ResultsActivity. It attaches the click listeners and the flag icon only
 * when a language is stored; otherwise it opens LanguageActivity straight away. The disease,
 * family and center buttons store a type in sType and call goToResults. A long press on the
 * settings button offers a choice between the language and country screens.
 */
package it.printo.prdsearch;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SearchView;

public class SearchActivity extends AppCompatActivity {

    /**
     * Set by a button click just before goToResults reads it.
     */
    String sType = "";
    String sLang = "NOTAV";
    /**
     * Header of the context menu built in onCreateContextMenu.
     */
    String sSettings_title="";
    String sCountry = "ALL";
    /**
     * Item ids given to the context menu entries and matched in onContextItemSelected.
     */
    final int CONTEXT_LANG = 1;
    final int CONTEXT_COUNTRY = 2;

    Button btHome, btDiseases, btFamilies, btSettings, btCenters;
    Context ctxThis;

    SharedPreferences spSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        spSettings = getSharedPreferences("settingsFile", Context.MODE_PRIVATE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        ctxThis=this;

        aGlobals.setIconMenu(getSupportActionBar());

        ifNotConnected();

        new ViewFooter(ctxThis, findViewById(R.id.iPage), findViewById(R.id.lMain), spSettings.getString("supported_by",""));

        setTitle(spSettings.getString("title", ""));

        btHome = (Button) findViewById(R.id.btHome);
        btDiseases = (Button) findViewById(R.id.btDiseases);
        btFamilies = (Button) findViewById(R.id.btFamilies);
        btSettings = (Button) findViewById(R.id.btSettings);
        btCenters = (Button) findViewById(R.id.btCenters);
        // A long press on the settings button shows the context menu, while a normal tap uses the
        // click listener set below.
        registerForContextMenu(btSettings);

        sLang = spSettings.getString("language", "NOTAV");

        btHome.setText(spSettings.getString("home_title", ""));
        btDiseases.setText(spSettings.getString("info_title", ""));
        btFamilies.setText(spSettings.getString("family_title", ""));
        btCenters.setText(spSettings.getString("center_title", ""));

        sSettings_title = spSettings.getString("settings_title", "");
        btSettings.setText(spSettings.getString("language_title", ""));

        // "NOTAV" is the default when no language is stored; then no listeners are attached and
        // LanguageActivity is opened instead.
        if (sLang!=null && !sLang.equals("NOTAV")) {
            sCountry=spSettings.getString("country", "ALL");

            if (!sLang.equals("NOTAV")) {
                // Builds the flag drawable name: lowercased, and only the part before "_", e.g.
                // "EN_GB" gives "en".
                String sFlag = sLang.toLowerCase();
                if (sFlag.contains("_")) {
                    sFlag = sFlag.split("_")[0];
                }
                // "do" is a Java keyword, and Android resource names must be valid Java
                // identifiers, so this flag uses the name "do1".
                if (sFlag.equals("do")) {
                    sFlag = "do1";
                }
                // getIdentifier returns 0 when no drawable has that name, and 0 leaves the button
                // without an icon.
                int iDraw = ctxThis.getResources().getIdentifier(sFlag, "drawable", ctxThis.getPackageName());
                btHome.setCompoundDrawablesWithIntrinsicBounds(iDraw, 0, 0, 0);

                btHome.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent itBundle = new Intent(ctxThis, HomeActivity.class);
                        itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(itBundle);
                    }
                });
            }

            // Types match ResultsActivity: "1" for the disease list, "3" for families, "4" for
            // centers.
            btDiseases.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sType = "1";
                    goToResults();
                }
            });

            btFamilies.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sType = "3";
                    goToResults();
                }
            });

            btCenters.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sType = "4";
                    goToResults();
                }
            });

            btSettings.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent itBundle = new Intent(ctxThis, LanguageActivity.class);
                    itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(itBundle);
                }
            });

        } else {
            Intent itBundle = new Intent(ctxThis, LanguageActivity.class);
            itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(itBundle);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu cmContext, View v, ContextMenu.ContextMenuInfo menuInfo) {
        cmContext.setHeaderTitle(sSettings_title);
        cmContext.add(0, CONTEXT_LANG, 0, spSettings.getString("language_title", ""));
        cmContext.add(0, CONTEXT_COUNTRY, 0, spSettings.getString("country_title", ""));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Both entries only start a screen; the result is left to the superclass.
        switch (item.getItemId()) {
            case CONTEXT_LANG:
                Intent itBundle1 = new Intent(ctxThis, LanguageActivity.class);
                itBundle1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(itBundle1);
                break;
            case CONTEXT_COUNTRY:
                Intent itBundle2 = new Intent(ctxThis, CountryActivity.class);
                itBundle2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(itBundle2);
                break;
            default: break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sends an empty search_text; with a type other than "0", ResultsActivity keeps the stored
     * country.
     */
    private void goToResults() {
        Intent itBundle = new Intent(ctxThis, ResultsActivity.class);
        itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        itBundle.putExtra("search_text", "");
        itBundle.putExtra("search_type", sType);
        startActivity(itBundle);
    }

    /**
     * With no active network, NoConnectActivity opens at once. Otherwise DoRequest calls
     * aNetwork.isConnected in the background and opens it when that returns false.
     */
    private void ifNotConnected() {
        ConnectivityManager cm = (ConnectivityManager) ctxThis.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo niwifi = cm.getActiveNetworkInfo();
        if (niwifi != null) {
            new DoRequest().execute("");
        } else {
            openNoConnect();
        }
    }

    private void openNoConnect() {
        Intent itBundle = new Intent(ctxThis, NoConnectActivity.class);
        itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(itBundle);
        // Finishing removes this screen, so back does not return to it while there is no
        // connection.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search_1, menu);
        menu.findItem(R.id.action_language).setTitle(spSettings.getString("language_title", ""));

        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        aGlobals.changeSearchView(searchView, getResources(), spSettings);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // Automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        boolean bFlag = true;
        int id = item.getItemId();

        // Only the search and language items are handled here; other items go to the superclass.
        if (id == R.id.action_search) {
            onSearchRequested();
        } else if (id==R.id.action_language) {
            Intent itBundle = new Intent(ctxThis, LanguageActivity.class);
            itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(itBundle);
        } else {
            bFlag = super.onOptionsItemSelected(item);
        }

        return bFlag;
    }

    /**
     * Second stage of ifNotConnected: the check runs off the UI thread, and a false result opens
     * NoConnectActivity.
     */
    private class DoRequest extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            return aNetwork.isConnected();
        }

        @Override
        protected void onPostExecute(Boolean bIsConnected) {
            if (!bIsConnected) {
                openNoConnect();
            }
        }
    }
}
