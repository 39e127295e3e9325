/*
 * Checked exception type that carries only a caller-supplied message.
 */
package uk.co.synorix.ceo.exceptions;

public class UserNotFound extends Exception{
    public UserNotFound(String message){
        super(message);
    }
}
