package it.printo.prdsearch;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.widget.SearchView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

// helpers shared by every screen
public class aGlobals {

    // regions with several languages: the region's code, then display name and code of each language
    private static final String[][] aasRegions = {
            {"CH", "Deutsch", "CH_de", "Français", "CH_fr", "Italiano", "CH_it"}
    };

    // texts that the app bundles, kept when the service's row lacks them
    private static final int[] aiBundled = {R.string.title, R.string.supported_by, R.string.error_connect,
            R.string.language_error, R.string.language_title, R.string.notav_error, R.string.save};

    // shows the app's icon in the action bar
    public static void setIconMenu(ActionBar abMenu) {
        abMenu.setDisplayShowHomeEnabled(true);
        abMenu.setIcon(R.drawable.ic_launcher);
    }

    // hint from the saved texts, white query text on the action bar
    public static void changeSearchView(SearchView svSearch, Resources resApp, SharedPreferences spSettings) {
        svSearch.setQueryHint(spSettings.getString("title", resApp.getString(R.string.search_hint)));
        TextView txQuery = (TextView) svSearch.findViewById(resApp.getIdentifier("android:id/search_src_text", null, null));
        txQuery.setTextColor(resApp.getColor(R.color.white));
    }

    public static SpannableString setUnderlineText(String sText) {
        SpannableString ssText = new SpannableString(sText);
        ssText.setSpan(new UnderlineSpan(), 0, ssText.length(), 0);
        return ssText;
    }

    public static String setString(String sValue, String sDefault) {
        return sValue == null ? sDefault : sValue;
    }

    public static boolean isEmail(String sEmail) {
        return Patterns.EMAIL_ADDRESS.matcher(sEmail).matches();
    }

    // the UTF-8 bytes of the text, one char each, as the service reads subject and message
    public static String convertToUTF8(String sText) {
        return new String(sText.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }

    // the region of a region's code or of one of its languages' codes, else null
    private static String[] getRegion(String sCode) {
        for (String[] asRegion : aasRegions) {
            for (int iI = 0; iI < asRegion.length; iI += 2) {
                if (asRegion[iI].equals(sCode)) return asRegion;
            }
        }
        return null;
    }

    public static boolean isMultiLanguage(String sCode) {
        return getRegion(sCode) != null;
    }

    // {display name, language code} of each language of the region, in display order
    public static ArrayList<String[]> getMultiLanguages(String sCode) {
        ArrayList<String[]> alsLanguages = new ArrayList<String[]>();
        String[] asRegion = getRegion(sCode);
        if (asRegion != null) {
            for (int iI = 1; iI < asRegion.length; iI += 2) alsLanguages.add(new String[]{asRegion[iI], asRegion[iI + 1]});
        }
        return alsLanguages;
    }

    // stores each text of the getVariables row under its own name, and the chosen language
    public static void saveVariables(SoapObject soRow, String sLang, SharedPreferences spSettings, Resources resApp) {
        SharedPreferences.Editor editor = spSettings.edit();
        for (int iString : aiBundled) editor.putString(resApp.getResourceEntryName(iString), resApp.getString(iString));
        for (int iI = 0; iI < soRow.getPropertyCount(); iI++) {
            PropertyInfo piVar = soRow.getPropertyInfo(iI);
            if (piVar.getName().equals("is_right")) editor.putInt("is_right", Integer.parseInt(piVar.getValue().toString().trim()));
            else editor.putString(piVar.getName(), piVar.getValue().toString());
        }
        editor.putString("language", sLang);
        editor.apply();
    }
}
