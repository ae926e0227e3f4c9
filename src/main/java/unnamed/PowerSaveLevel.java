/*
 * Three power modes BatteryMonitor sets, from none to strongest.
 */
package unnamed;

public enum PowerSaveLevel
{
    NORMAL, SAVE, FULL_SAVE
}
