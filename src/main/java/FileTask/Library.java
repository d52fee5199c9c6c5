/*
 * Holds one stateless method that returns true on every call.
 */
package FileTask;

public class Library {
    public boolean someLibraryMethod() {
        return true;
    }
}
