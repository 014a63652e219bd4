/*
 * Declares an empty class with no fields or methods.
 */
package app.landenor.libs;

public class AirDataHolder {

}
