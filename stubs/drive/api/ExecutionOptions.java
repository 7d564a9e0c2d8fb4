// Stands in for the legacy Drive API ExecutionOptions passed with a commit (type only).
package drive.api;

public class ExecutionOptions {
}
