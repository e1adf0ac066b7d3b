package cytemex.validation.core;

/**
 * Data formats supported by the library.
 */
public enum ErrorSensor {
	/**
	 * The names must match the Format metadata value, ignoring case.
	 */
	ALPHA, BOXXRF, RALLARO
};
