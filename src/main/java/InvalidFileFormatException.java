/**
 * Checked exception whose message names why a JED file was rejected.
 */
class InvalidFileFormatException extends Exception {
    public InvalidFileFormatException(String message) {
        super(message);
    }
}
