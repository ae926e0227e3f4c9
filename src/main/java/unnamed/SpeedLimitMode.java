/*
 * Three speed-limit modes; their declaration order fixes their ordinal values.
 */
package unnamed;

public enum SpeedLimitMode {
	AUTOMATIC, CITY, HIGHWAY
}
