/*
 * Read-only wrapper around one string, set at construction and returned by getValue.
 */
package app.landenor.landenor_denki_club.club_2019;

public class LabelHolder {

    private String value;

    public LabelHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

}
