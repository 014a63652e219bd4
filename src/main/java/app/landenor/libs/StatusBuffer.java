package app.landenor.libs;

/**
 * Held by AirConditionerController, which uses no member of it.
 */
public class StatusBuffer {

}
