package com.soldanor.ls_client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**<p>
 * Wrapper for IO reads of text lines.
 * The needed methods are kept short.
 * <p>
 * The only reason for the existence of this wrapper is the need to generate
 * a PushConnException when an exception occurs while reading from the
 * IO layer.
 * <p>
 * This class should never be used explicitly by client code.
 */
class MyLineReader {
    
	private final BufferedReader impl; 
	
	/**
	 * This leaves impl null, so readLine and close fail unless a subclass overrides them.
	 */
	protected MyLineReader() {
      impl = null;
	}
	
    public MyLineReader(InputStream in, int size) {
		// Bytes are decoded with the platform default charset.
		impl = new BufferedReader(new InputStreamReader(in), size);
	}

    public MyLineReader(Reader r, int size) {
        impl = new BufferedReader(r,size);
    }

    public String readLine() throws PushConnException {
        try {
            // Returns null at end of stream.
            return impl.readLine();
        } catch (IOException e) {
            throw new PushConnException(e);
        } catch (NumberFormatException e) {
            // on Dalvik, a NumberFormatException is reported as a connection end
            String ver;
            try {
                // If a security manager denies the property read, the VM is treated as not Dalvik.
                ver = System.getProperty("java.vm.name");
            } catch (SecurityException e1) {
                ver = null;
            }
            if (ver != null && ver.equals("Dalvik")) {
                throw new PushConnException("Connection end (NFE, Dalvik bug?)");
            } else {
                throw new PushConnException("Unexpected error while reading", e);
            }
        } catch (Throwable t) {
            // leaving it for last, as it includes RuntimeExceptions
            throw new PushConnException("Unexpected error while reading", t);
        }
	}
    
    public void close() throws Throwable {
    	impl.close();
    }
}
