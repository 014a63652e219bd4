/*
 * Read-only holder for a single string, given at construction and returned by getValue.
 */
package app.landenor.landenor_denki_club.club_2019;

public class StringHolder {

    private String value;

    public StringHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

}
