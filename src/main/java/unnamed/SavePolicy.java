/*
 * Setting that decides how strongly BatteryMonitor reacts to battery drops.
 */
package unnamed;

public enum SavePolicy
{
    OFF, MIN, STANDARD, MAX
}
