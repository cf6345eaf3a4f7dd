package com.belvadex.giltza.desktop.exception;

/**
 * Generic exception of the library
 */
public class GiltzaDesktopException extends Exception{

    private static final long serialVersionUID = -6309110289675333603L;

    /**
     * Default constructor
     */
    public GiltzaDesktopException(){
        super();
    }

    /**
     * Constructors that sets a message to the exeption
     * @param message   String with the message
     */
    public GiltzaDesktopException(String message){
        // Only a message is stored; wrapping callers pass just the cause's message, dropping the
        // cause.
        super(message);
    }

}
