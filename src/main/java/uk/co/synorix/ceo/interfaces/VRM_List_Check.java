/*
 * Single-method callback contract whose one method takes no arguments and returns nothing.
 */
package uk.co.synorix.ceo.interfaces;

public interface VRM_List_Check {
        void processResult();
}
