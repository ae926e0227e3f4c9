/*
 * Reports whether an operation succeeded, with an error message.
 */
package unnamed;

public interface ResultCallback
{
    public void onResult(boolean success, String error);
}
