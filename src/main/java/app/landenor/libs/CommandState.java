/*
 * Groups package-private mode, level and count, all zero, with active starting true.
 */
package app.landenor.libs;

public class CommandState {

    int mode = 0;
    int level = 0;
    int count = 0;

    boolean active = true;

}
