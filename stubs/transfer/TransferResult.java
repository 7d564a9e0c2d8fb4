// Stands in for the legacy Drive API transfer result (renamed transfer.TransferResult; type only).
package transfer;

public interface TransferResult {
}
