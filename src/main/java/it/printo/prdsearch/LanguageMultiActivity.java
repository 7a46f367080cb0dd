/*
 * Second-step picker for a language code that has several variants. The code arrives as the
 * "language" extra, aGlobals supplies the [name, code] variant pairs, and each pair becomes a
 * radio button under a map image for that code. A click stores the variant code in sLang; Save
 * then runs a SOAP getVariables request for it, saves the returned row through aGlobals and opens
 * SearchActivity. Connectivity is checked on start as in LanguageActivity, and failures lead to
 * NoConnectActivity.
 */
package it.printo.prdsearch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class LanguageMultiActivity extends AppCompatActivity {
    Context ctxThis;
    SharedPreferences spSettings;
    String METHOD_NAME = "getPRDcountries";
    RadioGroup rgLanguages;
    /**
     * sLang starts as the group code from the intent and becomes a variant code once a button is
     * clicked.
     */
    String sLang = "NOTAV", sTempLang = "NOTAV";
    int tempId = 0; boolean noWarn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        spSettings = getSharedPreferences("settingsFile", MODE_PRIVATE);
        sTempLang = spSettings.getString("language", "NOTAV");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_language_multi);
		ctxThis = LanguageMultiActivity.this;

        ifNotConnected();
        aGlobals.setIconMenu(getSupportActionBar());
        new ViewFooter(ctxThis, findViewById(R.id.iPage), findViewById(R.id.lMain), spSettings.getString("supported_by", ""));
        setTitle(spSettings.getString("language_title", getResources().getString(R.string.language_title)));

        rgLanguages = (RadioGroup) findViewById(R.id.rgLanguages);
        Intent itBundle = getIntent();
        // The starting intent must carry the "language" extra, as LanguageActivity's Save sets it;
        // getExtras() is used without a check.
        sLang = itBundle.getExtras().getString("language");
        Button btSave = (Button) findViewById(R.id.btSave);
        btSave.setText(spSettings.getString("save", getResources().getString(R.string.save)));
        btSave.setOnClickListener(lSaveListener);

        ArrayList<String[]> asLanguages = aGlobals.getMultiLanguages(sLang);
        ImageView imgMap = (ImageView) findViewById(R.id.imgMap);
        // The map drawable is "map_flag_" plus the lower-cased code, e.g. "AB" looks up
        // map_flag_ab.
        imgMap.setImageResource(ctxThis.getResources().getIdentifier("map_flag_" + sLang.toLowerCase(), "drawable", ctxThis.getPackageName()));
        // Index 0 of each pair is the label and index 1 the code.
        for (int iI=0; iI<asLanguages.size(); iI++) button_flag(asLanguages.get(iI)[0], asLanguages.get(iI)[1]);
	}

    /**
     * Adds one radio button; if its code equals sLang at that moment, which is still the group
     * code, it is checked and its name is appended to the title.
     */
    private void button_flag(String sName, String sCode) {
        RadioButton rbLanguage = new RadioButton(ctxThis);
        rbLanguage.setText(sName);
        rbLanguage.setTag(sCode);
        rbLanguage.setOnClickListener(lRadioListener);
        int id = findUnusedId();
        rbLanguage.setId(id);
        rgLanguages.addView(rbLanguage);

        if (sLang.equals(sCode)) {
            rgLanguages.check(id);
            setTitle(spSettings.getString("language_title", getResources().getString(R.string.language_title)) + " (" + sName + ")");
        }
    }
    private View.OnClickListener lRadioListener = new View.OnClickListener() {
        public void onClick(View v) {
            RadioButton rb = (RadioButton) v;
            sLang = rb.getTag().toString();
        }
    };
    private View.OnClickListener lSaveListener = new View.OnClickListener() {
        public void onClick(View v) {
            // sLang alone is not enough here, since it holds the group code before any click; the
            // checked-id test requires a selected button, by a click or by the pre-check in
            // button_flag.
            if (sLang.equals("NOTAV") || rgLanguages.getCheckedRadioButtonId() == View.NO_ID) Toast.makeText(ctxThis, spSettings.getString("language_error", getResources().getString(R.string.language_error)), Toast.LENGTH_SHORT).show();
            else {
                // Set before execute because doInBackground reads METHOD_NAME for both the request
                // name and the SOAP action.
                METHOD_NAME = "getVariables";
                new variables().execute(sLang);
            }
        }
    };

    /**
     * Same counting as in LanguageActivity: returns the next id above tempId that no view in the
     * layout uses.
     */
    public int findUnusedId() {
        while (findViewById(++tempId) != null) noWarn = true;
        return tempId;
    }

    private void ifNotConnected(){
        ConnectivityManager connec = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        // No active network opens the fallback screen at once; otherwise DoRequest checks again
        // off the main thread.
        if (connec.getActiveNetworkInfo() != null) new DoRequest().execute("");
        else openNoConnect();
    }
    private void openNoConnect() {
        Intent itBundle = new Intent(ctxThis, NoConnectActivity.class);
        itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(itBundle);
        finish();
    }
    private class DoRequest extends AsyncTask<String, Void, Boolean> {
        protected Boolean doInBackground(String... unused) { return aNetwork.isConnected(); }

        protected void onPostExecute(Boolean isConnected) {
            if (isConnected == false) openNoConnect();
        }
    }
    private class variables extends AsyncTask<String, Void, SoapObject> {
        // the code asked for, as another button may change sLang before the answer
        String sCode = sLang;

        protected SoapObject doInBackground(String... params) {
            SoapObject request = new SoapObject("http://www.service-host.example/webservices", METHOD_NAME);
            // Creation of parameter for request
            SoapObject soRow = null;
            PropertyInfo piLanguage = new PropertyInfo();
            piLanguage.setName("lang"); piLanguage.setValue(params[0]); piLanguage.setType(String.class);
            request.addProperty(piLanguage);
            // Establish SOAP Request
            SoapSerializationEnvelope ssEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            ssEnvelope.implicitTypes = true; ssEnvelope.enc = "http://www.w3.org/2003/05/soap-encoding";
            ssEnvelope.xsd = "http://www.w3.org/2001/XMLSchema"; ssEnvelope.xsi = "http://www.w3.org/2001/XMLSchema-instance";
            ssEnvelope.setOutputSoapObject(request); ssEnvelope.setAddAdornments(false);
            ssEnvelope.setOutputSoapObject(request);
            //POST Request
            HttpTransportSE androidHttpTransport = new HttpTransportSE("https://www.service-host.example/webservices?wsdl");

            try {
                androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                androidHttpTransport.debug = true;
                androidHttpTransport.call("http://www.service-host.example/webservices/" + METHOD_NAME, ssEnvelope);

                SoapObject soObj = (SoapObject)ssEnvelope.bodyIn;
                Vector<?> soVect = (Vector<?>)soObj.getProperty(0);
                // Only the first row of the answer is used; an empty answer or any failure leaves
                // null, and a failure also opens NoConnectActivity.
                if (soVect.size() > 0) soRow = (SoapObject)soVect.get(0);
            } catch (Exception e) { e.printStackTrace(); openNoConnect(); }

            return soRow;
        }

        protected void onPostExecute(SoapObject soRow) {
            // Null shows the not-available message and keeps the user here to pick again.
            if (soRow == null) {
                Toast.makeText(ctxThis, spSettings.getString("notav_error", getResources().getString(R.string.notav_error)), Toast.LENGTH_SHORT).show();
            } else {
                // Stored under the code asked for before opening SearchActivity.
                aGlobals.saveVariables(soRow, sCode, spSettings, getResources());

                Intent itBundle = new Intent(ctxThis, SearchActivity.class);
                itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(itBundle);
            }
        }
    }
}
