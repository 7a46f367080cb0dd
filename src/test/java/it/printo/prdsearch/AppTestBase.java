package it.printo.prdsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// Runs the screens against the stand-in web service, as the README's test command starts it.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settingsFile", Context.MODE_PRIVATE);
    }

    // the settings as LanguageActivity leaves them: getVariables, then aGlobals.saveVariables
    void useLanguage(String sLang) throws Exception {
        SoapObject soRequest = new SoapObject("http://www.service-host.example/webservices", "getVariables");
        soRequest.addProperty("lang", sLang);
        SoapSerializationEnvelope ssEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        ssEnvelope.setOutputSoapObject(soRequest);
        new HttpTransportSE("https://www.service-host.example/webservices?wsdl").call("http://www.service-host.example/webservices/getVariables", ssEnvelope);
        SoapObject soRow = (SoapObject) ((Vector<?>) ((SoapObject) ssEnvelope.bodyIn).getProperty(0)).get(0);
        aGlobals.saveVariables(soRow, sLang, settings(), RuntimeEnvironment.getApplication().getResources());
    }

    // extras in pairs: name, value
    <T extends Activity> T start(Class<T> cScreen, String... asExtras) {
        Intent itScreen = new Intent(RuntimeEnvironment.getApplication(), cScreen);
        for (int iI = 0; iI < asExtras.length; iI += 2) itScreen.putExtra(asExtras[iI], asExtras[iI + 1]);
        return start(cScreen, itScreen);
    }

    <T extends Activity> T start(Class<T> cScreen, Intent itScreen) {
        return Robolectric.buildActivity(cScreen, itScreen).setup().get();
    }

    // runs the main looper while the background tasks answer, until the condition holds
    void waitFor(BooleanSupplier bsDone) {
        long lEnd = System.currentTimeMillis() + 20000;
        while (!bsDone.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < lEnd);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // the next activity that the app starts, waiting for it
    Intent started() {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    // the four logo links of the start screen or a footer open these pages in the browser
    void assertLogoLinks(android.view.View vLogos, String... asUrls) {
        int[] aiLogos = {R.id.imbPrinto, R.id.imbShare, R.id.imbEU, R.id.imbPres};
        for (int iI = 0; iI < aiLogos.length; iI++) {
            vLogos.findViewById(aiLogos[iI]).performClick();
            Intent itBrowser = started();
            assertEquals(Intent.ACTION_VIEW, itBrowser.getAction());
            assertEquals(asUrls[iI], itBrowser.getDataString());
        }
    }

    String waitToast() {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    // the rows of ResultsActivity's list once the service has answered
    ListView results(Activity activity) {
        ListView lvResults = activity.findViewById(R.id.lvResults);
        waitFor(() -> lvResults.getAdapter() != null);
        return lvResults;
    }

    // the intent that a row of a category's list starts
    Intent openRow(String sType, int iRow) {
        ListView lvResults = results(start(ResultsActivity.class, "search_text", "", "search_type", sType));
        lvResults.performItemClick(null, iRow, iRow);
        return started();
    }

    String row(ListView lvResults, int iRow) {
        ViewResults vrRow = (ViewResults) lvResults.getAdapter().getItem(iRow);
        return vrRow.getTitle() + " | " + vrRow.getDescription();
    }
}
