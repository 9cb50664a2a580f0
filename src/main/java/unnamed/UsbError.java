package unnamed;

/**
 * UsbConnectTask resets this to NO_ERROR, then may set ERROR_03, ERROR_04 or ERROR_05.
 */
public enum UsbError {
    NO_ERROR,
    ERROR_01,
    ERROR_02,
    ERROR_03,
    ERROR_04, /// No USB manager found
    ERROR_05,
    ERROR_06,
    ERROR_07,
    ERROR_08,
    ERROR_09
}
