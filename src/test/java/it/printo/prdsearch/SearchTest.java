/*
 * Robolectric tests drive the main menu (SearchActivity), the results list (ResultsActivity) and
 * the country picker (CountryActivity) through clicks, context-menu items and search intents. They
 * check the intents each action launches, their extras (search_type, search_text, page_title, id
 * and others), the titles and rows shown, and the settings written. Inherited helpers save a
 * language, start activities and hand back launched intents; click, search and countries wrap them
 * for this class. Tests that compare text first save a language with useLanguage, since titles and
 * rows follow it. Without one, the main menu goes straight to the language picker.
 */
package it.printo.prdsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

// main menu, free-text search, category lists, country picker
public class SearchTest extends AppTestBase {

    /**
     * Clicks the view and returns what started() gives next, so one expression can check the page
     * a button opens.
     */
    private Intent click(View vButton) {
        vButton.performClick();
        return started();
    }

    /**
     * The three list buttons open ResultsActivity for search types 1, 3 and 4 with empty text.
     * Home and settings open their pages directly, and the settings button also owns a context
     * menu handled by the activity itself.
     */
    @Test
    public void mainMenuOpensEachPart() throws Exception {
        useLanguage("GB");
        SearchActivity activity = start(SearchActivity.class);
        assertEquals("Paediatric Rheumatology", activity.getTitle().toString());
        assertEquals("Diseases", ((Button) activity.findViewById(R.id.btDiseases)).getText().toString());
        // Parallel arrays: button iI must open the list with type asTypes[iI]. For example,
        // btFamilies gives "3".
        int[] aiButtons = {R.id.btDiseases, R.id.btFamilies, R.id.btCenters};
        String[] asTypes = {"1", "3", "4"};
        for (int iI = 0; iI < aiButtons.length; iI++) {
            Intent itList = click(activity.findViewById(aiButtons[iI]));
            assertEquals(ResultsActivity.class.getName(), itList.getComponent().getClassName());
            assertEquals(asTypes[iI], itList.getStringExtra("search_type"));
            // Category lists are asked for with an empty search_text; a free-text search arrives
            // instead as an ACTION_SEARCH query, as search() builds it.
            assertEquals("", itList.getStringExtra("search_text"));
        }
        assertEquals(HomeActivity.class.getName(), click(activity.findViewById(R.id.btHome)).getComponent().getClassName());
        View btSettings = activity.findViewById(R.id.btSettings);
        assertEquals(LanguageActivity.class.getName(), click(btSettings).getComponent().getClassName());
        // long press: the settings context menu
        assertSame(activity, shadowOf(btSettings).getOnCreateContextMenuListener());
        // RoboMenuItem ids pick the settings menu entries: 2 opens the country picker and 1 the
        // language picker.
        activity.onContextItemSelected(new RoboMenuItem(2));
        assertEquals(CountryActivity.class.getName(), started().getComponent().getClassName());
        activity.onContextItemSelected(new RoboMenuItem(1));
        assertEquals(LanguageActivity.class.getName(), started().getComponent().getClassName());
    }

    /**
     * No useLanguage call here, so no language is saved and the menu must hand over to
     * LanguageActivity at once.
     */
    @Test
    public void mainMenuWithoutLanguageOpensPicker() {
        start(SearchActivity.class);
        assertEquals(LanguageActivity.class.getName(), started().getComponent().getClassName());
    }

