/*
 * Shows the home screen: a tappable contributors heading and an introduction fetched from the
 * getIntro SOAP method in the language stored in preferences. onCreate checks connectivity first,
 * then labels the page from the "settingsFile" preferences. Unless that check has already finished
 * the activity, it starts the intro task. The task's background step builds the request and keeps
 * only the first row of the returned list. Its UI step renders that row's "intro" field as HTML
 * with clickable links.
 */
package it.printo.prdsearch;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.Vector;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class HomeActivity extends AppCompatActivity {

    //generici
    SharedPreferences spSettings;
    /**
     * The activity itself, used by the click listener and the inner tasks to start activities.
     */
    Context ctxThis;
    //webservice
    String METHOD_NAME = "getIntro";
    //dati
    String sLang = "NOTAV";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        spSettings = getSharedPreferences("settingsFile", MODE_PRIVATE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        ctxThis = this;
        // If there is no network this redirects and finishes; the rest of onCreate still runs, but
        // the intro request is then not sent.
        ifNotConnected();
        aGlobals.setIconMenu(getSupportActionBar());
        new ViewFooter(ctxThis, findViewById(R.id.iPage), findViewById(R.id.lMain), spSettings.getString("supported_by",""));
        // Language code saved in preferences, "NOTAV" when none is saved; it becomes the "lang"
        // parameter of getIntro.
        sLang = spSettings.getString("language", "NOTAV");
        setTitle(spSettings.getString("home_title",""));
        //testi
        TextView txContributors = (TextView) findViewById(R.id.txContributors);
        txContributors.setText(spSettings.getString("contributors_title",""));
        // The appearance is applied before the color because a text appearance also sets a color,
        // which would otherwise replace the green.
        txContributors.setTextAppearance(this,android.R.style.TextAppearance_Medium);
        txContributors.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        txContributors.setTextColor(getResources().getColor(R.color.green));
        txContributors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens ResultsActivity with an empty search text and search type "2";
                // ResultsActivity decides what those values list. finish drops the home screen.
                Intent itBundle = new Intent(ctxThis, ResultsActivity.class);
                itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                itBundle.putExtra("search_text", "");
                itBundle.putExtra("search_type", "2");
                startActivity(itBundle);
                finish();
            }
        });
        // isFinishing is true only when ifNotConnected redirected synchronously; the DoRequest
        // path redirects later, so the intro task may still start in that case.
        if (!isFinishing()) new intro().execute(sLang);
    }

    /**
     * Same two-stage check as the email form: an immediate redirect with no active network,
     * otherwise a background reachability probe through DoRequest.
     */
    private void ifNotConnected() { //verifica se si dispone di internet
        ConnectivityManager cm = (ConnectivityManager) ctxThis.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm.getActiveNetworkInfo()!=null){
            new DoRequest().execute("");
        } else {
            openNoConnect();
        }
    }

    /**
     * finish keeps the home screen off the back stack behind the no-connection screen.
     */
    private void openNoConnect() { //noconnect activity
        Intent itBundle = new Intent(ctxThis, NoConnectActivity.class);
        itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(itBundle);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        menu.findItem(R.id.action_language).setTitle(spSettings.getString("language_title",""));
        SearchManager searchManager =(SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // The language item and the search view take their texts and look from the preferences,
        // matching the rest of the app's menus.
        aGlobals.changeSearchView(searchView, getResources(), spSettings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; others fall through to the superclass.
        int id = item.getItemId();
        if (id == R.id.action_search) {
            onSearchRequested();
        } else if (id == R.id.action_home) {
            Intent itBundle = new Intent(ctxThis, SearchActivity.class);
            itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(itBundle);
        } else if (id == R.id.action_language) {
            Intent itBundle = new Intent(ctxThis, LanguageActivity.class);
            itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(itBundle);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The redirect waits for onPostExecute so that it starts from the UI thread.
     */
    private class DoRequest extends AsyncTask<String, Void, Boolean> { //verifica se si dispone di internet

        @Override
        protected Boolean doInBackground(String... arg0) {
            return aNetwork.isConnected();
        }

        @Override
        protected void onPostExecute(Boolean isconnected) {
            if(!isconnected) {
                openNoConnect();
            }
        }
    }

    /**
     * Produces the first intro row, or null when there is none.
     */
    private class intro extends AsyncTask<String, Void, SoapObject> {//invia richiesta al server

        @Override
        protected SoapObject doInBackground(String... arg0) {
            String lang = arg0[0];
            // Stays null when the service returns an empty list or the call fails, and
            // onPostExecute then leaves the intro empty.
            SoapObject soRow = null;
            SoapObject soRequest = new SoapObject("http://www.soapservice.example/webservices", METHOD_NAME);
            //aggiungi i parametri
            //lang
            PropertyInfo piLanguage = new PropertyInfo();
            piLanguage.setName("lang");
            piLanguage.setValue(lang);
            piLanguage.setType(String.class);
            soRequest.addProperty(piLanguage);
            //restituisci la busta soap
            SoapSerializationEnvelope ssEnvelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            ssEnvelope.implicitTypes = true;
            ssEnvelope.enc = "http://www.w3.org/2003/05/soap-encoding";
            ssEnvelope.xsd = "http://www.w3.org/2001/XMLSchema";
            ssEnvelope.xsi = "http://www.w3.org/2001/XMLSchema-instance";
            ssEnvelope.setOutputSoapObject(soRequest);
            ssEnvelope.setAddAdornments(false);
            ssEnvelope.setOutputSoapObject(soRequest);
            HttpTransportSE androidHttpTransport = new HttpTransportSE("https://www.soapservice.example/webservices?wsdl");
            try {
                androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                androidHttpTransport.debug = true;
                // The SOAPAction is ".../webservices/getIntro", the namespace plus the method
                // name.
                androidHttpTransport.call("http://www.soapservice.example/webservices/"+METHOD_NAME, ssEnvelope);
                SoapObject soBody = (SoapObject) ssEnvelope.bodyIn;
                // The first body property is read as the list of rows; only element 0 is used.
                Vector<?> soResults = (Vector<?>) soBody.getProperty(0);
                if(soResults.size()>0) {
                    soRow = (SoapObject) soResults.get(0);
                }
            } catch(Exception e) { //se dà problemi
                e.printStackTrace();
                // On any failure it leaves for NoConnectActivity and returns null.
                openNoConnect();
            }
            return soRow;
        }

        @Override
        protected void onPostExecute(SoapObject soRow) {
            if (soRow != null) {
                // "$$$" markers are removed before the HTML is parsed, for example
                // "Hi$$$<b>all</b>" becomes "Hi<b>all</b>".
                String text_intro = soRow.getProperty("intro").toString().replace("$$$","");
                Spanned sText = Html.fromHtml(text_intro); //interpreta il testo html
                TextView txIntro = (TextView) findViewById(R.id.txIntro);
                txIntro.setText(sText); //imposta testo con intro
                // Without LinkMovementMethod the links in the parsed HTML would show but not
                // respond to taps.
                txIntro.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

}
