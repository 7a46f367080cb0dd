/*
 * Shows a contact form addressed to a recipient passed in the launching Intent, and sends the
 * message through the sendEmail SOAP method. onCreate reads the recipient's address, display name
 * and center id from the Intent extras. It labels every field and the button with strings from the
 * "settingsFile" preferences, and checks connectivity, leaving for NoConnectActivity when there is
 * none. The send button validates the three inputs on the UI thread; then sendingMail builds and
 * posts the request on a background thread and, on success, returns to SearchActivity. The
 * recipient address is never put on screen; it is only sent in encrypted hex form.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class EmailActivity extends AppCompatActivity {

    //generici
    SharedPreferences spSettings;
    /**
     * The activity itself, kept so the listener and the inner tasks can show toasts and start
     * activities.
     */
    Context ctxThis;
    //webservice
    String METHOD_NAME = "sendEmail";
    //dati
    String sLang = "NOTAV";
    /**
     * Recipient address from the "email" extra; it is used only as the input to the encryption in
     * sendingMail.
     */
    String sTo = "";
    /**
     * Center id from the "email_center" extra; Bundle.getInt gives 0 when that extra is absent. It
     * is sent as the integer "center" parameter.
     */
    Integer iCenter = 0;

    /**
     * A TextView rather than an EditText, so the user sees the recipient's display name but cannot
     * change where the mail goes.
     */
    TextView etxTo;
    EditText etxFrom;
    EditText etxSubject;
    EditText etxMsg;
    TextView txTo;
    TextView txFrom;
    TextView txSubject;
    TextView txMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every label, title and toast in this screen comes from these preferences, and a missing
        // key shows as an empty string.
        spSettings = getSharedPreferences("settingsFile", MODE_PRIVATE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email);
        ctxThis = this;
        // Runs before the views are bound; if it calls openNoConnect, the rest of onCreate still
        // runs on the finishing activity.
        ifNotConnected();
        aGlobals.setIconMenu(getSupportActionBar());
        new ViewFooter(ctxThis, findViewById(R.id.iPage), findViewById(R.id.lMain), spSettings.getString("supported_by",""));
        setTitle(spSettings.getString("email",""));
        sLang = spSettings.getString("language", "NOTAV");
        etxTo = (TextView) findViewById(R.id.etxTo);
        etxFrom = (EditText) findViewById(R.id.etxFrom);
        etxSubject = (EditText) findViewById(R.id.etxSubject);
        etxMsg = (EditText) findViewById(R.id.etxMsg);
        //parametri
        Intent itBundle = getIntent();
        // getExtras returns null when the Intent carries no extras, so callers must always supply
        // "email", "email_name" and "email_center".
        Bundle buResults = itBundle.getExtras();
        sTo = buResults.getString("email");
        etxTo.setText(buResults.getString("email_name"));
        iCenter = buResults.getInt("email_center");
        //testi
        txTo = (TextView) findViewById(R.id.txTo);
        txFrom = (TextView) findViewById(R.id.txFrom);
        txSubject = (TextView) findViewById(R.id.txSubject);
        txMsg = (TextView) findViewById(R.id.txMsg);
        txTo.setText(spSettings.getString("email_to",""));
        txFrom.setText(spSettings.getString("email_from",""));
        txSubject.setText(spSettings.getString("email_object",""));
        txMsg.setText(spSettings.getString("email_text", ""));
        //pulsanti
        Button btSend = (Button) findViewById(R.id.btSend);
        btSend.setText(spSettings.getString("email_send", ""));
        // lSendListener is a field initializer, so it is already set by the time onCreate runs.
        btSend.setOnClickListener(lSendListener);
    }

    /**
     * Two-stage check: with no active network at all it leaves at once; otherwise DoRequest
     * confirms real reachability through aNetwork.isConnected off the UI thread.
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
     * finish removes this form from the back stack, so Back from the no-connection screen does not
     * return to it.
     */
    private void openNoConnect() { //apri activity nessuna connessione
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
        // Binds the search box to this activity's searchable configuration;
        // aGlobals.changeSearchView then adjusts it using the preferences.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        aGlobals.changeSearchView(searchView, getResources(), spSettings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; anything else goes to the superclass. Home and language open
        // their screens without finishing this one.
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
     * onPostExecute runs on the UI thread, which is why the redirect happens there rather than in
     * doInBackground.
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

    private View.OnClickListener lSendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String sFrom = etxFrom.getText().toString();
            String sSubject = etxSubject.getText().toString();
            String sText = etxMsg.getText().toString();
            // Subject and text only need one character each, with no trimming, so a subject of a
            // single space passes while an empty one shows the "page_error" toast.
            if(!aGlobals.isEmail(sFrom) || sSubject.length() < 1 || sText.length() < 1) {
                Toast.makeText(ctxThis, spSettings.getString("page_error",""), Toast.LENGTH_SHORT).show();
            } else {
                // The argument order from, subject, text must match the indices read in
                // doInBackground.
                new sendingMail().execute(sFrom, sSubject, sText);
            }
        }
    };

    private class sendingMail extends AsyncTask<String, Void, Boolean> {//invia richiesta al server

        @Override
        protected Boolean doInBackground(String... arg0) {
            String sFrom = arg0[0];
            String sSubject = arg0[1];
            String sText = arg0[2];
            aMCrypt mcrypt = new aMCrypt();
            // The recipient is encrypted with aMCrypt and hex-encoded, so the "mail" parameter
            // carries a hex string, not the address.
            String encrypted = aMCrypt.bytesToHex(mcrypt.encrypt(sTo));
            SoapObject soRequest = new SoapObject("http://www.soapservice.example/webservices", METHOD_NAME);
            //aggiungi i parametri
            //mail
            PropertyInfo piMail = new PropertyInfo();
            piMail.setName("mail");
            piMail.setValue(encrypted);
            piMail.setType(String.class);
            soRequest.addProperty(piMail);
            //from
            PropertyInfo piFrom = new PropertyInfo();
            piFrom.setName("from");
            piFrom.setValue(sFrom);
            piFrom.setType(String.class);
            soRequest.addProperty(piFrom);
            //subject
            PropertyInfo piSubject = new PropertyInfo();
            piSubject.setName("subject");
            // Subject and text go through aGlobals.convertToUTF8 before sending; the sender
            // address is sent as typed.
            piSubject.setValue(aGlobals.convertToUTF8(sSubject));
            piSubject.setType(String.class);
            soRequest.addProperty(piSubject);
            //text
            PropertyInfo piText = new PropertyInfo();
            piText.setName("text");
            piText.setValue(aGlobals.convertToUTF8(sText));
            piText.setType(String.class);
            soRequest.addProperty(piText);
            //center
            PropertyInfo piCenter = new PropertyInfo();
            piCenter.setName("center");
            piCenter.setValue(iCenter);
            piCenter.setType(Integer.class);
            soRequest.addProperty(piCenter);
            //restituisci la busta soap
            SoapSerializationEnvelope ssEnvelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            // ksoap2 settings: implicitTypes leaves type attributes off the parameters, and
            // setAddAdornments(false) omits the id and root attributes.
            ssEnvelope.implicitTypes = true;
            ssEnvelope.enc = "http://www.w3.org/2003/05/soap-encoding";
            ssEnvelope.xsd = "http://www.w3.org/2001/XMLSchema";
            ssEnvelope.xsi = "http://www.w3.org/2001/XMLSchema-instance";
            ssEnvelope.setOutputSoapObject(soRequest);
            ssEnvelope.setAddAdornments(false);
            ssEnvelope.setOutputSoapObject(soRequest);
            HttpTransportSE androidHttpTransport = new HttpTransportSE("https://www.soapservice.example/webservices?wsdl");
            Boolean sent_email;
            try {
                androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                androidHttpTransport.debug = true;
                // The SOAPAction is the namespace plus the method name, for example
                // ".../webservices/sendEmail".
                androidHttpTransport.call("http://www.soapservice.example/webservices/"+METHOD_NAME, ssEnvelope);
                SoapObject soResponse = (SoapObject) ssEnvelope.bodyIn;
                // The first property of the response body is taken as the sent flag; a network
                // error, a SOAP fault or a failed cast all land in the catch and give false.
                sent_email = (Boolean) soResponse.getProperty(0);
            } catch(Exception e) { //se dà problemi
                e.printStackTrace();
                sent_email = false;
            }
            return sent_email;
        }

        @Override
        protected void onPostExecute(Boolean sent_email) {
            // On success it shows "email_sent" and clears back to SearchActivity; on failure it
            // only shows "email_error", leaving the filled form so the user can retry.
            if(sent_email) {
                Toast.makeText(ctxThis, spSettings.getString("email_sent",""), Toast.LENGTH_SHORT).show();
                Intent itBundle = new Intent(ctxThis, SearchActivity.class);
                itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(itBundle);
                finish();
            } else {
                Toast.makeText(ctxThis, spSettings.getString("email_error",""), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
