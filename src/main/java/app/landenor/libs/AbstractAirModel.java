/*
 * Declares an empty abstract base type; AirConditionerController extends it.
 */
package app.landenor.libs;

abstract public class AbstractAirModel {

}
