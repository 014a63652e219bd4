/*
 * Wraps one string that is set in the constructor and only read afterwards through getValue.
 */
package app.landenor.landenor_denki_club.club_2019;

public class TextHolder {

    private String value;

    public TextHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

}
