/*
 * Receives null on success, or the LASException that stopped the save.
 */
package as.leap.callback;

import as.leap.exception.LASException;

public abstract class SaveCallback {

    public abstract void done(LASException exception);
}
