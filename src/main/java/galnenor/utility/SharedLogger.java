/*
 * Prints debug messages to standard output, serialized per shared instance.
 */
package galnenor.utility;

public class SharedLogger
{
    /**
     * Synchronized on this instance, so callers sharing it print in turn.
     */
    public synchronized void debugMessage(String message)
    {
        System.out.println(message);
    }
}
