/*
 * Robolectric tests cover the start screen (MainActivity) and the two language pickers. Without a
 * saved language, the start screen only opens LanguageActivity and finishes. With one, it shows
 * the title, support text and logo links, then opens the main menu. Picking a single language
 * saves its code plus its texts and opens SearchActivity. The region entry CH instead opens
 * LanguageMultiActivity, whose choice is saved as a combined code such as CH_fr. Saving without a
 * usable choice shows a toast and leaves the language setting as it was.
 */
package it.printo.prdsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// the start screen and the language pickers
public class StartTest extends AppTestBase {

    @Test
    public void startScreenWithoutLanguageOpensOnlyThePicker() {
        MainActivity activity = start(MainActivity.class);
        assertEquals(LanguageActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Waits four seconds of wall time and then checks that nothing more was launched, so a
        // start screen that moves on after a delay must not also open the main menu.
        long lEnd = System.currentTimeMillis() + 4000;
        waitFor(() -> System.currentTimeMillis() > lEnd);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void savedLanguageShowsLinksThenMainMenu() throws Exception {
        useLanguage("GB");
        MainActivity activity = start(MainActivity.class);
        assertEquals("Paediatric Rheumatology", activity.getTitle().toString());
        assertEquals("Supported by the European Union", ((TextView) activity.findViewById(R.id.txSupported)).getText().toString());
        // The logo container is checked against the expected link targets, in order.
        assertLogoLinks(activity.findViewById(R.id.lMain), "http://www.service-host.example/", "http://www.service-host.example/share/",
                "http://ec.europa.eu/chafea/projects/database.html?prjno=20111202", "http://www.pres.eu/");
        assertEquals(SearchActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * Waits for three entries: index 0 is English, 1 is Italian (saved as IT) and 2 is the CH
     * region, as the tests below rely on.
     */
    private RadioGroup choices(LanguageActivity activity) {
        RadioGroup rgLanguages = activity.findViewById(R.id.rgLanguages);
        waitFor(() -> rgLanguages.getChildCount() == 3);
        return rgLanguages;
    }

    /**
     * Saving first without a choice is refused with a toast. After Italian is picked, the code and
     * its texts are stored before SearchActivity opens.
     */
    @Test
    public void singleLanguageSavesItsTextsAndOpensMainMenu() {
        LanguageActivity activity = start(LanguageActivity.class);
        RadioGroup rgLanguages = choices(activity);
        assertEquals(" English", ((RadioButton) rgLanguages.getChildAt(0)).getText().toString());
        activity.findViewById(R.id.btSave).performClick();
        assertEquals("Choose a language.", ShadowToast.getTextOfLatestToast());
        rgLanguages.getChildAt(1).performClick();
        activity.findViewById(R.id.btSave).performClick();
        assertEquals(SearchActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("IT", settings().getString("language", ""));
        assertEquals("Lingua", settings().getString("language_title", ""));
        // The stored template keeps XXX for the count and $$$ for the query. With 2 and ARTH it
        // reads "2 risultati per \"ARTH\"", just as the GB title does.
        assertEquals("XXX risultati per \"$$$\"", settings().getString("search_result", ""));
        // The default of -1 makes a missing key fail instead of passing as 0.
        assertEquals(0, settings().getInt("is_right", -1));
    }

    /**
     * The region entry is not saved as a language here; it opens LanguageMultiActivity with the
     * region code.
     */
    @Test
    public void regionOpensItsLanguages() {
        LanguageActivity activity = start(LanguageActivity.class);
        choices(activity).getChildAt(2).performClick();
        activity.findViewById(R.id.btSave).performClick();
        Intent itMulti = started();
        assertEquals(LanguageMultiActivity.class.getName(), itMulti.getComponent().getClassName());
        assertEquals("CH", itMulti.getStringExtra("language"));
    }

    /**
     * A saved CH_fr preselects the CH entry, child 2. The title names the chosen language, not the
     * region.
     */
    @Test
    public void savedRegionLanguageIsPreselectedAndNamed() throws Exception {
        useLanguage("CH_fr");
        LanguageActivity activity = start(LanguageActivity.class);
        RadioGroup rgLanguages = choices(activity);
        assertEquals(rgLanguages.getChildAt(2).getId(), rgLanguages.getCheckedRadioButtonId());
        assertEquals("Langue (Français)", activity.getTitle().toString());
    }

    /**
     * A saved code the list does not offer (XX) is refused on save, and the setting keeps XX.
     */
    @Test
    public void unknownSavedLanguageIsRefused() {
        settings().edit().putString("language", "XX").commit();
        LanguageActivity activity = start(LanguageActivity.class);
        choices(activity);
        activity.findViewById(R.id.btSave).performClick();
        assertEquals("This language is not available.", waitToast());
        assertEquals("XX", settings().getString("language", ""));
    }

    /**
     * This picker has its three buttons as soon as it starts, so no wait is needed. It saves the
     * region-prefixed code with that language's texts.
     */
    @Test
    public void regionLanguageSavesItsTexts() {
        LanguageMultiActivity activity = start(LanguageMultiActivity.class, "language", "CH");
        RadioGroup rgLanguages = activity.findViewById(R.id.rgLanguages);
        assertEquals(3, rgLanguages.getChildCount());
        assertEquals("Français", ((RadioButton) rgLanguages.getChildAt(1)).getText().toString());
        rgLanguages.getChildAt(1).performClick();
        activity.findViewById(R.id.btSave).performClick();
        assertEquals(SearchActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("CH_fr", settings().getString("language", ""));
        assertEquals("Langue", settings().getString("language_title", ""));
    }

    @Test
    public void regionSaveWithoutChoiceIsRefused() {
        LanguageMultiActivity activity = start(LanguageMultiActivity.class, "language", "CH");
        activity.findViewById(R.id.btSave).performClick();
        assertEquals("Choose a language.", waitToast());
        // The NOTAV default shows that the language key was never written.
        assertEquals("NOTAV", settings().getString("language", "NOTAV"));
    }
}
