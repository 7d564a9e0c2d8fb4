// Stands in for the legacy Drive API transfer progress listener (renamed transfer.TransferCallback; type only).
package transfer;

public interface TransferCallback {
}
