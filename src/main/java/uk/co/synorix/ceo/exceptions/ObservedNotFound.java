/*
 * Checked exception type that carries only a caller-supplied message.
 */
package uk.co.synorix.ceo.exceptions;

public class ObservedNotFound extends Exception {
    public ObservedNotFound(String message){
        super(message);
    }
}
