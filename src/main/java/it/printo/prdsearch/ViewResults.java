/*
 * Holds a row's title and description as plain strings. Both start empty, so a row whose setters
 * are never called shows blank text.
 */
package it.printo.prdsearch;

// one row of ResultsActivity's list
public class ViewResults {
    private String sTitle = "";
    private String sDescription = "";

    public String getTitle() {
        return sTitle;
    }

    public void setTitle(String sTitle) {
        this.sTitle = sTitle;
    }

    public String getDescription() {
        return sDescription;
    }

    public void setDescription(String sDescription) {
        this.sDescription = sDescription;
    }
}
