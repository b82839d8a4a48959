/*
 * Base for readers that give their content as text or bytes; each subclass supplies all four
 * reads, the throwing and the non-throwing forms.
 */
package as.leap.utils;

import as.leap.exception.LASException;

/**
 * Something to read from; the try forms give null in place of an error.
 */
public abstract class SourceHandle {

    public abstract String readString() throws LASException;

    public abstract byte[] readBytes() throws LASException;

    public abstract String tryReadString();

    public abstract byte[] tryReadBytes();
}
