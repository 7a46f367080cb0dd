/*
 * Lets the user pick a language. On start it checks connectivity, then a background SOAP call
 * fetches language codes with country names, and each entry becomes a radio button with a flag
 * icon, the saved choice pre-checked. A radio click stores the button's code in sLang, the state
 * shared by the listeners and tasks. Save either hands a multi-language code to
 * LanguageMultiActivity or sends a second SOAP call for that code's variables, stores them through
 * aGlobals and opens SearchActivity. A missing connection or a failed call leads to
 * NoConnectActivity and closes this screen.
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

public class LanguageActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate before ifNotConnected runs, because openNoConnect builds its intent
     * from it.
     */
    Context ctxThis;
    SharedPreferences spSettings;
    RadioGroup rgLanguages;
    /**
     * Rows from the list request, each a two-element list: index 0 is the language code and index
     * 1 the country name shown on the button.
     */
    ArrayList<ArrayList<String>> alaLanguages;
    String METHOD_NAME = "getPRDcountries";
    /**
     * Selected language code; "NOTAV" marks that nothing is chosen, both as the default read from
     * preferences and in the Save check.
     */
    String sLang = "NOTAV";
    /**
     * tempId is the last id handed out by findUnusedId and only grows, so ids are not reused
     * within one activity.
     */
    int tempId = 0; boolean noWarn = false;

    private View.OnClickListener lRadioListener = new View.OnClickListener() {
        public void onClick(View v) {
            RadioButton rb = (RadioButton) v;
            // The tag holds the trimmed code set when the button was built, so the selection is
            // the code, not the visible text.
            sLang = rb.getTag().toString();
        }
    };
    private View.OnClickListener lSaveListener = new View.OnClickListener() {
        public void onClick(View v) {
            // With neither a saved nor a clicked language, Save shows the error text, read from
            // preferences with the bundled string as fallback.
            if (sLang.equals("NOTAV")) Toast.makeText(ctxThis, spSettings.getString("language_error", getResources().getString(R.string.language_error)), Toast.LENGTH_SHORT).show();
            else {
                // Codes that aGlobals reports as multi-language need a second choice among their
                // variants, so the code goes on as the "language" extra instead of being requested
                // here.
                if (aGlobals.isMultiLanguage(sLang)) {
                    Intent itBundle = new Intent(ctxThis, LanguageMultiActivity.class);
                    itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    itBundle.putExtra("language", sLang);
                    startActivity(itBundle);
                } else {
                    // METHOD_NAME is a shared field read in doInBackground, so it must be switched
                    // before execute. The list request keeps the name it was made with.
                    METHOD_NAME = "getVariables";
                    new variables().execute(sLang);
                }
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Preferences are opened first because the saved language decides which button is
        // pre-checked later.
        spSettings = getSharedPreferences("settingsFile", MODE_PRIVATE);
        sLang = spSettings.getString("language", "NOTAV");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_language);
		ctxThis = LanguageActivity.this;

        // May call finish() through openNoConnect; the isFinishing check below then skips the list
        // request.
        ifNotConnected();
        aGlobals.setIconMenu(getSupportActionBar());
        new ViewFooter(ctxThis, findViewById(R.id.iPage), findViewById(R.id.lMain), spSettings.getString("supported_by", getResources().getString(R.string.supported_by)));
        setTitle(spSettings.getString("language_title", getResources().getString(R.string.language_title)));
        rgLanguages = (RadioGroup) findViewById(R.id.rgLanguages);

        // Made while METHOD_NAME is still "getPRDcountries".
        if (!isFinishing()) new service().execute();
        Button btSave = (Button) findViewById(R.id.btSave);
        btSave.setText(spSettings.getString("save", getResources().getString(R.string.save)));
        btSave.setOnClickListener(lSaveListener);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	}

    /**
     * Counts up from the last id returned until findViewById finds no view, so new ids clash
     * neither with layout views nor with buttons made earlier; e.g. with layout ids 1 and 2 in use
     * and tempId 0, it returns 3, and the next call starts at 4.
     */
    public int findUnusedId() {
        while (findViewById(++tempId) != null) noWarn = true;
        return tempId;
    }

    private void ifNotConnected(){
        ConnectivityManager connec = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network means no link at all, so the fallback screen opens at once;
        // otherwise DoRequest makes a further check off the main thread.
        if (connec.getActiveNetworkInfo()!=null) new DoRequest().execute("");
        else openNoConnect();
    }
    private void openNoConnect() {
        Intent itBundle = new Intent(ctxThis, NoConnectActivity.class);
        itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(itBundle);
        // Closes this screen so it does not stay under the fallback screen; onCreate tests
        // isFinishing before starting the list request.
        finish();
    }
    private class DoRequest extends AsyncTask<String, Void, Boolean> {
        /**
         * aNetwork.isConnected runs on the background thread; its result is acted on in
         * onPostExecute on the main thread.
         */
        protected Boolean doInBackground(String... unused) { return aNetwork.isConnected(); }

        protected void onPostExecute(Boolean isConnected) {
            if (isConnected == false) openNoConnect();
        }
    }

    private class variables extends AsyncTask<String, Void, SoapObject> {
        // the code asked for, as another button may change sLang before the answer
        String sCode = sLang;

        protected SoapObject doInBackground(String... params) {
            // The request is named by METHOD_NAME, which the Save listener sets to getVariables
            // before execute.
            SoapObject request = new SoapObject("http://www.service-host.example/webservices", METHOD_NAME);
            // Creation of parameter for request
            SoapObject soRow = null;
            PropertyInfo piLanguage = new PropertyInfo();
            // params[0] is the code passed by the Save listener, sent as the string parameter
            // "lang".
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

            // Any failure in the call or in the casts opens NoConnectActivity and leaves soRow
            // null.
            try {
                androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                androidHttpTransport.debug = true;
                // The SOAP action is the namespace path followed by the same method name used for
                // the request object.
                androidHttpTransport.call("http://www.service-host.example/webservices/" + METHOD_NAME, ssEnvelope);

                SoapObject soObj = (SoapObject)ssEnvelope.bodyIn;
                // Property 0 of the body is taken as a vector of rows; only its first row is kept,
                // and an empty vector leaves soRow null.
                Vector<?> soVect = (Vector<?>)soObj.getProperty(0);
                if (soVect.size() > 0) soRow = (SoapObject)soVect.get(0);
            } catch (Exception e) { e.printStackTrace(); openNoConnect(); }

            return soRow;
        }

        protected void onPostExecute(SoapObject soRow) {
            // Null covers both an empty answer and a failed call and shows the not-available
            // message; the user stays on this screen.
            if (soRow == null) {
                Toast.makeText(ctxThis, spSettings.getString("notav_error", getResources().getString(R.string.notav_error)), Toast.LENGTH_SHORT).show();
            } else {
                // Stored under the code asked for; only then is SearchActivity opened.
                aGlobals.saveVariables(soRow, sCode, spSettings, getResources());

                Intent itBundle = new Intent(ctxThis, SearchActivity.class);
                itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(itBundle);
            }
        }
    }
    private class service extends AsyncTask<Void, Void, ArrayList<ArrayList<String>>>{
        // the method name when the task is made, as Save may switch METHOD_NAME before it runs
        String sMethod = METHOD_NAME;

        protected ArrayList<ArrayList<String>> doInBackground(Void... unused) {
            SoapObject request = new SoapObject("http://www.service-host.example/webservices", sMethod);
            // Creation of parameter for request
            PropertyInfo piType = new PropertyInfo();
            // The list request carries one integer parameter, "type", with value 1.
            piType.setName("type"); piType.setValue(1); piType.setType(Integer.class);
            request.addProperty(piType);
            // Establish SOAP Request
            SoapSerializationEnvelope ssEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            ssEnvelope.implicitTypes = true;
            ssEnvelope.enc = "http://www.w3.org/2003/05/soap-encoding";
            ssEnvelope.xsd = "http://www.w3.org/2001/XMLSchema";
            ssEnvelope.xsi = "http://www.w3.org/2001/XMLSchema-instance";
            ssEnvelope.setOutputSoapObject(request);
            ssEnvelope.setAddAdornments(false);
            ssEnvelope.setOutputSoapObject(request);
            //Post Request
            HttpTransportSE androidHttpTransport = new HttpTransportSE("https://www.service-host.example/webservices?wsdl");
            // Created before the call so a failure still returns a list: empty, or holding the
            // rows parsed before the error.
            ArrayList<ArrayList<String>> alaResponse = new ArrayList<ArrayList<String>>();

            try {
                androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                androidHttpTransport.debug = true;
                androidHttpTransport.call("http://www.service-host.example/webservices/" + sMethod, ssEnvelope);

                SoapObject soObj = (SoapObject)ssEnvelope.bodyIn;
                Vector<?> soVect = (Vector<?>)soObj.getProperty(0);
                for (int iI = 0; iI < soVect.size(); iI++) {
                    SoapObject soRow = (SoapObject)soVect.get(iI);

                    ArrayList<String> alsRow = new ArrayList<String>();
                    // Each row becomes [lang, country] as strings, the order onPostExecute reads
                    // by index.
                    alsRow.add(soRow.getProperty("lang").toString());
                    alsRow.add(soRow.getProperty("country").toString());
                    alaResponse.add(alsRow);
                }
            } catch (Exception e) {
                e.printStackTrace();
                openNoConnect();
            }

            return alaResponse;
        }

        protected void onPostExecute(ArrayList<ArrayList<String>> alaResponse) {
            // Runs on the main thread, so adding views here is allowed; one radio button is added
            // per row.
            alaLanguages = alaResponse;
            for (int iI=0; iI < alaLanguages.size(); iI++) {
                RadioButton rbLanguage = new RadioButton(ctxThis);
                // Flag drawable name from the code: trimmed, lower-cased and cut at the first
                // underscore, e.g. " AB_cd " gives "ab"; the code "do" is looked up as "do1".
                String sFlag = alaLanguages.get(iI).get(0).trim().toLowerCase();
                if (sFlag.contains("_")) sFlag = sFlag.split("_")[0];
                if (sFlag.equals("do")) sFlag = "do1";
                // getIdentifier returns 0 when no drawable has that name, and 0 here leaves the
                // button without an icon.
                rbLanguage.setCompoundDrawablesWithIntrinsicBounds(ctxThis.getResources().getIdentifier(sFlag, "drawable", ctxThis.getPackageName()), 0, 0, 0);
                rbLanguage.setText(" " + alaLanguages.get(iI).get(1).trim());
                rbLanguage.setTag(alaLanguages.get(iI).get(0).trim());
                rbLanguage.setOnClickListener(lRadioListener);
                int id = findUnusedId();
                rbLanguage.setId(id);
                rgLanguages.addView(rbLanguage);

                // Prefix match: a saved code such as "ab_cd" checks the row whose code is "ab".
                // The title then shows the matching variant name for a multi-language code, or the
                // row's country name otherwise.
                if (sLang.startsWith(alaLanguages.get(iI).get(0).trim(), 0)) {
                    rgLanguages.check(id);
                    if (aGlobals.isMultiLanguage(sLang)) {
                        ArrayList<String[]> asLanguages = aGlobals.getMultiLanguages(sLang);
                        // Entries are [name, code] pairs; only the one whose code equals the saved
                        // code sets the title.
                        for (int iJ=0; iJ<asLanguages.size(); iJ++) {
                            if ( sLang.equals(asLanguages.get(iJ)[1]) ) setTitle(spSettings.getString("language_title", getResources().getString(R.string.language_title)) + " (" + asLanguages.get(iJ)[0] + ")");
                        }
                    } else setTitle(spSettings.getString("language_title", getResources().getString(R.string.language_title)) + " (" + alaLanguages.get(iI).get(1).trim() + ")");
                }
            }
        }
    }
}
