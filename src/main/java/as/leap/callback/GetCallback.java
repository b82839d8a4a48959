/*
 * Receives a result or a LASException; the shown callers always leave exactly one of them null.
 */
package as.leap.callback;

import as.leap.exception.LASException;

public abstract class GetCallback<T> {

    public abstract void done(T object, LASException exception);
}
