/*
 * Declares an empty helper class with no fields or methods.
 */
package kd.epm.eb.business.preprogress;

public class PreparationProgressHelper {

}
