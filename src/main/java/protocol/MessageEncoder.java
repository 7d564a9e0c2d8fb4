package protocol;

/**
 * Lays out a Bluetooth sync message: byte 0 is the command, bytes 1 to 8 a long, most
 * significant byte first.
 */
public class MessageEncoder {
	public static void putCommand(byte command, byte[] message) {
		message[0] = command;
	}

	public static void putLong(long value, byte[] message) {
		for (int i = 8; i >= 1; i--) {
			message[i] = (byte) value;
			value >>= 8;
		}
	}
}
