/*
 * Checked exception type that carries only a caller-supplied message.
 */
package uk.co.synorix.ceo.exceptions;

public class PCNRangeNotFound extends Exception{
    public PCNRangeNotFound(String message){
        super(message);
    }
}
