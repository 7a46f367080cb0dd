/*
 * Lets the user pick a country from a list fetched from a SOAP web service, stores the choice in
 * shared preferences and opens the results screen. onCreate first checks the network, then starts
 * the service task. The task's background step turns each response row into a [code, name] pair,
 * and its UI step adds one radio button per pair to rgCountries. Tapping a button stores its code
 * in sCountry, and the save button writes that code under "country", sets "is_first" to 0 and
 * passes the search type on to ResultsActivity. Because sCountry starts from the stored country,
 * the matching button is pre-checked and saving works without a new tap.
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

public class CountryActivity extends AppCompatActivity {
    /********************************/
    Context ctxThis;
    /********************************/
    SharedPreferences spSettings;
    /********************************/
    RadioGroup rgCountries;
    /********************************/
    ArrayList<ArrayList<String>> alaCountries;
    /********************************/
    // service parameters
    /********************************/
    String sType, METHOD_NAME="getPRDcountries";
    /**
     * "NOTAV" means no country is chosen, and the save listener refuses to go on while it holds
     * this value; otherwise it holds a row's code (column 0 of the response).
     */
    String sCountry="NOTAV";
    /**
     * Last generated view id; findUnusedId only ever increases it, so ids given to radio buttons
     * do not repeat within this activity.
     */
    int tempId = 0;
    boolean noWarn = false;
    /********************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        spSettings = getSharedPreferences("settingsFile", MODE_PRIVATE);
        // The stored code seeds sCountry, and onPostExecute compares each row's code with it to
        // pre-check a button.
        sCountry = spSettings.getString("country", "NOTAV");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country);
        ctxThis = this;
        // check if connected
        ifNotConnected();
        // change the icon menu
        aGlobals.setIconMenu(getSupportActionBar());
        new ViewFooter(ctxThis, findViewById(R.id.iPage), findViewById(R.id.lMain), spSettings.getString("supported_by", ""));
        setTitle(spSettings.getString("country_title", ""));
        Intent itBundle = getIntent();
        // The task parses sType with Integer.parseInt, so the extra must be a decimal integer
        // string; "2" is used when it is absent.
        sType = itBundle.getStringExtra("search_type");
        if (sType == null) {
            sType = "2"; // set default type as search
        }
        // retrieve countries from service
        rgCountries=(RadioGroup)findViewById(R.id.rgCountries);
        // start service in asynchronous task
        // rgCountries is assigned above, before the task starts, because onPostExecute adds the
        // buttons to it.
        if (!isFinishing()) new service().execute();
        // save settings and restart search
        Button btSave = (Button)findViewById(R.id.btSave);
        btSave.setOnClickListener(lSaveListener);
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // instance state is not saved
    }
    /**
     * Increments tempId before each lookup and returns the first value for which findViewById
     * finds no view; e.g. with ids 1 and 2 already used it tries 1, then 2, then returns 3. Each
     * returned id is set on a button that is added right afterwards, so the next call skips it.
     */
    public int findUnusedId() {
        while (findViewById(++tempId) != null) {
            noWarn = true;
        }
        return tempId;
    }
    // check if there is connection
    private void ifNotConnected() {
        // With no active network the no-connection screen opens at once; with one, DoRequest still
        // runs aNetwork.isConnected off the main thread and opens that screen only if the call
        // returns false.
        ConnectivityManager cmCheck = (ConnectivityManager)ctxThis.getSystemService(Context.CONNECTIVITY_SERVICE);
        // if not connect to no connect activity
        if (cmCheck.getActiveNetworkInfo()!=null) {
            new DoRequest().execute("");
        } else {
            openNoConnect();
        }
    }
    private void openNoConnect() { // open no connect activity
        Intent itBundle=new Intent(ctxThis, NoConnectActivity.class);
        itBundle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(itBundle);
        finish();
    }
    // check the connection in background
    private class DoRequest extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... args) {
            return aNetwork.isConnected();
        }
        @Override
        protected void onPostExecute(Boolean isConnected) {
            // if not connect to no connect activity
            if (!isConnected) {
                openNoConnect();
            }
        }
    }
    /***** onClickListeners *****/
    private View.OnClickListener lRadioListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RadioButton rb = (RadioButton) v;
            // The tag is the row's code (column 0), set in onPostExecute, so sCountry receives the
            // code and not the displayed name.
            sCountry=rb.getTag().toString();
        }
    };
    private View.OnClickListener lSaveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The toast text comes from the "country_error" preference; nothing is saved and the
            // screen stays open.
            if (sCountry.equals("NOTAV")) {
                Toast.makeText(ctxThis, spSettings.getString("country_error", ""), Toast.LENGTH_SHORT).show();
            } else {
                SharedPreferences.Editor editor=spSettings.edit();
                // apply updates the in-memory preferences at once and writes them to disk
                // asynchronously, so ResultsActivity already sees the new country.
                editor.putString("country", sCountry);
                editor.putInt("is_first", 0);
                editor.apply();
                Intent itBundle=getIntent();
                // Without the extra, the "2" default from onCreate is passed on.
                String sType=aGlobals.setString(itBundle.getStringExtra("search_type"), CountryActivity.this.sType);
                Intent itBundle1=new Intent(ctxThis, ResultsActivity.class);
                itBundle1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                itBundle1.putExtra("search_text", "");
                itBundle1.putExtra("search_type", sType);
                startActivity(itBundle1);
                finish();
            }
        }
    };
    /***** service class *****/
    private class service extends AsyncTask<Void, Void, ArrayList<ArrayList<String>>> {
        /**
         * Sends the search type as the integer parameter "type" and turns each returned row into a
         * two-item list: index 0 holds "lang", used as flag name, tag and country code, and index
         * 1 holds "country", used as the label. On an exception, the rows read so far are
         * returned.
         */
        @Override
        protected ArrayList<ArrayList<String>> doInBackground(Void... arg0) {
            // prepare request for service
            SoapObject soRequest=new SoapObject("http://www.rheumainfo.example/webservices", METHOD_NAME);
            PropertyInfo piType = new PropertyInfo();
            piType.setName("type");
            piType.setValue(Integer.parseInt(sType));
            piType.setType(Integer.class);
            soRequest.addProperty(piType);
            SoapSerializationEnvelope ssEnvelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
            ssEnvelope.implicitTypes = true;
            ssEnvelope.enc = "http://www.w3.org/2003/05/soap-encoding";
            ssEnvelope.xsd = "http://www.w3.org/2001/XMLSchema";
            ssEnvelope.xsi = "http://www.w3.org/2001/XMLSchema-instance";
            ssEnvelope.setOutputSoapObject(soRequest);
            ssEnvelope.setAddAdornments(false);
            ssEnvelope.setOutputSoapObject(soRequest);
            HttpTransportSE androidHttpTransport=new HttpTransportSE("https://www.rheumainfo.example/webservices?wsdl");
            ArrayList<ArrayList<String>> alaResponse=new ArrayList<ArrayList<String>>();
            try {
                androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                androidHttpTransport.debug = true;
                androidHttpTransport.call("http://www.rheumainfo.example/webservices/" + METHOD_NAME, ssEnvelope);
                // read response from service
                Vector<SoapObject> soResults=(Vector<SoapObject>) ((SoapObject)ssEnvelope.bodyIn).getProperty(0);
                SoapObject soRow;
                ArrayList<String> alsRow;
                int count=soResults.size();
                for (int i=0; i<count; i++) {
                    soRow=soResults.get(i);
                    alsRow=new ArrayList<String>();
                    alsRow.add(soRow.getProperty("lang").toString());
                    alsRow.add(soRow.getProperty("country").toString());
                    alaResponse.add(alsRow);
                }
            } catch (Exception e) {
                e.printStackTrace();
                openNoConnect();
            }
            return (alaResponse);
        }
        /**
         * Runs on the main thread; an empty list adds no buttons.
         */
        protected void onPostExecute(ArrayList<ArrayList<String>> alaResponse) {
            alaCountries=alaResponse;
            for (int i=0; i<alaCountries.size(); i++) {
                RadioButton rbCountry=new RadioButton(ctxThis);
                // get flag from drawable and add it to radio button
                String sFlag=alaCountries.get(i).get(0).toLowerCase();
                if (sFlag.equals("do")) {
                    sFlag="do1"; // since do is not accepted in android, change it to do1
                }
                // getIdentifier returns 0 when no drawable has that name, and 0 here means no left
                // icon, so a missing flag leaves the button without an image.
                rbCountry.setCompoundDrawablesWithIntrinsicBounds(ctxThis.getResources().getIdentifier(sFlag, "drawable", ctxThis.getPackageName()), 0, 0, 0);
                rbCountry.setText(" " + alaCountries.get(i).get(1));
                rbCountry.setTag(alaCountries.get(i).get(0));
                rbCountry.setOnClickListener(lRadioListener);
                int id = findUnusedId();
                rbCountry.setId(id);
                rgCountries.addView(rbCountry);
                // For the row whose code equals sCountry, the button is checked and the name is
                // appended to the title; e.g. title "Country" and name " Italy " give "Country
                // (Italy)".
                if (sCountry.equals(alaCountries.get(i).get(0))) {
                    rgCountries.check(id);
                    setTitle(spSettings.getString("country_title", "") + " (" + alaCountries.get(i).get(1).trim() + ")");
                }
            }
        }
    } // service class
}
