/*
 * Builds two lookup tables that turn an enum constant's ordinal into a fixed case number: 1 to 9
 * for UsbError and 1 to 7 for FileOpResult, so a switch can branch on stable numbers. Both arrays
 * are sized from values().length, so every ordinal is a valid index, and any slot never assigned
 * stays 0.
 */
package unnamed;

// Zuordnung der Enum-Ordinalzahlen zu den Fällen der switch-Anweisungen
public class ErrorCodeMapping {

	public static final int[] $SwitchMap$unnamed$UsbError = new int[UsbError.values().length];
	public static final int[] $SwitchMap$unnamed$FileOperationError;

	static {
		// Each assignment sits in its own try, so a constant missing from the enum
		// (NoSuchFieldError) only leaves its slot at 0 and does not stop the class from
		// initialising. For example, if ERROR_03 has ordinal 2, slot 2 holds 3.
		try {
			$SwitchMap$unnamed$UsbError[UsbError.ERROR_01.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$unnamed$UsbError[UsbError.ERROR_02.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$unnamed$UsbError[UsbError.ERROR_03.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$unnamed$UsbError[UsbError.ERROR_04.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$unnamed$UsbError[UsbError.ERROR_05.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$unnamed$UsbError[UsbError.ERROR_06.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$unnamed$UsbError[UsbError.ERROR_07.ordinal()] = 7;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$unnamed$UsbError[UsbError.ERROR_08.ordinal()] = 8;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$unnamed$UsbError[UsbError.ERROR_09.ordinal()] = 9;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$unnamed$FileOperationError = new int[FileOpResult.values().length];
		try {
			$SwitchMap$unnamed$FileOperationError[FileOpResult.NO_ERROR.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$unnamed$FileOperationError[FileOpResult.EXISTING_FILENAME.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$unnamed$FileOperationError[FileOpResult.INVALID_FILENAME.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$unnamed$FileOperationError[FileOpResult.ILLEGAL_FILENAME.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$unnamed$FileOperationError[FileOpResult.NOT_ENOUGH_MEMORY.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$unnamed$FileOperationError[FileOpResult.UNKNOWN_ERROR.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$unnamed$FileOperationError[FileOpResult.TOO_BIG.ordinal()] = 7;
		} catch (NoSuchFieldError e) {}
	}
	
}
