package it.printo.prdsearch;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

// Actvity for the google map, if there is an internet connection
public class MapActivity extends AppCompatActivity {

    SharedPreferences spSettings;
    Context ctxThis;
    GoogleMap gmMap;
    LatLng llLocation;
    // web site of the center and id of the center
    String sUrl = "", sId = "";
    // var to set where a view must be set
    int iBelow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // create the settings
        spSettings = getSharedPreferences("settingsFile", MODE_PRIVATE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        ctxThis = this;
        // check if there is a connection
        ifNotConnected();
        // get icon/titles
        aGlobals.setIconMenu(getSupportActionBar());
        // footer for text
        new ViewFooter(ctxThis, findViewById(R.id.iPage), findViewById(R.id.lMain), spSettings.getString("supported_by", ""));
        Intent itBundle = getIntent();
        Bundle buResults = itBundle.getExtras();
        // The starting intent must carry the extras page_title, title, result, id and desc;
        // getExtras() is used without a check.
        setTitle(buResults.getString("page_title"));
        // get details
        TextView txHospital = (TextView) findViewById(R.id.txHospital);
        txHospital.setText(buResults.getString("title"));
        TextView txAddress = (TextView) findViewById(R.id.txAddress);
        txAddress.setText(buResults.getString("result"));
        sId = buResults.getString("id");
        // get relative layou
        RelativeLayout rlMap = (RelativeLayout) findViewById(R.id.rlPage);
        // The "desc" extra is split on "%%%". Fields 0 and 1 are latitude and longitude, 2 is the
        // web site, 3 is a flag ("0" for the persons link, "1" for email and phone), 4 gates the
        // email link and 5 is the phone. The -1 limit keeps trailing empty fields, so
        // "45.07%%%7.68%%%%%%1%%%%%%" still gives six entries.
        String []asOtherFields = aGlobals.setString(buResults.getString("desc"), "").split("%%%", -1);
        // set where to start a button under
        iBelow = R.id.txAddress;
        if (asOtherFields.length > 2) {
            // if there is a web site
            if (!asOtherFields[2].equals("")) {
                sUrl = asOtherFields[2];
                // add icon and underline to the text view
                TextView txDetails = new TextView(ctxThis);
                txDetails.setCompoundDrawablesWithIntrinsicBounds(R.drawable.detail_web, 0, 0, 0);
                txDetails.setTextColor(getResources().getColor(R.color.green));
                RelativeLayout.LayoutParams lpTemp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lpTemp.setMargins(0, 8, 0, 4);
                // The rule must use iBelow before it is overwritten on the next line. Swapping the
                // two lines would anchor the view below its own id.
                lpTemp.addRule(RelativeLayout.BELOW, iBelow);
                iBelow = R.id.iWeb;
                // The id is needed because the next dynamic view's BELOW rule refers to it.
                txDetails.setId(iBelow);
                txDetails.setLayoutParams(lpTemp);
                txDetails.setOnClickListener(new View.OnClickListener() {
                    // action to open the browser with the web site
                    @Override
                    public void onClick(View v) {
                        if (!sUrl.startsWith("http://") && !sUrl.startsWith("https://"))
                            sUrl = "http://" + sUrl;
                        Intent itBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
                        startActivity(itBrowser);
                    }
                });
                txDetails.setText(aGlobals.setUnderlineText(sUrl));
                txDetails.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                // setTextAppearance applies the style's own text color, so the green has to be set
                // again after it.
                txDetails.setTextColor(getResources().getColor(R.color.green));
                // add to the main layput
                rlMap.addView(txDetails);
            }
            // if there is a person and send an email
            if (asOtherFields.length > 3 && asOtherFields[3].trim().equals("0")) {
                // add a view with the link for the doctors of the center
                TextView txDoctors = new TextView(ctxThis);
                RelativeLayout.LayoutParams lpTemp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lpTemp.setMargins(0, 5, 0, 5);
                lpTemp.addRule(RelativeLayout.BELOW, iBelow);
                iBelow = R.id.iDesc;
                txDoctors.setId(iBelow);
                txDoctors.setLayoutParams(lpTemp);
                txDoctors.setText(aGlobals.setUnderlineText(spSettings.getString("person_title", "")));
                txDoctors.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                txDoctors.setTextColor(getResources().getColor(R.color.green));
                // open activity with medical structure
                txDoctors.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent itBundle = new Intent(ctxThis, PersonsActivity.class);
                        // If PersonsActivity is already in the task, the activities above it are
                        // cleared instead of stacking a new copy.
                        itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        itBundle.putExtra("page_title", spSettings.getString("person_title", ""));
                        itBundle.putExtra("idcenter", sId);
                        startActivity(itBundle);
                    }
                });
                rlMap.addView(txDoctors);
            }
            // send an email to the center
            else if (asOtherFields.length > 3 && asOtherFields[3].equals("1")) {
                // if there is an email, add th elink
                if (!asOtherFields[4].trim().equals("")) {
                    TextView txEmail = new TextView(ctxThis);
                    txEmail.setCompoundDrawablesWithIntrinsicBounds(R.drawable.detail_email, 0, 0, 0);
                    txEmail.setText(aGlobals.setUnderlineText(spSettings.getString("email_send", "")));
                    // The tag holds the center title and id. The click handler reads them back by
                    // index, so this order must match.
                    txEmail.setTag(new String[]{buResults.getString("title"), sId});
                    RelativeLayout.LayoutParams lpTemp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lpTemp.addRule(RelativeLayout.BELOW, iBelow);
                    lpTemp.setMargins(0, 5, 0, 5);
                    iBelow = R.id.iEmail;
                    txEmail.setId(iBelow);
                    txEmail.setLayoutParams(lpTemp);
                    txEmail.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                    txEmail.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    txEmail.setTextColor(getResources().getColor(R.color.green));
                    txEmail.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // post info and open activity for posting
                            String[] asEmails = (String[]) v.getTag();
                            Intent itBundle = new Intent(ctxThis, EmailActivity.class);
                            itBundle.putExtra("email_name", asEmails[0]);
                            itBundle.putExtra("email", asEmails[1]);
                            // This activity passes 0 for email_center, and PersonActivity passes
                            // 1.
                            itBundle.putExtra("email_center", 0);
                            startActivity(itBundle);
                        }
                    });
                    rlMap.addView(txEmail);
                }
                // if there is a phone number, add it with the number linked
                if (!asOtherFields[5].trim().equals("")) {
                    TextView txPhone = new TextView(ctxThis);
                    txPhone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.detail_phone, 0, 0, 0);
                    txPhone.setText(asOtherFields[5]);
                    RelativeLayout.LayoutParams lpTemp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lpTemp.addRule(RelativeLayout.BELOW, iBelow);
                    lpTemp.setMargins(0, 5, 0, 5);
                    iBelow = R.id.iPhone;
                    txPhone.setId(iBelow);
                    txPhone.setLayoutParams(lpTemp);
                    txPhone.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                    txPhone.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    txPhone.setTextColor(getResources().getColor(R.color.black));
                    // Linkify.ALL makes the number tappable and also links any web or email text
                    // it contains.
                    Linkify.addLinks(txPhone, Linkify.ALL);
                    rlMap.addView(txPhone);
                }
            }
        }
        // create the map
        createMapView();
        // get where to put the marker and to set the map
        llLocation = new LatLng(Double.parseDouble(asOtherFields[0]), Double.parseDouble(asOtherFields[1]));
        addMarker(buResults.getString("title"));
        if (gmMap != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(llLocation)
                    .zoom(14).build();

            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);

            gmMap.moveCamera(cameraUpdate);
        }

    }

    /**
     * function to load map. If map is not created it will create it for you
     */
    private void createMapView() {
        try {
            if (gmMap == null) {
                // A missing fragment makes getMap() throw a NullPointerException, which is caught
                // and logged below. A null map only shows the error toast.
                gmMap = ((MapFragment) getFragmentManager().findFragmentById(
                        R.id.mapView)).getMap();

                if (gmMap == null) {
                    Toast.makeText(getApplicationContext(),
                            R.string.error_map, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (NullPointerException exception) {
            Log.e("mapApp", exception.toString());
        }
    }

    /**
     * function to add marker on map.
     */
    private void addMarker(String sTitle) {
        if (gmMap != null) {
            gmMap.addMarker(new MarkerOptions().position(
                            llLocation)
                            .title(sTitle)
                            .draggable(true)
            );
        }
    }

    // check if  there is an internet connection
    private void ifNotConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) ctxThis.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network. Otherwise the background task runs
        // a second check and may still open the error page later.
        if (networkInfo != null) {
            new DoRequest().execute("");
        } else {
            openNoConnect();
        }
    }

    // open when there is connection error
    private void openNoConnect() {
        Intent itBundle = new Intent(ctxThis, NoConnectActivity.class);
        itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(itBundle);
        finish();
    }

    // class to make a request to see if the connection is active
    private class DoRequest extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... sVar) {
            return aNetwork.isConnected();
        }

        // if there is a connection error, it will open that activity
        @Override
        protected void onPostExecute(Boolean isConnect) {
            if (!isConnect)
                openNoConnect();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        menu.findItem(R.id.action_language).setTitle(spSettings.getString("language_title", ""));
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        aGlobals.changeSearchView(searchView, getResources(), spSettings);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean bRet;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            onSearchRequested();
            bRet = true;
        } else if (id == R.id.action_home) {
            // go to the home page
            Intent itBundle = new Intent(ctxThis, SearchActivity.class);
            itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(itBundle);
            bRet = true;
        } else if (id == R.id.action_language) {
            // go to the language page
            Intent itBundle = new Intent(ctxThis, LanguageActivity.class);
            itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(itBundle);
            bRet = true;
        } else {
            // Any other item, including Home/Up, falls back to the default handling.
            bRet = super.onOptionsItemSelected(item);
        }
        return bRet;
    }
}