    /**
     * Builds the intent the system search would deliver: ACTION_SEARCH aimed at ResultsActivity,
     * with the query under SearchManager.QUERY.
     */
    private ResultsActivity search(String sQuery) {
        Intent itSearch = new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), ResultsActivity.class);
        return start(ResultsActivity.class, itSearch.putExtra(SearchManager.QUERY, sQuery));
    }

    /**
     * One free-text query matches several kinds, here a disease and a family association. The
     * title fills the count and the query into the "N results for" pattern: 2 and ARTH give "2
     * results for \"ARTH\"".
     */
    @Test
    public void freeTextSearchListsEveryKind() throws Exception {
        useLanguage("GB");
        ResultsActivity activity = search("ARTH");
        ListView lvResults = results(activity);
        assertEquals("2 results for \"ARTH\"", activity.getTitle().toString());
        assertEquals("Juvenile idiopathic arthritis | Chronic arthritis in childhood", row(lvResults, 0));
        assertEquals("Families Arthritis Group | 2 Mill Street, Manchester M1 2AB", row(lvResults, 1));
    }

    /**
     * A row's kind picks the page it opens: a centre opens MapActivity, a physician or contributor
     * PersonActivity, and a disease DiseaseActivity. Each passes the kind's plural as page_title.
     */
    @Test
    public void freeTextRowTypeChoosesPageAndTitle() throws Exception {
        useLanguage("GB");
        ListView lvResults = results(search("london"));
        // Expected values per row, in list order: {page class, page_title, id}. For example, row 1
        // must open PersonActivity titled Physicians with id 303.
        String[][] asExpected = {{"MapActivity", "Centres", "103"}, {"PersonActivity", "Physicians", "303"}, {"PersonActivity", "Contributors", "402"}};
        assertEquals(3, lvResults.getAdapter().getCount());
        for (int iI = 0; iI < asExpected.length; iI++) {
            lvResults.performItemClick(null, iI, iI);
            Intent itPage = started();
            assertEquals("it.printo.prdsearch." + asExpected[iI][0], itPage.getComponent().getClassName());
            assertEquals(asExpected[iI][1], itPage.getStringExtra("page_title"));
            assertEquals(asExpected[iI][2], itPage.getStringExtra("id"));
        }
        // A disease only turns up for another query, so that case is checked with a second search.
        lvResults = results(search("fever"));
        lvResults.performItemClick(null, 0, 0);
        Intent itDisease = started();
        assertEquals(DiseaseActivity.class.getName(), itDisease.getComponent().getClassName());
        assertEquals("Diseases", itDisease.getStringExtra("page_title"));
    }

    /**
     * An empty list still shows one placeholder row. For a free-text search that row does nothing;
     * for a category list it opens the country picker and passes the list type on.
     */
    @Test
    public void emptyListsShowTheirPlaceholder() throws Exception {
        useLanguage("GB");
        ResultsActivity activity = search("zzz");
        ListView lvResults = results(activity);
        assertEquals("0 results for \"zzz\"", activity.getTitle().toString());
        assertEquals("Nothing found for \"zzz\" | ", row(lvResults, 0));
        lvResults.performItemClick(null, 0, 0);
        // Reads the shadow directly so that "nothing launched" shows as null.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // In the CH_it language, the title and placeholder come out in Italian, so these texts
        // follow the saved language.
        useLanguage("CH_it");
        activity = start(ResultsActivity.class, "search_text", "", "search_type", "5");
        lvResults = results(activity);
        assertEquals("0 Malattie", activity.getTitle().toString());
        assertEquals("Nulla in questo paese: tocca per sceglierne un altro | ", row(lvResults, 0));
        lvResults.performItemClick(null, 0, 0);
        Intent itCountry = started();
        assertEquals(CountryActivity.class.getName(), itCountry.getComponent().getClassName());
        assertEquals("5", itCountry.getStringExtra("search_type"));
    }

    /**
     * A category list puts the row count before the category name in its title. A tapped centre
     * hands MapActivity its title, its address and a desc string of five fields joined by %%%.
     */
    @Test
    public void categoryListCountsRowsAndOpensThem() throws Exception {
        useLanguage("GB");
        ResultsActivity activity = start(ResultsActivity.class, "search_text", "", "search_type", "4");
        ListView lvResults = results(activity);
        assertEquals("4 Centres", activity.getTitle().toString());
        // Category rows show the city first, unlike free-text rows, which show the name first.
        assertEquals("London | Children's Hospital London", row(lvResults, 2));
        lvResults.performItemClick(null, 2, 2);
        Intent itMap = started();
        assertEquals(MapActivity.class.getName(), itMap.getComponent().getClassName());
        assertEquals("Centres", itMap.getStringExtra("page_title"));
        assertEquals("Children's Hospital London", itMap.getStringExtra("title"));
        assertEquals("1 Great Road, London WC1N 3JH", itMap.getStringExtra("result"));
        assertEquals("51.5224%%%-0.1205%%%https://www.childrens-london.example/%%%0%%%London", itMap.getStringExtra("desc"));

        // With is_right set to 1, the count moves behind the name: "Diseases 2", where the default
        // gives the "4 Centres" form.
        settings().edit().putInt("is_right", 1).commit();
        activity = start(ResultsActivity.class, "search_text", "", "search_type", "1");
        results(activity);
        assertEquals("Diseases 2", activity.getTitle().toString());
    }

    /**
     * The header under an association list switches views. From the own-country list it relaunches
     * the list with the same type and finishes the current one; from the other-countries list it
     * opens the country picker.
     */
    @Test
    public void otherCountriesHeaderBothWays() throws Exception {
        useLanguage("GB");
        ResultsActivity activity = start(ResultsActivity.class, "search_text", "", "search_type", "3");
        results(activity);
        TextView txHeader = activity.findViewById(R.id.iDesc);
        assertEquals("Associations in your country", txHeader.getText().toString());
        txHeader.performClick();
        Intent itList = started();
        assertEquals(ResultsActivity.class.getName(), itList.getComponent().getClassName());
        assertEquals("3", itList.getStringExtra("search_type"));
        // The switch leaves the saved country at GB.
        assertEquals("GB", settings().getString("country", ""));
        assertTrue(activity.isFinishing());

        // Starting exactly the intent from the header tap gives the other-countries view, with
        // Manchester's association in row 0.
        activity = start(ResultsActivity.class, itList);
        assertEquals("Manchester | Families Arthritis Group", row(results(activity), 0));
        txHeader = activity.findViewById(R.id.iDesc);
        assertEquals("Associations in other countries", txHeader.getText().toString());
        txHeader.performClick();
        Intent itCountry = started();
        assertEquals(CountryActivity.class.getName(), itCountry.getComponent().getClassName());
        assertEquals("3", itCountry.getStringExtra("search_type"));
    }

    /**
     * Waits until the group holds three buttons, because tests then index its children directly.
     */
    private RadioGroup countries(CountryActivity activity) {
        RadioGroup rgCountries = activity.findViewById(R.id.rgCountries);
        waitFor(() -> rgCountries.getChildCount() == 3);
        return rgCountries;
    }

    /**
     * Saving with nothing checked only shows a toast. Once child 1 is picked, its code is saved as
     * the country and the list reopens with the type the picker was given.
     */
    @Test
    public void countryPickerSavesChoiceAndReopensList() throws Exception {
        useLanguage("GB");
        CountryActivity activity = start(CountryActivity.class, "search_type", "3");
        RadioGroup rgCountries = countries(activity);
        activity.findViewById(R.id.btSave).performClick();
        assertEquals("Choose a country.", ShadowToast.getTextOfLatestToast());
        // Child 1 is the IT entry, as the saved "IT" below confirms.
        rgCountries.getChildAt(1).performClick();
        activity.findViewById(R.id.btSave).performClick();
        Intent itList = started();
        assertEquals(ResultsActivity.class.getName(), itList.getComponent().getClassName());
        assertEquals("3", itList.getStringExtra("search_type"));
        assertEquals("IT", settings().getString("country", ""));
    }

    /**
     * Opened without search_type, as the settings menu does, the picker preselects the saved
     * country and names it in the title. On save it opens type 2, the contributors list, which
     * shows one entry for IT.
     */
    @Test
    public void countryPickerFromSettingsMenuPassesDefaultType() throws Exception {
        useLanguage("GB");
        settings().edit().putString("country", "IT").commit();
        CountryActivity activity = start(CountryActivity.class, new Intent(RuntimeEnvironment.getApplication(), CountryActivity.class));
        RadioGroup rgCountries = countries(activity);
        assertEquals(rgCountries.getChildAt(1).getId(), rgCountries.getCheckedRadioButtonId());
        assertEquals("Country (Italia)", activity.getTitle().toString());
        activity.findViewById(R.id.btSave).performClick();
        Intent itList = started();
        assertEquals(ResultsActivity.class.getName(), itList.getComponent().getClassName());
        assertEquals("2", itList.getStringExtra("search_type"));
        ResultsActivity rsList = start(ResultsActivity.class, itList);
        results(rsList);
        assertEquals("1 Contributors", rsList.getTitle().toString());
    }
}
